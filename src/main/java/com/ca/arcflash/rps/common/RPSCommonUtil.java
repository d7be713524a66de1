/*
 * Static helpers the rest of the service calls without an instance. Path helpers turn install
 * settings and backup destinations into Windows-style folders. Password helpers front the native
 * encryption calls, job-type rules and names key on the numeric job type, and fault helpers turn
 * exceptions into SOAP faults. The only state is the job-type name table, filled once while the
 * class loads and only read afterwards. The replication-target calls go through the shared remote
 * role, so getRemoteRPSUUID connects first and then asks that role about the same host.
 */
package com.ca.arcflash.rps.common;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.common.WindowsRegistry;
import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.jni.RPSWSJNI;
import com.ca.arcflash.rps.spog.RPSSpogUtil;
import com.ca.arcflash.rps.webservice.RPSWebServiceClientProxy;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.data.policy.RPSReplicationSettings;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.registration.RPSRegInfo;
import com.ca.arcflash.rps.webservice.registration.RPSRegistration;
import com.ca.arcflash.rps.webservice.scheduler.AbstractRPSJob;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;
import com.ca.arcflash.service.ServiceContext;
import com.ca.arcflash.service.common.WebServiceErrorMessages;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.jni.model.JAgentOSInfo;
import com.ca.arcflash.spog.client.impl.SpogException;
import com.ca.arcflash.webservice.AxisFault;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.ConnectionInfo;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;

/**
 * Helpers the whole service shares: folders and files of the install, passwords, destination
 * paths, job type names and rules, job history rows, faults, and the connection to a replication
 * target.
 */
public class RPSCommonUtil {
	private static final Logger logger = Logger.getLogger(RPSCommonUtil.class);

	/**
	 * Job type number to a fixed English name, consulted by jobType2String only when no localized
	 * text exists; several numbers share one name.
	 */
	private static final Map<Long, String> JOB_TYPES = new HashMap<Long, String>();
	static {
		// Read as pairs of number and name; the length must stay even, or names[i + 1] throws
		// while the class loads and every helper here becomes unusable.
		String[] names = { "0", "Backup", "1", "Restore", "2", "Copy", "3", "VM Backup", "4", "Incremental Backup",
				"5", "Verify Backup", "8", "File Copy", "9", "File Copy Purge", "10", "Archive Restore",
				"11", "Catalog", "13", "GRT Catalog", "14", "Archive", "15", "Catalog", "16", "On Demand Catalog",
				"20", "On Demand Catalog", "22", "Replication", "24", "Replication (In)", "28", "Assured Recovery",
				"32", "Merge", "40", "Virtual Standby", "41", "Conversion", "42", "BMR", "43", "Seeding",
				"44", "Seeding (In)", "51", "Delete Nodes", "60", "Instant VM", "61", "Instant VM",
				"62", "Assured Recovery", "70", "File Archive", "80", "Instant Recovery", "90", "VM Backup",
				"91", "VM Backup", "95", "VM Backup", "98", "VM Backup" };
		for (int i = 0; i < names.length; i += 2)
			JOB_TYPES.put(Long.valueOf(names[i]), names[i + 1]);
	}

	// ---- folders and files

	/** The configuration folder of the install, ending in a backslash. */
	public static String getConfigurationFolder() {
		return RPSConfiguration.getConfigurationPath();
	}

	public static String getEmailAlertTemplatePath() {
		// Relies on the configuration folder already ending in a backslash, so no separator is
		// added here.
		return getConfigurationFolder() + "EmailTemplates\\";
	}

	/** The folder of the queued and running jobs, ending in a backslash. */
	public static String getRPSJobQueuePath() {
		// A null install path becomes empty, giving the relative "JobQueue\"; "C:\RPS" and
		// "C:\RPS\" both give "C:\RPS\JobQueue\".
		String path = RPSConfiguration.getRPSInstallPath();
		if (path == null)
			path = "";
		if (!path.isEmpty() && !path.endsWith("\\"))
			path += "\\";
		return path + "JobQueue\\";
	}

	/** The file a running job is kept in, so it can be resumed after a restart. */
	public static String getRPSJobQueueFile(AbstractRPSJob job) {
		// Identity and type together name the file, so one identity with two types gets two files:
		// identity "J1", type 22 gives "...\JobQueue\J1_22.xml".
		return getRPSJobQueuePath() + job.getJobIdentity() + "_" + job.getJobType() + ".xml";
	}

	/** Quartz settings of a scheduler of this service: in memory, its own name, 5 threads. */
	public static Properties getJobPropertiesTemplate(String schedulerName) {
		// A Quartz RAM job store keeps nothing across a restart, so schedules must be added again
		// at each start. A trigger later than the 60000 ms threshold, one minute, counts as
		// misfired.
		Properties p = new Properties();
		p.setProperty("org.quartz.scheduler.instanceName", schedulerName);
		p.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		p.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
		p.setProperty("org.quartz.threadPool.threadCount", "5");
		p.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		p.setProperty("org.quartz.jobStore.misfireThreshold", "60000");
		return p;
	}

	public static String getLocalServername() {
		// The machine name in the service context wins; the DNS host name and then "localhost" are
		// fallbacks, so the result is never null.
		String name = ServiceContext.getInstance().getLocalMachineName();
		if (!StringUtil.isEmptyOrNull(name))
			return name;
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	public static boolean isManageBySpog() {
		// False while the server has no registration info.
		RPSRegInfo info = RPSRegistration.getInstance().getRPSRegInfo();
		return info != null && info.isManagedByArcserveCloud();
	}

	/**
	 * Days before its configuration time that a plan's archive to tape also takes sessions from:
	 * the registry value named by the plan under the service's "RetrospectDays" key, 0 without one.
	 */
	public static long getRetrospectDays(String planName) {
		// A null or empty plan name returns 0 without opening the registry.
		if (StringUtil.isEmptyOrNull(planName))
			return 0;
		WindowsRegistry registry = new WindowsRegistry();
		int handle = 0;
		try {
			handle = registry.openKey(RPSConfiguration.getRegRoot() + "\\RetrospectDays");
			// A zero handle means the key could not be opened, so no value is read.
			if (handle == 0)
				return 0;
			String v = registry.getValue(handle, planName);
			// The value is decimal text: " 7 " gives 7. A value that is not a number throws, is
			// caught below and gives 0.
			return StringUtil.isEmptyOrNull(v) ? 0 : Long.parseLong(v.trim());
		} catch (Throwable e) {
			logger.debug("No retrospect days for " + planName + ": " + e.getMessage());
			return 0;
		} finally {
			// Closing runs on every path once a key was opened, and a close failure is swallowed
			// so it cannot replace the result.
			try {
				if (handle != 0)
					registry.closeKey(handle);
			} catch (Throwable e) {
			}
		}
	}

	// ---- passwords

	public static String encryptStr(String s) {
		// Null and empty text pass through unchanged without a native call; the three helpers
		// below do the same.
		return StringUtil.isEmptyOrNull(s) ? s : RPSWSJNI.RPSEncryptString(s);
	}

	public static String decryptStr(String s) {
		return StringUtil.isEmptyOrNull(s) ? s : RPSWSJNI.RPSDecryptString(s);
	}

	public static String encryptStrWithEarlyVersion(String s) {
		return StringUtil.isEmptyOrNull(s) ? s : RPSWSJNI.RPSEcryptStringWithEarlyVersion(s);
	}

	public static String decryptStrWithEarlyVersion(String s) {
		return StringUtil.isEmptyOrNull(s) ? s : RPSWSJNI.RPSDecryptStringWithEarlyVersion(s);
	}

	/** A UUID made from a text: the same text always gives the same UUID. */
	public static String getUUIDfromString(String s) {
		// Lower-casing first makes the version 3 UUID ignore case, so "Node1" and "NODE1" match.
		// Null is taken as empty text, so null and "" give the same UUID.
		return UUID.nameUUIDFromBytes((s == null ? "" : s.toLowerCase()).getBytes(StandardCharsets.UTF_8)).toString();
	}

	// ---- destinations

	/** The last folder of a destination path: the node's folder, "C:\ds\N1" gives "N1". */
	public static String getHostFolderFromDestinationPath(String destination) {
		// Trailing slashes of either kind are stripped first, so "C:\ds\N1\" also gives "N1"; a
		// text with no separator is returned whole, and null or all slashes give "".
		if (destination == null)
			return "";
		String d = destination;
		while (d.endsWith("\\") || d.endsWith("/"))
			d = d.substring(0, d.length() - 1);
		int i = Math.max(d.lastIndexOf('\\'), d.lastIndexOf('/'));
		return d.substring(i + 1);
	}

	/**
	 * A null or empty root gives the folder alone; a backslash is added only when the root lacks
	 * one, so ("D:\s", "N1") and ("D:\s\", "N1") both give "D:\s\N1".
	 */
	private static String join(String root, String folder) {
		if (root == null)
			root = "";
		return root.endsWith("\\") || root.isEmpty() ? root + folder : root + "\\" + folder;
	}

	/** The node's folder of a backup destination under another root. */
	public static String appendHostNameToDestination(String root, String backupDestination) {
		return join(root, getHostFolderFromDestinationPath(backupDestination));
	}

	/** As appendHostNameToDestination, the node's folder named by its host name alone (without "[...]"). */
	public static String appendHostNameToDestinationWithAS(String root, String backupDestination) {
		String folder = getHostFolderFromDestinationPath(backupDestination);
		// Cuts at the first "[" only when it is not the first character: "N1[x]" gives "N1", while
		// "[x]" is kept whole.
		int i = folder.indexOf('[');
		return join(root, i > 0 ? folder.substring(0, i) : folder);
	}

	/** Whether two destinations are the same node's folder. */
	public static boolean compareWithHostName(String destination1, String destination2) {
		// Only the last folder names are compared, ignoring case, so "C:\a\N1" and "\\srv\b\n1\"
		// count as the same node.
		return getHostFolderFromDestinationPath(destination1).equalsIgnoreCase(getHostFolderFromDestinationPath(destination2));
	}

	/** The node's folder under the data store's common path. */
	public static String getFullBackupDestinationPath(String backupDestination, DataStoreSettingInfo dataStore) {
		return appendHostNameToDestination(dataStore.getDSCommSetting().getStorePath(), backupDestination);
	}

	/** The node's full destination in its plan's data store, with the store's credentials. */
	public static ConnectionInfo getRPSBaseFullDestinationByNode(RPSD2DServerInfo node) {
		// The node's plan picks the data store, and the path, user and password all come from that
		// store's common setting.
		DataStoreSettingInfo ds = RPSPolicyManager.getInstance().getDataStore4Policy(node.GetPolicyUUID());
		ConnectionInfo conn = new ConnectionInfo();
		conn.setDestination(getFullBackupDestinationPath(node.getBackupDestination(), ds));
		String user = ds.getDSCommSetting().getUser();
		// A user "DOM\bob" is split into domain "DOM" and user "bob". A name with no backslash, or
		// one starting with it, is used whole and the domain stays unset.
		if (user != null && user.indexOf('\\') > 0) {
			conn.setDomain(user.substring(0, user.indexOf('\\')));
			user = user.substring(user.indexOf('\\') + 1);
		}
		conn.setUserName(user);
		// The store keeps its password encrypted, so it is decrypted before it goes into the
		// connection.
		conn.setPassword(decryptStr(ds.getDSCommSetting().getPassword()));
		return conn;
	}

	/** The OS of a node as its sessions in a data store record it. */
	public static JAgentOSInfo getAgentOSInfo(String dataStoreUUID, String backupDestination) {
		JAgentOSInfo info = new JAgentOSInfo();
		try {
			DataStoreSettingInfo ds = RPSPolicyManager.getDataStoreSettingInfo(dataStoreUUID);
			ConnectionInfo conn = new ConnectionInfo();
			conn.setDestination(getFullBackupDestinationPath(backupDestination, ds));
			conn.setUserName(ds.getDSCommSetting().getUser());
			conn.setPassword(decryptStr(ds.getDSCommSetting().getPassword()));
			RPSCommonService.getInstance().getRPSNativeFacade().GetSessionOsVer(conn, info);
		} catch (Throwable e) {
			// Any failure is logged and the info built so far is returned, so a caller cannot tell
			// a failure from a store that records no OS.
			logger.error("Failed to get OS of the sessions at " + backupDestination, e);
		}
		return info;
	}

	public static RPSSessionGroup getSessionGroup(String destination, String userName, String password,
			String d2dServerName, boolean isDedupe) {
		return new RPSSessionGroup(destination, userName, password, d2dServerName, isDedupe);
	}

	// ---- nodes and jobs

	public static String getClientUUID(RPSD2DServerInfo node) {
		return node == null ? null : node.getClientUUID();
	}

	public static RPSD2DServerInfo getD2DFromJob(AbstractRPSJob job) {
		// The node is found by the pair of the job's data store UUID and node UUID, not by the
		// node UUID alone.
		return RPSCommonFunction.getInstance().GetRPSRole().getD2D(job.getDataStoreUUID(), job.getD2duuid());
	}

	public static List<RegisterNodeInfo> converServerNodeInfo2RegisterNodeInfo(List<RPSD2DServerInfo> nodes) {
		List<RegisterNodeInfo> list = new ArrayList<RegisterNodeInfo>();
		// Null input gives an empty list, never null.
		if (nodes == null)
			return list;
		for (RPSD2DServerInfo n : nodes) {
			RegisterNodeInfo r = new RegisterNodeInfo();
			r.setNodeName(n.getClientName());
			r.setClientUUID(n.getClientUUID());
			r.setPolicyUUID(n.GetPolicyUUID());
			r.setLoginUUID(n.GetLoginUUID());
			r.setProtocol(n.GetD2DProtocol());
			// The node's port is narrowed from long to int.
			r.setPort((int) n.GetD2DPort());
			r.setIpList(n.getD2dIPList());
			r.setD2dSID(n.getD2dSID());
			r.setBackupDestination(n.getBackupDestination());
			r.setLinuxNode(n.isLinuxNode());
			r.setVmHostName(n.getVmHostName());
			r.setVmUUID(n.getVmUUID());
			list.add(r);
		}
		return list;
	}

	/** "<prefix><client name>_<client UUID>_<server name>_<server UUID><suffix>", the Quartz job name. */
	public static String getJobName(String prefix, String clientName, String clientUUID, String serverName,
			String serverUUID, String suffix) {
		// No separators are added around prefix and suffix: ("B_", "n1", "u1", "s", "su", "")
		// gives "B_n1_u1_s_su".
		return prefix + clientName + "_" + clientUUID + "_" + serverName + "_" + serverUUID + suffix;
	}

	public static String jobType2String(long jobType) {
		// Order of choice: a localized text for key "JobType_<n>", then the table name, then
		// "Job(<n>)"; 999 with neither gives "Job(999)".
		String name = JOB_TYPES.get(jobType);
		String text = com.ca.arcflash.common.MessageFormatEx.getText("JobType_" + jobType);
		return text != null ? text : name != null ? name : "Job(" + jobType + ")";
	}

	/** Jobs this server runs itself, as against jobs an agent or proxy runs for it. */
	public static boolean isJobRunningOnServer(long jobType) {
		// Any number not listed here, including numbers missing from the name table, counts as a
		// job run elsewhere.
		return jobType == 8 || jobType == 9 || jobType == 11 || jobType == 13 || jobType == 15 || jobType == 16
				|| jobType == 20 || jobType == 22 || jobType == 24 || jobType == 32 || jobType == 41 || jobType == 43
				|| jobType == 44 || jobType == 51 || jobType == 70;
	}

	/**
	 * Whether a job may run on a data store in a state: all jobs on a running store, only the jobs
	 * that restore from sessions on a store open for restore only, none otherwise.
	 */
	public static boolean isJobCanRunByDataStoreStatus(long overallStatus, long jobType) {
		// The overall status is compared with the running-state values; any state other than these
		// two allows no job at all.
		if (overallStatus == DataStoreRunningState.RUNNING.getValue())
			return true;
		// On a restore-only store, only the types Utils lets run side by side for one node may
		// start.
		if (overallStatus == DataStoreRunningState.ABNORMAL_RESTORE_ONLY.getValue())
			return Utils.canMultipleJobRun4SameNode(jobType);
		return false;
	}

	/** A job history row at the job's start (now, UTC). */
	public static JJobHistory generateJobHistory(long jobId, long jobType, String serverId, String agentId,
			String agentName, String sourceRPSId, String targetRPSId, String sourceDataStoreUUID,
			long sourceDataStoreVersion, String targetDataStoreUUID, long targetDataStoreVersion, String planUUID,
			String targetPlanUUID) {
		JJobHistory h = new JJobHistory();
		h.setJobId(jobId);
		h.setJobType(jobType);
		h.setServerId(serverId);
		h.setAgentId(agentId);
		h.setAgentName(agentName);
		h.setSourceRPSId(sourceRPSId);
		h.setTargetRPSId(targetRPSId);
		h.setSourceDataStoreUUID(sourceDataStoreUUID);
		h.setSourceDataStoreVersion(sourceDataStoreVersion);
		h.setTargetDataStoreUUID(targetDataStoreUUID);
		h.setTargetDataStoreVersion(targetDataStoreVersion);
		h.setPlanUUID(planUUID);
		h.setTargetPlanUUID(targetPlanUUID);
		// SimpleDateFormat keeps mutable state, so a new formatter per call keeps concurrent calls
		// from mixing their output; the time is written in UTC.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		h.setJobUTCStartTime(f.format(new Date()));
		return h;
	}

	// ---- faults

	/** The SOAP fault a call ends with: a service error keeps its code and message. */
	public static SOAPFaultException processServerException(Throwable e) {
		// An existing SOAP fault is returned unchanged, so a fault raised deeper keeps its code
		// when passed up through several layers.
		if (e instanceof SOAPFaultException)
			return (SOAPFaultException) e;
		if (e instanceof ServiceException) {
			// The error code selects the localized message with the exception's arguments and is
			// also set as the fault's code.
			ServiceException se = (ServiceException) e;
			return AxisFault.fromAxisFault(WebServiceErrorMessages.getServiceError(se.getErrorCode(),
					se.getMultipleArguments()), se.getErrorCode());
		}
		logger.error("Unhandled exception in web service", e);
		// Other throwables are logged with their stack trace and reported with their own message,
		// or a fixed text when the throwable or its message is null.
		return AxisFault.fromAxisFault(e == null || e.getMessage() == null ? "Unhandled exception in web service"
				: e.getMessage(), FlashServiceErrorCode.Common_ErrorOccursInService);
	}

	public static SOAPFaultException processInternalException(String errorCode, Object[] args, Throwable e) {
		// Logs only when a cause is given; the fault always carries the localized message for the
		// code and arguments.
		if (e != null)
			logger.error("Error " + errorCode + ": " + e.getMessage(), e);
		return AxisFault.fromAxisFault(WebServiceErrorMessages.getServiceError(errorCode, args), errorCode);
	}

	/** The activity log text of a failed call to a node's web service. */
	public static String processWebServiceException(WebServiceException e, String hostName) {
		Throwable c = e.getCause();
		// Connect, name-resolution and timeout causes give the plain cannot-connect text. A SOAP
		// fault from the node gives its own fault string. Anything else gets the cannot-connect
		// text followed by the exception message.
		if (c instanceof ConnectException || c instanceof UnknownHostException || c instanceof SocketTimeoutException)
			return WebServiceMessages.getResource("cannotConnectD2DServer", hostName);
		if (e instanceof SOAPFaultException)
			return ((SOAPFaultException) e).getFault().getFaultString();
		return WebServiceMessages.getResource("cannotConnectD2DServer", hostName) + " " + e.getMessage();
	}

	// ---- replication target

	public static RPSWebServiceClientProxy connectToRemoteRPSBySetting(RPSReplicationSettings settings) {
		// Always asks for the cloud lookup of a cloud target before connecting.
		return connectToRemoteRPSBySetting(settings, true);
	}

	/**
	 * Connects and logs in to the target RPS of a replication setting (plain passwords). A target
	 * in the cloud is first looked up in the cloud console when {@code updateFromSpog} is set; that
	 * failing throws SpogException. Null when the target cannot be reached.
	 */
	public static RPSWebServiceClientProxy connectToRemoteRPSBySetting(RPSReplicationSettings settings,
			boolean updateFromSpog) {
		if (settings == null)
			return null;
		// A SpogException is rethrown for the caller; any other lookup failure is logged and
		// returns null without trying to connect.
		if (updateFromSpog && RPSSpogUtil.isToArcserveCloud(settings)) {
			try {
				RPSSpogUtil.updateRPSInfoFromSpog(settings);
			} catch (SpogException e) {
				throw e;
			} catch (Exception e) {
				logger.error("Failed to get the replication target from the cloud console", e);
				return null;
			}
		}
		// Protocol value 1 chooses https; every other value, 0 included, chooses http.
		String protocol = settings.getProtocol() == 1 ? "https" : "http";
		// Settings carrying MSP replication settings log in as an MSP target; the password is
		// passed as it is held in the settings.
		return RPSCommonFunction.getInstance().GetRemoteRPSRole().ConnectionToRemoteRPS(settings.getHostName(),
				protocol, settings.getPort(), settings.getUserName(), settings.getPassword(),
				settings.getMspReplicationSettings() != null);
	}

	/** The server UUID of the target RPS, after connecting to it. */
	public static String getRemoteRPSUUID(RPSReplicationSettings settings) {
		// Skips the cloud lookup, and a failed connect gives null before the role is asked for the
		// host's UUID.
		if (connectToRemoteRPSBySetting(settings, false) == null)
			return null;
		return RPSCommonFunction.getInstance().GetRemoteRPSRole().getRemoteServerUUID(settings.getHostName());
	}

	/** The host the replication engine connects to for a target. */
	public static String getRemoteProxyNameBySetting(RPSReplicationSettings settings) {
		return settings.getHostName();
	}
}
