package com.ca.arcflash.rps.jni;

import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.jni.model.JArchiveCatalogDetail;
import com.ca.arcflash.rps.jni.model.JDataStoreVolumeSize;
import com.ca.arcflash.rps.jni.model.JDeleteNodesJobScript;
import com.ca.arcflash.rps.jni.model.JMergeJobScript;
import com.ca.arcflash.rps.jni.model.JNodeInfoWithIntegral;
import com.ca.arcflash.rps.jni.model.JRPSJobInfo;
import com.ca.arcflash.rps.jni.model.JReplicationJobScript;
import com.ca.arcflash.rps.webservice.data.ControlJobFilter;
import com.ca.arcflash.rps.webservice.data.catalog.RpsCatalogJobQueryItem;
import com.ca.arcflash.rps.webservice.data.ds.DataSizesFromStorage;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.replication.RevRepExpiredSession;
import com.ca.arcflash.rps.webservice.replication.RevRepExpiredSessionByNode;
import com.ca.arcflash.service.BaseNativeFacade;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.jni.model.HttpDownloadResult;
import com.ca.arcflash.service.jni.model.IHttpDownloadCallback;
import com.ca.arcflash.service.jni.model.JActLogDetails;
import com.ca.arcflash.service.jni.model.JActivityLogResult;
import com.ca.arcflash.service.jni.model.JAgentOSInfo;
import com.ca.arcflash.service.jni.model.JJobContext;
import com.ca.arcflash.service.jni.model.JMergeActiveJob;
import com.ca.arcflash.service.jni.model.JMergeData;
import com.ca.arcflash.service.jni.model.MergeJobScript;
import com.ca.arcflash.webservice.data.ConnectionInfo;
import com.ca.arcflash.webservice.data.DailyScheduleDetailItem;
import com.ca.arcflash.webservice.data.NetworkPath;
import com.ca.arcflash.webservice.data.archive.ArchiveCloudDestInfo;
import com.ca.arcflash.webservice.data.archive.ArchiveDestinationConfig;
import com.ca.arcflash.webservice.data.archive.ArchiveJobScript;
import com.ca.arcflash.webservice.data.archive.JArchiveJob;
import com.ca.arcflash.webservice.data.merge.MergeJobMonitor;
import com.ca.arcflash.webservice.data.restore.BackupDataStoreD2D;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the RPS operations to BaseNativeFacade. Every handle here is a plain long, including
 * job-control handles, queue handles, merge-monitor pointers and archive machine and volume
 * handles. The compiler therefore cannot stop one kind of handle being passed where another is
 * expected.
 */
public interface RPSNativeFacade extends BaseNativeFacade
{

	long SaveLogFromRPS(String pathname, String buffers) throws ServiceException;

	long GetControlRPSJobHandle(long sessionId, boolean includeSubscans,
			ControlJobFilter job);

	long ControlRPSJobs(long nControlJobsHandle);

	void FreeControlRPSJobHandle(long nControlJobsHandle);

	/**
	 * @return bRetSucc, passwordHash;
	 */
	String[] rpsLoadPassword();

	String rpsGenerateDataPassword();

	long rpsSavePassword(String psPwd, String psPwdHashKey);

	void PeekRPSCatalogJobQueue(List<String> dsNames, String queueName,
			long waittime);

	long merge(JMergeJobScript script);

	long replicate(JReplicationJobScript script);

	long DataStoreAddInstance(DataStoreSettingInfo dataStore);

	DataStoreSettingInfo DataStoreAddInstanceOnExistingPath(
			DataStoreSettingInfo dataStoreInfo);

	DataStoreSettingInfo DataStoreGetInfoFromDisk(String path, String username,
			String pwd, String genPwd);

	long DataStoreModifyInstance(DataStoreSettingInfo DataStore);

	long DataStoreRemoveInstance(String name, boolean removeDSInfoDBOnly);

	long DataStoreStartInstance(String instance);

	long DataStoreStopInstance(String instance);

	DataStoreStatusListElem[] DataStoreGetStatusList();
	
	long DataStoreGetFreeMemory();

	DataStoreStatusListElem DataStoreGetInstanceStatus(String instance);

	DataStoreSettingInfo[] DataStoreGetInstance(String pszName);

	String DataStoreGetHashMachineConf();

	void DataStoreUpdateDSPathStatus(String pszName);

	public String encrypt(String pText);

	public String decrypt(String pText);

	long getPathMaxLength();

	void addRPSLogActivity(long lJobId, long lSessionId,
			long lMergeJobSubType, String[] strArray, String strMsg,
			MessageIDEnum logid);

	@Override
	JActivityLogResult getRPSJobActivityLogs(long jobid, String desVec,
			int idx, int pageSize);

	String getRegRootPathByProduct();

	String decryptWithEarlyVersion(String encrypted);

	String encryptWithEarlyVersion(String text);

	/**
	 * Declaring Throwable forces every caller to catch or declare Throwable, and that also covers
	 * Errors. CanArchiveJobBeSubmitted, archive and purge follow the same rule.
	 */
	long rpsCancelJob(long instanceid) throws Throwable;

	boolean rpsCheckNewSessionsToReplicate(String destServer,
			String serverUser, String serverPwd);

	void rpsDestroyClientJobSharedQueue(long queueHandle);

	boolean rpsWaitForNewClientJobArrival(long queueHandle,
			JRPSJobInfo jobInfoHandle);

	boolean rpsSendClientJobRunCmdOnJobArrival(JRPSJobInfo jobInfoHandle);

	boolean rpsSendClientJobStopCmdOnJobArrival(JRPSJobInfo jobInfoHandle,
			int timeOut);

	long rpsCreateClientJobSharedQueue();

	long getRPSActiveJobs(List<JJobContext> jobs);

	long startMerge(MergeJobScript mergeJobScript) throws ServiceException;

	long stopMerge(long jobid) throws ServiceException;

	MergeJobMonitor getMergeJobMonitor(MergeJobMonitor mergeJobMonitor,
			long ptr);

	long createMergeJobMonitor(long ptr);

	long releaseMergeJobMonitor(long ptr);

	/**
	 * The mergeJobType argument comes first here but second in the matching isMergeJobAvailableEx.
	 * Most of the remaining arguments are adjacent Strings, so a swapped argument still compiles.
	 */
	boolean isMergeJobAvailable(int mergeJobType, String nodes,
			String nodeArray, String backDest, String sDestArray,
			String encryptionPassword);

	/**
	 * Overloaded with isMergeJobAvailableEx(JMergeData). The overload is chosen by argument types
	 * at compile time, so these positional arguments always bind here.
	 */
	boolean isMergeJobAvailableEx(String nodes, int mergeJobType, int mergeJobKind, int updateDstID, int computerCount, String nodeArray, String backDest, String sDestArray, String encryptionPassword);

	List<JMergeActiveJob> getActiveMergeJobInfo();

	long createConnection(String server, String user, String password) throws ServiceException;

	long updateRPSJobHistory(JJobHistory jobHistory);

	boolean markRPSJobEnd(long jobid, long jobResult);

	BackupDataStoreD2D[] DataStoreGetNodeList(String pszName)
			throws ServiceException;

	RevRepExpiredSession[] GetRevRepExpiredSessions(String pszDSName);

	RevRepExpiredSessionByNode[] GetRevRepExpiredSessionsByNode(
			String pszDSName);

	RevRepExpiredSessionByNode GetRevRepAllSessionsByNode(String pszDSName,
			String nodeName, String encryptionPwd);

	long launchCatalogJob(long handle, long threadCount,
			String pBackupSvrName, String destFolder,
			String pszDSUser, String pszDSPwd, String dsName);

	long RPSSaveJS4FSOndemand(String traceJS, String pId,
			String szDSName, String szDSUser, long sId, String fName,
			long jobSet, String szDSPassword);

	long moveCatalogJobScript(long jobId, String nodeid, long sessionid,
			String backupSvrName, String szDSUser,
			String szDSPassword, String dsName);

	long isCatalogAvailable(long sid, String instanceId, String dsName);

	long rpsRepNetworkThrottling(long throttle, String szDstPath, List<DailyScheduleDetailItem> lstLimits);

	List<NetworkPath> getNetworkPathForMappedDrive(String mappedDrive) throws ServiceException;

	long DataStoreGetDedupeRequiredMinMemSize(String ds);

	int GetCatalogStatusForSession(RpsCatalogJobQueryItem item, String ds);

	String DataStoreGetNewDSSharedName(String szDSName);

	int DataStoreRefreshShares();

	int DataStoreRefreshGDDHost();

	int removeCatalogJS(long sid, String instanceid, String dsName);

	int RPSLogActivityDetail2(JActLogDetails sDetail,
			long mergeJobSubType, String[] strArray, MessageIDEnum logid);

	boolean DataStoreVerifyPathValidFreeSpace(String szDSName, String user,
			String pwd, long param4KAligned);

	boolean validateSessPasswordByHash(String pwd, String hash);

	List<String> RPSEnumBackupDestinations(ConnectionInfo conninfo);

	long PurgeDataStore(JDeleteNodesJobScript script);

	long GetNodesIntegrityInDataStore(List<JNodeInfoWithIntegral> nodeinfo, String nodeName, String dsName, String password);

	/**
	 * Calls with a single JMergeData argument always resolve to this overload.
	 */
	boolean isMergeJobAvailableEx(JMergeData mergeJobData);

	boolean isASBUJobExisted(ConnectionInfo conninfo);

	boolean isPathUnderDatastore(ConnectionInfo conninfo);

	boolean generateBackupInfoDB(String src, String dst, String param2);

	/**
	 * Declared to return ArrayList rather than List, so every implementation has to produce that
	 * concrete class.
	 */
	ArrayList<DataSizesFromStorage> getDataSizesFromStorage(String szPath, boolean flagOfDSBackup,String user, String pwd) throws ServiceException;

	String getWindowsTempDir();

	JDataStoreVolumeSize getMaxStorageCapacity(List<String> paths) throws ServiceException;

	long CanArchiveJobBeSubmitted(JArchiveJob archiveJob) throws Throwable;

	long archive(ArchiveJobScript script) throws Throwable;

	long purge(ArchiveJobScript script) throws Throwable;

	long deleteAllPendingFileCopyJobs(String destDir, String dsName, String dsUser, String szDSPassword) throws ServiceException;

	String getFileCopyCatalogPath(String hostName, long dstID);

	boolean IsArchiveCatalogSyncJobRunning(String dest, String dsUser);

	boolean IsArchivePurgeJobRunning(String dest, String dsUser);

	boolean IsArchiveRestoreJobRunning(String dest, String dsUser);

	boolean IsArchiveJobRunning(String dest, String dsUser);

	boolean IsFileArchiveJobRunning(String dest, String dsUser);

	String GetRPSDatastoreHashKey(String dsName, String pathName, String ownerName, String dsPed);

	long ArchiveOpenMachine(String pPath, String pDSName, String pDSPwd, String pMachineName, ArchiveDestinationConfig destinationConfig);

	long ArchiveOpenVolume(long hOpenMachine, String pVolName);

	List<String> GetArchiveVolumeList(long hOpenMachine);

	long GetArchiveChildItemCount(long ph, String pPath);

	List<JArchiveCatalogDetail> GetArchiveChildItems(long ph, String pPath);

	List<JArchiveCatalogDetail> GetArchiveChildItemsEx(long handle, String path, long startIndex, long pageSize);

	long ArchiveCloseVolume(long ph);

	long ArchiveCloseMachine(long ph);

	boolean isASBUAgentInstalled();

	int[] getLastArchiveToTapeSession(String hostName, String srcNodeUUID, String bkDstUUID, String subMountFolder);

	BackupDataStoreD2D[] dataStoreGetNodeListByShareFolder(ConnectionInfo conninfo) throws ServiceException;

	BackupDataStoreD2D[] dataStoreGetNodeListByShareFolderRR(ConnectionInfo conninfo) throws ServiceException;

	long GetSessionOsVer(ConnectionInfo conninfo, JAgentOSInfo jOSInfo);

	/**
	 * This is a raw ArrayList, so elements come back as Object. Callers must cast them, and a
	 * wrong cast only fails at run time.
	 */
	ArrayList validateEncryptionSettings(ArchiveJobScript archiveScript) throws ServiceException;

	long AFGetArchiveJobInfoCount(JArchiveJob parambean);

	boolean isArchiveDestinationInUse(ArchiveJobScript script) throws ServiceException;

	long isBucketExists(ArchiveCloudDestInfo cloudDest);

	long isRPSComFolderInSMB(String dsName);

	boolean httpDownload(String url, int timeout, boolean follow, String pDSName,
			String pDSFolderName, IHttpDownloadCallback downloadCallback, HttpDownloadResult result);
}
