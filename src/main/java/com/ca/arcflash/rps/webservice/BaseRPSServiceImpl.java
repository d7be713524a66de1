/*
 * Gives web service endpoints one shared log-in gate. A successful UUID check or admin account
 * check marks the caller's HTTP session as logged in, and every protected call first runs
 * checkSession against that mark. The data calls then read plans through RPSPolicyManager, data
 * stores through RPSDataStoreManager and server identity through RPSConfiguration, turning a
 * ServiceException into a SOAP fault. The session is reached through the injected
 * WebServiceContext, so without one no session exists and every checked call is refused.
 * validateUser, validateUserByUUID or establishTrust must succeed in the same HTTP session before
 * any checked call.
 */
package com.ca.arcflash.rps.webservice;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.common.CommonServiceUtilImpl;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.jni.RPSWSJNI;
import com.ca.arcflash.rps.webservice.data.DisabledPlan;
import com.ca.arcflash.rps.webservice.data.RPSVersionInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.webservice.AxisFault;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.backup.Account;
import com.ca.arcflash.webservice.data.restore.BackupD2D;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.log4j.Logger;

/**
 * What both endpoints share: the log-in of the caller's HTTP session and the calls that read
 * plans, data stores and this server's identity. A session is logged in by validateUserByUUID
 * with this server's login UUID, or by validateUser with its admin account.
 */
public abstract class BaseRPSServiceImpl {
	/** HTTP session attribute set once the session has logged in */
	public static final String SESSION_LOGGED_IN = "com.ca.arcflash.rps.loggedIn";

	/**
	 * Logs under the concrete subclass's name, since getClass() is resolved at run time.
	 */
	protected final Logger logger = Logger.getLogger(getClass());
	protected volatile CommonServiceUtilImpl commonUtil;
	protected final Object newLock = new Object();

	/**
	 * Injected by the container; when it is null, getSession treats the call as having no session.
	 */
	@Resource
	private WebServiceContext wsContext;

	protected abstract CommonServiceUtilImpl getCommonUtil();

	/**
	 * Returns null if there is no context or servlet request, or if the servlet API throws
	 * IllegalStateException, for example when asked to create a session after the response is
	 * committed.
	 */
	private HttpSession getSession(boolean create) {
		if (wsContext == null)
			return null;
		try {
			HttpServletRequest req = (HttpServletRequest) wsContext.getMessageContext()
					.get(MessageContext.SERVLET_REQUEST);
			return req == null ? null : req.getSession(create);
		} catch (IllegalStateException e) {
			return null;
		}
	}

	/**
	 * Passes true to start a session if needed; if none can be had, the mark is not set and later
	 * checked calls are refused.
	 */
	private void setLoggedIn() {
		HttpSession session = getSession(true);
		if (session != null)
			session.setAttribute(SESSION_LOGGED_IN, Boolean.TRUE);
	}

	/** Refuses the call with a SOAP fault unless the caller's session has logged in. */
	protected void checkSession() {
		// Passes false so that checking never creates a session; a caller without one is refused.
		HttpSession session = getSession(false);
		// Only the exact Boolean.TRUE mark counts; a missing attribute or any other value is
		// refused.
		if (session == null || !Boolean.TRUE.equals(session.getAttribute(SESSION_LOGGED_IN)))
			throw AxisFault.fromAxisFault("The session has not logged in", FlashServiceErrorCode.Common_NotLoggedIn);
	}

	/**
	 * Logs the session in when uuid matches this server's login UUID, ignoring case. Returns 0 on
	 * success and throws a log-in fault otherwise.
	 */
	public int validateUserByUUID(String uuid) {
		String loginUUID = RPSConfiguration.getRPSLoginUUID();
		// A missing or empty configured UUID refuses every caller, and an empty uuid is refused
		// before any comparison.
		if (StringUtil.isEmptyOrNull(uuid) || StringUtil.isEmptyOrNull(loginUUID) || !loginUUID.equalsIgnoreCase(uuid)) {
			logger.warn("log-in by UUID refused");
			throw AxisFault.fromAxisFault("Invalid login UUID", FlashServiceErrorCode.Common_LoginFailed);
		}
		// The session is marked only after the match, so a refused attempt changes no session
		// state.
		setLoggedIn();
		return 0;
	}

	/** Checks the account against this server's admin account; the user name may carry the domain as "domain\\user". */
	private void checkAdminAccount(String username, String password, String domain) {
		String admin = RPSConfiguration.getAdminUser();
		String adminDomain = "";
		// For example, "CORP\admin" gives adminDomain "CORP" and admin "admin"; a name without a
		// backslash leaves adminDomain empty.
		if (admin != null && admin.indexOf('\\') >= 0) {
			adminDomain = admin.substring(0, admin.indexOf('\\'));
			admin = admin.substring(admin.indexOf('\\') + 1);
		}
		String user = username == null ? "" : username;
		String dom = domain == null ? "" : domain;
		// A domain inside the user name replaces the domain argument: user "CORP\admin" with
		// domain "OTHER" is compared against CORP.
		if (user.indexOf('\\') >= 0) {
			dom = user.substring(0, user.indexOf('\\'));
			user = user.substring(user.indexOf('\\') + 1);
		}
		// Uses the configured password first and reads the admin account through RPSWSJNI only
		// when none is configured.
		String adminPassword = RPSConfiguration.getAdminPassword();
		if (StringUtil.isEmptyOrNull(adminPassword)) {
			Account account = new Account();
			RPSWSJNI.AFReadAdminAccount(account);
			adminPassword = account.getPassword();
		}
		// Names compare ignoring case. The domain matches if either side is empty, if the caller
		// gives ".", or if both are equal ignoring case. The password must match exactly, case
		// included. For example, user "admin" with domain "." and the right password passes
		// against "CORP\admin".
		boolean ok = !StringUtil.isEmptyOrNull(admin) && admin.equalsIgnoreCase(user)
				&& (adminDomain.isEmpty() || dom.isEmpty() || dom.equals(".") || adminDomain.equalsIgnoreCase(dom))
				&& adminPassword != null && adminPassword.equals(password);
		// Logs only the user name given, never the password.
		if (!ok) {
			logger.warn("log-in refused for user " + username);
			throw AxisFault.fromAxisFault("Invalid user name or password", FlashServiceErrorCode.Common_LoginFailed);
		}
	}

	/** @return this server's node id */
	public String validateUser(String username, String password, String domain) {
		// Throws before setLoggedIn when the account is wrong, so a refused call never marks the
		// session.
		checkAdminAccount(username, password, domain);
		setLoggedIn();
		return RPSConfiguration.getRPSNodeID();
	}

	/** @return this server's login UUID, encrypted, which the caller keeps for validateUserByUUID */
	public String establishTrust(String username, String password, String domain) {
		// Runs the same check as validateUser; the returned value lets the caller log in later by
		// UUID without the admin password.
		checkAdminAccount(username, password, domain);
		setLoggedIn();
		// validateUserByUUID compares the plain UUID, so the caller must decrypt this value before
		// passing it back.
		return RPSCommonUtil.encryptStrWithEarlyVersion(RPSConfiguration.getRPSLoginUUID());
	}

	public String getRPSServerID() {
		checkSession();
		return RPSConfiguration.getRPSNodeID();
	}

	public RPSVersionInfo getVersionInfo() {
		return RPSConfiguration.getRPSVersionInfo();
	}

	/** @param policyIds plan ids separated by ","; null or empty for every plan */
	public RPSPolicy[] getRPSPolicySummaries(String policyIds) {
		checkSession();
		try {
			List<RPSPolicy> policies = new ArrayList<RPSPolicy>();
			// No ids means every plan, and a null list from the manager becomes an empty result.
			if (StringUtil.isEmptyOrNull(policyIds)) {
				List<RPSPolicy> all = RPSPolicyManager.getInstance().getRPSPolicySummaries();
				if (all != null)
					policies.addAll(all);
			} else {
				// Ids are split on commas and trimmed; blanks are skipped, unknown ids are dropped
				// and duplicates are kept, so "a, ,a,x" returns plan a twice if x is unknown.
				for (String id : policyIds.split(",")) {
					if (id.trim().isEmpty())
						continue;
					RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(id.trim());
					if (policy != null)
						policies.add(policy);
				}
			}
			// Always returns an array, which is empty when nothing matched.
			return policies.toArray(new RPSPolicy[0]);
		} catch (ServiceException se) {
			throw convertServiceException2AxisFault(se);
		}
	}

	/** A plan is enabled unless it is paused as a whole. */
	public boolean isRPSPolicyEnabled(String policyId) {
		checkSession();
		// Returns the negation of DisabledPlan's answer for the id.
		return !DisabledPlan.getInstance().isPlanDisabled(policyId);
	}

	/** @param dataStoreUUID null for every data store */
	public DataStoreStatusListElem[] getDataStoreStatus(String dataStoreUUID) {
		checkSession();
		// A null UUID is passed straight through, and the manager then answers for every data
		// store.
		return RPSDataStoreManager.getInstance().getDataStoreStatus(dataStoreUUID);
	}

	/** @param dataStoreUUID null for every data store */
	public DataStoreSettingInfo[] getDataStoreInstance(String dataStoreUUID) {
		checkSession();
		return RPSDataStoreManager.getInstance().getDataStoreInstance(dataStoreUUID);
	}

	/**
	 * Leaves ServiceException to the caller, which can turn it into a fault with
	 * convertServiceException2AxisFault.
	 */
	protected List<BackupD2D> getRegistedClientByDatastore(String dataStoreUUID) throws ServiceException {
		return RPSCommonService.getInstance().getRegistedClientList(dataStoreUUID);
	}

	/**
	 * Logs the stack trace and returns the fault instead of throwing it, so callers write "throw
	 * convertServiceException2AxisFault(se)" and the compiler sees the method end there.
	 */
	protected AxisFault convertServiceException2AxisFault(ServiceException se) {
		logger.error(se.getMessage(), se);
		return AxisFault.fromAxisFault(se.getMessage(), se.getErrorCode());
	}
}
