/*
 * Checks an MSP account through RPSMSPService and, only when the check passes, marks the caller's
 * HTTP session as logged in, then returns an identifier of this server. The session is reached
 * through the JAX-WS context given at construction. Without a context or servlet request, the
 * check still returns its value but no session is marked.
 */
package com.ca.arcflash.rps.common;

import com.ca.arcflash.rps.webservice.BaseRPSServiceImpl;
import com.ca.arcflash.rps.webservice.service.RPSMSPService;
import com.ca.arcflash.webservice.AxisFault;
import com.ca.arcflash.webservice.FlashServiceErrorCode;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.log4j.Logger;

/**
 * The log-in of an endpoint's caller with an MSP customer account: the MSP console checks the
 * account, and the caller's HTTP session is then logged in as with validateUser.
 */
public class CommonServiceUtilImpl {
	private static final Logger logger = Logger.getLogger(CommonServiceUtilImpl.class);
	private final WebServiceContext context;

	public CommonServiceUtilImpl(WebServiceContext context) {
		this.context = context;
	}

	/**
	 * @param login true for the log-in, which returns this server's node id; false for the trust,
	 *            which returns this server's login UUID encrypted, for validateUserByUUID
	 */
	public String loginAsMSPUser(String username, String password, boolean login) {
		try {
			RPSMSPService.validateMSPUser(username, password);
		} catch (Exception e) {
			logger.warn("MSP log-in refused for user " + username + ": " + e.getMessage());
			// Every validation failure becomes the same login-failed fault, so a caller cannot
			// tell a wrong password from any other error; the cause only reaches the log.
			throw AxisFault.fromAxisFault("Invalid MSP user name or password", FlashServiceErrorCode.Common_LoginFailed);
		}
		HttpSession session = getSession();
		if (session != null)
			session.setAttribute(BaseRPSServiceImpl.SESSION_LOGGED_IN, Boolean.TRUE);
		return login ? RPSConfiguration.getRPSNodeID()
				: RPSCommonUtil.encryptStrWithEarlyVersion(RPSConfiguration.getRPSLoginUUID());
	}

	private HttpSession getSession() {
		if (context == null)
			return null;
		try {
			HttpServletRequest req = (HttpServletRequest) context.getMessageContext().get(MessageContext.SERVLET_REQUEST);
			// getSession(true) creates a session when none exists, so later calls in that session
			// see the flag; an IllegalStateException, as JAX-WS throws outside a request, gives
			// null.
			return req == null ? null : req.getSession(true);
		} catch (IllegalStateException e) {
			return null;
		}
	}
}
