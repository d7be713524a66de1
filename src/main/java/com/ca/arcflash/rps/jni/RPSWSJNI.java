/*
 * Declares, as static native methods, every call the service makes into the engine library,
 * grouped by area. The groups are jobs and queues, activity log, passwords, data stores and
 * volumes, replication, merge, catalog, archive, and folders and connections. The class holds no
 * state, and a call made before the library is loaded throws UnsatisfiedLinkError. Several groups
 * pass a native handle as a long: one call yields it, later calls take it, and a release, free,
 * close or destroy call ends it, so each handle should reach its ending call on every path,
 * failures included.
 */
package com.ca.arcflash.rps.jni;

import com.ca.arcflash.jni.common.JCatalogJobScriptInfo;
import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.jni.common.JJobHistoryFilterCol;
import com.ca.arcflash.jni.common.JJobHistoryResult;
import com.ca.arcflash.rps.jni.model.JArchiveCatalogDetail;
import com.ca.arcflash.rps.jni.model.JDataStoreVolumeSize;
import com.ca.arcflash.rps.jni.model.JDeleteNodesJobScript;
import com.ca.arcflash.rps.jni.model.JNodeInfoWithIntegral;
import com.ca.arcflash.rps.jni.model.JRPSCatalogJobContext;
import com.ca.arcflash.rps.jni.model.JRPSJobInfo;
import com.ca.arcflash.rps.jni.model.JReplicationJobScript;
import com.ca.arcflash.rps.webservice.data.ControlJobFilter;
import com.ca.arcflash.rps.webservice.data.catalog.RpsCatalogJobQueryItem;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.replication.RevRepExpiredSession;
import com.ca.arcflash.rps.webservice.replication.RevRepExpiredSessionByNode;
import com.ca.arcflash.service.jni.WSJNIException;
import com.ca.arcflash.service.jni.model.HttpDownloadResult;
import com.ca.arcflash.service.jni.model.IHttpDownloadCallback;
import com.ca.arcflash.service.jni.model.JActLogDetails;
import com.ca.arcflash.service.jni.model.JActivityLogResult;
import com.ca.arcflash.service.jni.model.JAgentOSInfo;
import com.ca.arcflash.service.jni.model.JApplianceInfo;
import com.ca.arcflash.service.jni.model.JDataSizesFromStorage;
import com.ca.arcflash.service.jni.model.JDateTimeFormat;
import com.ca.arcflash.service.jni.model.JFileInfo;
import com.ca.arcflash.service.jni.model.JJobContext;
import com.ca.arcflash.service.jni.model.JJobMonitor;
import com.ca.arcflash.service.jni.model.JMergeActiveJob;
import com.ca.arcflash.service.jni.model.JMergeData;
import com.ca.arcflash.service.jni.model.JNetConnInfo;
import com.ca.arcflash.service.jni.model.JRWLong;
import com.ca.arcflash.service.jni.model.JRestorePointResult;
import com.ca.arcflash.service.jni.model.MergeJobScript;
import com.ca.arcflash.webservice.data.DailyScheduleDetailItem;
import com.ca.arcflash.webservice.data.NetworkPath;
import com.ca.arcflash.webservice.data.archive.ArchiveCloudDestInfo;
import com.ca.arcflash.webservice.data.archive.ArchiveDestinationConfig;
import com.ca.arcflash.webservice.data.archive.ArchiveJobScript;
import com.ca.arcflash.webservice.data.archive.JArchiveJob;
import com.ca.arcflash.webservice.data.backup.Account;
import com.ca.arcflash.webservice.data.browse.FileFolderItem;
import com.ca.arcflash.webservice.data.merge.MergeJobMonitor;
import com.ca.arcflash.webservice.data.restore.BackupDataStoreD2D;

import java.util.Date;
import java.util.List;

/**
 * JNI binding of the engine library "RPSNativeFacade" (loaded by the start). Return codes: 0 is
 * success unless a method says otherwise; list and out-parameters are filled in place.
 */
public class RPSWSJNI {

	// jobs, job monitors and the job queues
	public static native boolean GetRPSJobID(JRWLong id);
	/**
	 * GetRPSJobMonitor fills the given JJobMonitor for a job ID, while CreateRPSJobMonitor returns
	 * a monitor handle that ReleaseRPSJobMonitor takes back.
	 */
	public static native long GetRPSJobMonitor(long jobID, JJobMonitor jobMon);
	public static native void ReleaseRPSJobMonitor(long monitor);
	public static native long CreateRPSJobMonitor(long jobID);
	/**
	 * The control handle returned here is what ControlRPSJobs acts on and FreeControlRPSJobHandle
	 * ends; only these three in the group declare WSJNIException, which callers must catch or pass
	 * on.
	 */
	public static native long GetControlRPSJobHandle(long rpsJobID, boolean viewAll, ControlJobFilter filter) throws WSJNIException;
	public static native long ControlRPSJobs(long controlHandle) throws WSJNIException;
	public static native void FreeControlRPSJobHandle(long controlHandle) throws WSJNIException;
	public static native long RPSCancelJob(long jobQId);
	/**
	 * Fills the given list in place with a context for each active job.
	 */
	public static native long getActiveJobs(List<JJobContext> jobs);
	public static native int updateRPSJobHistory(JJobHistory jobHistory);
	public static native int markRPSJobEnd(long jobID, long jobStatus);
	/**
	 * Returns its result object instead of filling an argument, unlike the list calls around it.
	 */
	public static native JJobHistoryResult getJobHistory(long start, long request, JJobHistoryFilterCol filter);
	public static native boolean getSwitchManualJobIgnoreJobLimit();
	/**
	 * The queue handle returned here is the one RPSWaitForNewClientJobArrival and
	 * RPSDestroyClientJobSharedQueue take; destroying it must be the last call made with it.
	 */
	public static native long RPSCreateClientJobSharedQueue();
	public static native boolean RPSWaitForNewClientJobArrival(long queueHandle, JRPSJobInfo jobInfo);
	public static native boolean RPSSendClientJobRunCmdOnJobArrival(JRPSJobInfo jobInfo);
	public static native boolean RPSSendClientJobStopCmdOnJobArrival(JRPSJobInfo jobInfo, int stopReason);
	public static native void RPSDestroyClientJobSharedQueue(long queueHandle);
	public static native long PeekRPSCatalogJobQueue(List<String> jobIDList, String d2dSrvGUID, long type);
	public static native long queryJobQueue(long queueType, String jobQIdentity, JCatalogJobScriptInfo scriptInfo, boolean create, String dataStoreUUID);

	// activity log
	public static native int RPSLogActivityWithMessageID(long jobID, long sessionID, long jobType, String[] params, String agentIDOrIndentification, long messageID);
	public static native int RPSLogActivityDetail2WithMessageID(JActLogDetails detail, long resourceID, String[] params, long messageID);
	/**
	 * Reads up to recordCounts entries from startRecord into the given result, one page per call.
	 */
	public static native int RPSGetLogActivity(long jobNo, String agentIDOrIndentification, int startRecord, int recordCounts, JActivityLogResult activities);
	public static native long getActivityLogPaths4Sync(int logType, String link, List<String> logPaths);
	public static native long SaveLogFromRPS(String buffer, String vmUUID) throws WSJNIException;

	// passwords and encryption
	public static native String[] RPSLoadPassword();
	public static native String RPSGenerateDataPassword();
	public static native long RPSSavePassword(String userPassword, String dataPassword);
	/**
	 * RPSCommonUtil wraps these four, skipping the native call for null or empty text; the login
	 * UUID an MSP caller gets back goes through the early-version encryption.
	 */
	public static native String RPSEncryptString(String text);
	public static native String RPSDecryptString(String text);
	public static native String RPSEcryptStringWithEarlyVersion(String text);
	public static native String RPSDecryptStringWithEarlyVersion(String text);
	public static native String encrypt(String text);
	public static native String decrypt(String text);
	/**
	 * Answers true or false rather than a code.
	 */
	public static native boolean RPSValidateSessPasswordByHash(String sessionPwd, String hash);
	public static native long AFReadAdminAccount(Account account);
	/** Subscription check; 0 means valid. */
	public static native int validate(String subscriptionID, String validationID, String brokerID);

	// data stores
	public static native long startService(String serviceName);
	/**
	 * Paired with DataStoreUninitialize. The instance calls below pick a store by its name, while
	 * add and modify take the full settings.
	 */
	public static native long DataStoreInitialize();
	public static native long DataStoreUninitialize();
	public static native long DataStoreAddInstance(DataStoreSettingInfo dataStore);
	/**
	 * Returns settings rather than a code, unlike DataStoreAddInstance.
	 */
	public static native DataStoreSettingInfo DataStoreAddInstanceOnExistingPath(DataStoreSettingInfo dataStore);
	public static native DataStoreSettingInfo DataStoreGetInfoFromDisk(String path, String user, String password, String dataStorePassword);
	public static native long DataStoreModifyInstance(DataStoreSettingInfo dataStore);
	/**
	 * removeData is passed as the flag for the store's data.
	 */
	public static native long DataStoreRemoveInstance(String name, boolean removeData);
	public static native long DataStoreStartInstance(String name);
	public static native long DataStoreStopInstance(String name);
	public static native DataStoreSettingInfo DataStoreGetInstance(String name);
	public static native DataStoreSettingInfo[] DataStoreGetInstanceList();
	public static native DataStoreStatusListElem DataStoreGetInstanceStatus(String name);
	public static native DataStoreStatusListElem[] DataStoreGetStatusList();
	public static native long DataStoreGetFreeMemory();
	public static native String DataStoreGetHashMachineConf();
	public static native long DataStoreUpdateDSPathStatus(String name);
	public static native long DataStoreGetDedupeRequiredMinMemSize(String name);
	public static native String DataStoreGetNewDSSharedName(String displayName);
	public static native int DataStoreRefreshShares();
	public static native int DataStoreRefreshGDDHost();
	/**
	 * The minimum free space is given in gigabytes, and the answer is a boolean rather than a
	 * code.
	 */
	public static native boolean DataStoreVerifyPathValidFreeSpace(String shareName, String user, String password, long minFreeSpaceInGB);
	/**
	 * These three return arrays of nodes directly, by store name or by a share folder's connection
	 * info.
	 */
	public static native BackupDataStoreD2D[] DataStoreGetNodeList(String name);
	public static native BackupDataStoreD2D[] DataStoreGetNodeListByShareFolder(JNetConnInfo conn);
	public static native BackupDataStoreD2D[] DataStoreGetNodeListByShareFolderRR(JNetConnInfo conn);
	public static native long GetNodesIntegrityInDataStore(List<JNodeInfoWithIntegral> nodes);
	public static native String GetRPSDatastoreHashKey(String path, String dataStorePassword);
	public static native long PurgeDataStore(JDeleteNodesJobScript script);
	/**
	 * Fills the size object for the given paths in place.
	 */
	public static native long AFGetMaxStorageCapacity(List<String> paths, JDataStoreVolumeSize size);
	public static native long getDataSizesFromStorage(List<JDataSizesFromStorage> sizes, String path, String user, String password);
	public static native long isRPSComFolderInSMB(String dataStoreUUID);
	public static native boolean RPSAFIsPathUnderDatastore(String path);
	public static native boolean RPSIsASBUJobExisted(String path);

	public static native boolean IsASBUAgentInstalled();
	public static native long getUnallocatedSpace();
	public static native long getDiskPoolSize();
	/** @return the created volume as XML, or null */
	public static native String createVolume(String label, String mountPoint, long sizeInMB, String fileSystem);
	public static native long deleteVolume(String guid);

	// replication
	public static native long AFReplicate(JReplicationJobScript script);
	public static native boolean RPSCheckNewSessionsToReplicate(String sessionRootPath, String user, String password);
	public static native long rpsRepNetworkThrottling(long operation, String uuid, List<DailyScheduleDetailItem> limits);
	public static native long OperateNetworkThrottling(String operation, String param1, String param2);
	public static native String RPSGetRevRepNodeFolder(String agentName, String agentID);
	/**
	 * These three return their results directly instead of filling an argument.
	 */
	public static native RevRepExpiredSession[] GetRevRepExpiredSessions(JNetConnInfo conn);
	public static native RevRepExpiredSessionByNode[] GetRevRepExpiredSessionsByNode(JNetConnInfo conn);
	public static native RevRepExpiredSessionByNode GetRevRepAllSessionsByNode(JNetConnInfo conn, String nodeName, String nodeGUID);

	// merge
	public static native long startMerge(MergeJobScript script, String scriptPath);
	public static native long stopMerge(long jobID);
	/**
	 * createMergeJobMonitor returns a handle that getMergeJobMonitor reads into a MergeJobMonitor
	 * and releaseMergeJobMonitor ends.
	 */
	public static native long createMergeJobMonitor(long jobID);
	public static native long getMergeJobMonitor(long handle, MergeJobMonitor monitor);
	public static native long releaseMergeJobMonitor(long handle);
	/** 0: a merge is due. */
	public static native long isMergeJobAvailable(int retentionCount, String destination, String vmInstanceUUID, String user, String password, String dataStoreUUID);
	/**
	 * The counts are passed for the last sessions kept and the daily, weekly and monthly points;
	 * location and credentials open the node's sessions.
	 */
	public static native long RPSIIsMergeJobAvailableEx(String location, int keepLastSession, int daily, int weekly, int monthly, String clientUUID, String dataStoreUUID, String user, String password);
	public static native long isMergeJobAvailableExt(JMergeData mergeData);
	public static native long AFIRetrieveMergeJM(List<JMergeActiveJob> jobs);

	// catalog
	public static native long launchCatalogEx(JRPSCatalogJobContext context);
	public static native long RPSSaveJS4FSOndemand(String backupDest, String user, String password, String domain, long sessionNum, String vmInstanceID, long subSession, String sessionPassword);
	public static native long moveCatalogJobScript(long jobQType, String backupDest, long sessionNum, String jobQID, String catalogNodeID);
	public static native long isCatalogAvailable(long jobQType, String jobQIdentity, String rpsIdentity);
	public static native int getCatalogStatusEx(RpsCatalogJobQueryItem item, String jobQIdentity);
	public static native int AFIRemoveCatalogJS(long jobQType, String dataStoreUUID, String jobQIdentity);
	public static native boolean generateBackupInfoDB(String backupDest, String user, String password);
	public static native JRestorePointResult getRestorePoints(String destination, String domain, String user, String password, Date begin, Date end, boolean detail);

	// file copy, archive and tape
	public static native long AFArchive(ArchiveJobScript script);
	public static native long AFArchivePurge(ArchiveJobScript script);
	public static native long CanArchiveJobBeSubmitted(JArchiveJob archiveJob);
	public static native long canArchiveSourceDeleteJobBeSubmitted(JArchiveJob archiveJob);
	public static native long AFGetArchiveJobInfoCount(JArchiveJob archiveJob, JRWLong count);
	public static native long DisableFileCopy(String backupDest, String domain, String user, String password) throws WSJNIException;
	public static native String GetFileCopyCatalogPath(String machineName, long productType);
	public static native boolean IsArchiveCatalogSyncJobRunningOnRps(String d2dUUID, String dataStoreUUID);
	public static native boolean IsArchivePurgeJobRunningOnRps(String d2dUUID, String dataStoreUUID);
	public static native boolean IsArchiveRestoreJobRunningOnRps(String d2dUUID, String dataStoreUUID);
	public static native boolean IsArchiveJobRunningOnRps(String d2dUUID, String dataStoreUUID);
	public static native boolean IsFileArchiveJobRunningOnRps(String sessionPath, String dataStoreUUID);
	/**
	 * ArchiveOpenMachine writes the machine handle into its JRWLong; the volume calls take that
	 * handle, and each opened volume and machine should be closed with its close call when done.
	 */
	public static native long ArchiveOpenMachine(String catalogPath, String user, String password, String hostName, ArchiveDestinationConfig destination, JRWLong machineHandle);
	public static native long ArchiveOpenVolume(long machineHandle, String volume);
	public static native long GetArchiveVolumeList(long machineHandle, List<String> volumes);
	public static native long GetArchiveChildItemCount(long volumeHandle, String path, JRWLong count);
	public static native long GetArchiveChildItems(long volumeHandle, String path, List<JArchiveCatalogDetail> items);
	/**
	 * Like GetArchiveChildItems but limited to count items from begin, so a large folder can be
	 * read in pages.
	 */
	public static native long GetArchiveChildItemsEx(long volumeHandle, String path, long begin, long count, List<JArchiveCatalogDetail> items);
	public static native long ArchiveCloseVolume(long volumeHandle);
	public static native long ArchiveCloseMachine(long machineHandle);
	/**
	 * Both checks write their error details into the two JRWLong out-parameters; only the first
	 * declares WSJNIException.
	 */
	public static native long validateEncryptionSettings(ArchiveJobScript script, JRWLong errorCode, JRWLong cciErrorCode) throws WSJNIException;
	public static native boolean isArchiveDestinationInUse(ArchiveJobScript script, JRWLong errorCode, JRWLong cciErrorCode);
	public static native long isBucketExists(ArchiveCloudDestInfo cloudDest);
	/**
	 * Returns an int array directly rather than a code.
	 */
	public static native int[] getLastArchiveToTapeSession(String backupDest, String user, String password, String keyPath);

	// folders, connections and the machine
	public static native FileFolderItem browseFileFolderItemEx(String path, String user, String password, int itemType);
	public static native String BrowseVolumeInforamtion(boolean osVolumeOnly, String server);
	public static native long AFCreateDir(String rootPath, String subPath);
	public static native long AFCreateAllDirs(String dirPath);
	/**
	 * Returns the message text for an error ID as a string.
	 */
	public static native String AFGetErrorMsg(long errorID);
	public static native long AFCheckFolderAccess(JNetConnInfo conn, List<JFileInfo> files);
	/**
	 * AFCutConnection takes the same connection info, with force as its flag.
	 */
	public static native long AFCreateConnection(JNetConnInfo conn);
	public static native long AFCutConnection(JNetConnInfo conn, boolean force);
	public static native long AFRetrieveConnections(List<JNetConnInfo> conns);
	public static native long AFGetPathMaxLength();
	public static native long AFCGRTSkipDisk(String volumeName, JRWLong value);
	public static native long rpsXVerifyDestUser(String user, String password, String path);
	public static native long RPSEnumBackupDestinations(JNetConnInfo conn, List<String> destinations);
	public static native long RPSGetNetworkPathForMappedDrive(String userName, List<NetworkPath> paths);
	public static native long GetSessionOsVer(String destination, JAgentOSInfo osInfo);
	public static native String GetRegRootPathByProduct();
	public static native String GetWindowsTempDir();
	public static native String GetDisplayLanguage();
	public static native String getRPSServerSID();
	public static native JDateTimeFormat getDateTimeFormat();
	public static native JApplianceInfo getApplicanceInfo();
	/**
	 * The callback object is handed to native code during the download, and the result object is
	 * filled in place beside the boolean return.
	 */
	public static native boolean httpDownload(String server, int port, boolean https, String serverPath, String saveAs, IHttpDownloadCallback callback, HttpDownloadResult result);
}
