/*
 * Reads plans by unmarshalling their files on every call, with no cache, so each lookup lists and
 * may parse the whole folder. Lookups by id try the file name first and fall back to comparing the
 * ids inside the files. The lookups by data store, by replication target and by node filter the
 * full list. The getters that return null or an empty array swallow read errors that the throwing
 * ones pass on, and the static decrypt helpers change a plan in place.
 */
package com.ca.arcflash.rps.webservice.policy;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.data.policy.RPSReplicationSettings;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.filecopy.RPSFileCopyUtil;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.archive.ArchiveConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

/**
 * The plans of this server. Each is an XML file (RPSPolicy as JAXB writes it) in the folder
 * RPSConfiguration.getPolicyPath() names; the console puts them there. Every read gives a new
 * object from the file, so a caller may change it (decryptPolicy does) without touching others.
 */
public class RPSPolicyManager {
	private static final Logger logger = Logger.getLogger(RPSPolicyManager.class);
	private static final RPSPolicyManager instance = new RPSPolicyManager();
	/**
	 * Built on first use and then shared; the synchronized getter makes two first calls at once
	 * build only one context. A JAXBContext may be shared across threads, while unmarshallers may
	 * not, so each read makes its own.
	 */
	private JAXBContext context;

	public static RPSPolicyManager getInstance() {
		return instance;
	}

	private synchronized JAXBContext context() throws JAXBException {
		if (context == null)
			context = JAXBContext.newInstance(RPSPolicy.class);
		return context;
	}

	private static File[] policyFiles() {
		File[] files = new File(RPSConfiguration.getPolicyPath()).listFiles();
		List<File> list = new ArrayList<File>();
		// listFiles gives null when the folder is missing or unreadable, which yields an empty
		// array; only regular files whose names end in ".xml", in any case, are kept.
		if (files != null)
			for (File f : files)
				if (f.isFile() && f.getName().toLowerCase().endsWith(".xml"))
					list.add(f);
		return list.toArray(new File[list.size()]);
	}

	private RPSPolicy read(File f) throws ServiceException {
		try {
			RPSPolicy p = (RPSPolicy) context().createUnmarshaller().unmarshal(f);
			// A plan without an id takes the file name less its last four characters, e.g.
			// "abc.xml" gives "abc"; callers pass only ".xml" names, so the cut removes the
			// extension.
			if (p != null && StringUtil.isEmptyOrNull(p.getId())) {
				String name = f.getName();
				p.setId(name.substring(0, name.length() - 4));
			}
			return p;
		} catch (Exception e) {
			logger.error("Failed to read plan file " + f, e);
			throw new ServiceException(FlashServiceErrorCode.RPS_POLICY_INVALID_POLICY_XML, new Object[] { f.getName() });
		}
	}

	/** Every readable plan; a file that does not read is left out. */
	public List<RPSPolicy> getRPSPolicySummaries() throws ServiceException {
		List<RPSPolicy> list = new ArrayList<RPSPolicy>();
		for (File f : policyFiles()) {
			try {
				RPSPolicy p = read(f);
				if (p != null)
					list.add(p);
			} catch (ServiceException e) {
				// logged by read
			}
		}
		return list;
	}

	private File findFile(String policyId) throws ServiceException {
		if (StringUtil.isEmptyOrNull(policyId))
			return null;
		// The direct match on "<id>.xml" avoids parsing every plan; whether case matters here
		// depends on the file system.
		File byName = new File(RPSConfiguration.getPolicyPath(), policyId + ".xml");
		if (byName.isFile())
			return byName;
		// Fallback: a plan whose file name differs from its id is found by reading each file and
		// comparing ids ignoring case; unreadable files are passed over.
		for (File f : policyFiles()) {
			RPSPolicy p;
			try {
				p = read(f);
			} catch (ServiceException e) {
				continue;
			}
			if (p != null && policyId.equalsIgnoreCase(p.getId()))
				return f;
		}
		return null;
	}

	/** The plan with an id, or null when there is none. */
	public RPSPolicy getRPSPolicy(String policyId) throws ServiceException {
		File f = findFile(policyId);
		// A file found by name has not been parsed yet, so read may still throw here.
		return f == null ? null : read(f);
	}

	/** The plan with an id as an array of one, or empty when there is none. */
	public RPSPolicy[] getRPSPolicyArray(String policyId) throws ServiceException {
		RPSPolicy p = getRPSPolicy(policyId);
		return p == null ? new RPSPolicy[0] : new RPSPolicy[] { p };
	}

	/** Removes the files of the plans with these ids. */
	public void deleteRPSPolicies(List<String> policyIds) throws ServiceException {
		if (policyIds == null)
			return;
		for (String id : policyIds) {
			File f = findFile(id);
			// An id with no file is passed over; a failed delete is only logged and the loop goes
			// on.
			if (f != null && !f.delete())
				logger.error("Failed to delete plan file " + f);
		}
	}

	/** The plan of a node: of this server's node map, else of a replicating RPS's. Null when none. */
	public RPSPolicy getRPSPolicyOfD2D(String rpsuuid, String dsuuid, String clientuuid) {
		try {
			// This server's node map is asked first; the remote role is asked only when it has no
			// such node.
			RPSD2DServerInfo node = RPSCommonFunction.getInstance().GetRPSRole().getD2D(dsuuid, clientuuid);
			if (node == null)
				node = RPSCommonFunction.getInstance().GetRemoteRPSRole().getRemoteD2D(rpsuuid, dsuuid, clientuuid);
			return node == null ? null : getRPSPolicy(node.GetPolicyUUID());
		} catch (Exception e) {
			logger.error("Failed to get the plan of node " + clientuuid, e);
			return null;
		}
	}

	public RPSPolicy[] getPolicyListByDataStore(String dataStoreUUID) throws ServiceException {
		List<RPSPolicy> list = new ArrayList<RPSPolicy>();
		// The data store UUID is compared, ignoring case, with the name field of each plan's data
		// store settings; a null UUID matches nothing.
		for (RPSPolicy p : getRPSPolicySummaries())
			if (dataStoreUUID != null && p.getRpsSettings() != null && p.getRpsSettings().getRpsDataStoreSettings() != null
					&& dataStoreUUID.equalsIgnoreCase(p.getRpsSettings().getRpsDataStoreSettings().getDataStoreName()))
				list.add(p);
		return list.toArray(new RPSPolicy[list.size()]);
	}

	/** The plans that replicate to the same host and target plan as a replication setting. */
	public List<RPSPolicy> getPolicyListByReplicationSetting(RPSReplicationSettings settings) throws ServiceException {
		List<RPSPolicy> list = new ArrayList<RPSPolicy>();
		if (settings == null)
			return list;
		for (RPSPolicy p : getRPSPolicySummaries()) {
			RPSReplicationSettings r = p.getRpsSettings() == null ? null : p.getRpsSettings().getRpsReplicationSettings();
			// A setting with a null host matches no plan, since equalsIgnoreCase returns false for
			// null.
			if (r == null || !r.isEnableReplication() || r.getHostName() == null
					|| !r.getHostName().equalsIgnoreCase(settings.getHostName()))
				continue;
			String a = r.getReplicationPolicySettings() == null ? null : r.getReplicationPolicySettings().getUuid();
			String b = settings.getReplicationPolicySettings() == null ? null : settings.getReplicationPolicySettings().getUuid();
			// Target plan UUIDs match when equal ignoring case or when both are null, e.g. two
			// plans replicating to the same host with no target policy settings count as the same.
			if (a == null ? b == null : a.equalsIgnoreCase(b))
				list.add(p);
		}
		return list;
	}

	/** The setting of a data store, as the data store manager gives it. */
	public static DataStoreSettingInfo getDataStoreSettingInfo(String dataStoreUUID) throws ServiceException {
		// A null or empty id throws the same not-exists error as an unknown one; when the manager
		// returns several, only the first is used.
		DataStoreSettingInfo[] infos = StringUtil.isEmptyOrNull(dataStoreUUID) ? null
				: RPSDataStoreManager.getInstance().getDataStoreInstance(dataStoreUUID);
		if (infos == null || infos.length == 0 || infos[0] == null)
			throw new ServiceException(FlashServiceErrorCode.RPS_DATASTORE_INSTANCE_NOT_EXISTS, new Object[] { dataStoreUUID });
		return infos[0];
	}

	/** The data store of a plan, or null when the plan or its data store is missing. */
	public DataStoreSettingInfo getDataStore4Policy(String policyId) {
		try {
			RPSPolicy p = getRPSPolicy(policyId);
			if (p == null || p.getRpsSettings() == null || p.getRpsSettings().getRpsDataStoreSettings() == null)
				return null;
			// The name field of the plan's data store settings is passed as the data store UUID.
			return getDataStoreSettingInfo(p.getRpsSettings().getRpsDataStoreSettings().getDataStoreName());
		} catch (ServiceException e) {
			// A missing data store and an unreadable plan file both end here as null, with only
			// the error code logged.
			logger.error("No data store for plan " + policyId + ": " + e.getErrorCode());
			return null;
		}
	}

	public String getPlanUUIDByPolicy(String policyId) {
		try {
			RPSPolicy p = getRPSPolicy(policyId);
			return p == null ? null : p.getPlanUUID();
		} catch (ServiceException e) {
			return null;
		}
	}

	/**
	 * The plan a replication of a plan goes into: the MSP plan, else the plan of the target policy
	 * when that is on this server, else the target policy's id.
	 */
	public String getTargetPlanUUIDByPolicy(String policyId) {
		try {
			RPSPolicy p = getRPSPolicy(policyId);
			RPSReplicationSettings r = p == null || p.getRpsSettings() == null ? null : p.getRpsSettings().getRpsReplicationSettings();
			if (r == null)
				return null;
			if (r.getMspReplicationSettings() != null && r.getMspReplicationSettings().getMspPlanSettings() != null)
				return r.getMspReplicationSettings().getMspPlanSettings().getMspPlanUuid();
			String target = r.getReplicationPolicySettings() == null ? null : r.getReplicationPolicySettings().getUuid();
			// The target policy id is looked up as a plan on this server: target "p2" with a local
			// plan whose plan UUID is "U" gives "U", with no local "p2" it gives "p2", and a null
			// target gives null.
			String plan = getPlanUUIDByPolicy(target);
			return plan != null ? plan : target;
		} catch (ServiceException e) {
			return null;
		}
	}

	public int getDailyRetentionCount(RPSPolicy policy) {
		AdvanceSchedule s = policy.getAdvanceSchedule();
		// Each count is 0 when the schedule, its period part or that level is missing or disabled.
		return s != null && s.getPeriodSchedule() != null && s.getPeriodSchedule().getDaySchedule() != null
				&& s.getPeriodSchedule().getDaySchedule().isEnabled() ? s.getPeriodSchedule().getDaySchedule().getRetentionCount() : 0;
	}

	public int getWeeklyRetentionCount(RPSPolicy policy) {
		AdvanceSchedule s = policy.getAdvanceSchedule();
		return s != null && s.getPeriodSchedule() != null && s.getPeriodSchedule().getWeekSchedule() != null
				&& s.getPeriodSchedule().getWeekSchedule().isEnabled() ? s.getPeriodSchedule().getWeekSchedule().getRetentionCount() : 0;
	}

	public int getMonthlyRetentionCount(RPSPolicy policy) {
		AdvanceSchedule s = policy.getAdvanceSchedule();
		return s != null && s.getPeriodSchedule() != null && s.getPeriodSchedule().getMonthSchedule() != null
				&& s.getPeriodSchedule().getMonthSchedule().isEnabled() ? s.getPeriodSchedule().getMonthSchedule().getRetentionCount() : 0;
	}

	private static String decrypt(String s) {
		if (StringUtil.isEmptyOrNull(s))
			return s;
		try {
			// An empty result or any throwable keeps the input, so a value that does not decrypt
			// stays as it was; null or empty input is returned untouched.
			String d = RPSCommonUtil.decryptStr(s);
			return StringUtil.isEmptyOrNull(d) ? s : d;
		} catch (Throwable e) {
			return s;
		}
	}

	private static void decrypt(ArchiveConfiguration c) {
		if (c != null)
			RPSFileCopyUtil.commonDecrypt(c);
	}

	/** Decrypts, in place, the passwords a plan file keeps encrypted. */
	public static void decryptPolicy(RPSPolicy policy) {
		if (policy == null)
			return;
		// Each of these passwords is replaced only with a non-empty decrypted value; a missing
		// part of the settings path skips its passwords.
		RPSReplicationSettings r = policy.getRpsSettings() == null ? null : policy.getRpsSettings().getRpsReplicationSettings();
		if (r != null) {
			r.setPassword(decrypt(r.getPassword()));
			r.setProxyPassword(decrypt(r.getProxyPassword()));
			if (r.getMspReplicationSettings() != null && r.getMspReplicationSettings().getMspServer() != null)
				r.getMspReplicationSettings().getMspServer().setPassword(
						decrypt(r.getMspReplicationSettings().getMspServer().getPassword()));
		}
		// Both archive configurations go through the same helper the file copy converter uses.
		decrypt(policy.getFileCopyConfiguration());
		decrypt(policy.getFileArchiveConfiguration());
	}
}
