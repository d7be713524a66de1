/*
 * Declares the operations the recovery point server side calls for data stores, merge,
 * replication, catalog and archive jobs, password and text encryption, activity logs and job
 * history. Every method here is abstract, so all behavior lives in implementing classes. Several
 * groups work through long handles. One call returns the handle, later calls take it back, and a
 * closing call receives it last. Control-job handles, merge job monitors, client job shared queues
 * and archive machine and volume handles all work this way.
 */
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

public interface RPSNativeFacade extends BaseNativeFacade
{

	long SaveLogFromRPS(String buffer, String vmUUID) throws ServiceException;

	/**
	 * The returned long is the same kind of value that ControlRPSJobs and FreeControlRPSJobHandle
	 * take as nControlJobsHandle. The expected order is therefore: obtain it here, pass it to
	 * ControlRPSJobs, then pass it to FreeControlRPSJobHandle.
	 */
	long GetControlRPSJobHandle(long sessionId, boolean viewAll,
			ControlJobFilter filter);

	long ControlRPSJobs(long nControlJobsHandle);

	void FreeControlRPSJobHandle(long nControlJobsHandle);

	/**
	 * @return bRetSucc, passwordHash;
	 */
	String[] rpsLoadPassword();

	/**
	 * The String returned here has the shape that rpsSavePassword accepts as its dataPassword
	 * argument, next to the user password.
	 */
	String rpsGenerateDataPassword();

	long rpsSavePassword(String userPassword, String dataPassword);

	void PeekRPSCatalogJobQueue(List<String> jobIDList, String d2dSrvGUID,
			long type);

	long merge(JMergeJobScript script);

	long replicate(JReplicationJobScript script);

	long DataStoreAddInstance(DataStoreSettingInfo dataStore);

	/**
	 * This returns a DataStoreSettingInfo rather than the long status that DataStoreAddInstance
	 * returns. Callers therefore read the outcome from the returned object.
	 */
	DataStoreSettingInfo DataStoreAddInstanceOnExistingPath(
			DataStoreSettingInfo dataStoreInfo);

	/**
	 * Four adjacent String parameters mean a swapped path, user, password or data store password
	 * still compiles.
	 */
	DataStoreSettingInfo DataStoreGetInfoFromDisk(String path, String username,
			String pwd, String dataStorePassword);

	long DataStoreModifyInstance(DataStoreSettingInfo DataStore);

	long DataStoreRemoveInstance(String name, boolean removeData);

	long DataStoreStartInstance(String instance);

	long DataStoreStopInstance(String instance);

	DataStoreStatusListElem[] DataStoreGetStatusList();
	
	long DataStoreGetFreeMemory();

	DataStoreStatusListElem DataStoreGetInstanceStatus(String instance);

	DataStoreSettingInfo[] DataStoreGetInstance(String pszName);

	String DataStoreGetHashMachineConf();

	void DataStoreUpdateDSPathStatus(String pszName);

	/**
	 * Interface members are implicitly public, so the explicit modifier here and on decrypt
	 * changes nothing.
	 */
	public String encrypt(String pText);

	public String decrypt(String pText);

	long getPathMaxLength();

	void addRPSLogActivity(long level, long jobId,
			long resourceId, String[] params, String agentId,
			MessageIDEnum messageId);

	@Override
	JActivityLogResult getRPSJobActivityLogs(long jobid, String agentId,
			int start, int pageSize);

	String getRegRootPathByProduct();

	/**
	 * This pair mirrors encrypt and decrypt under different names. A value from
	 * encryptWithEarlyVersion belongs with decryptWithEarlyVersion, not with decrypt.
	 */
	String decryptWithEarlyVersion(String encrypted);

	String encryptWithEarlyVersion(String text);

	/**
	 * The method declares Throwable, so every caller must catch or rethrow Throwable, which is
	 * broader than the ServiceException most other methods declare.
	 */
	long rpsCancelJob(long jobQId) throws Throwable;

	boolean rpsCheckNewSessionsToReplicate(String sessionRootPath,
			String userName, String password);

	/**
	 * This releases the long that rpsCreateClientJobSharedQueue returns. The queue's calls run in
	 * this order: create, wait for arrivals with rpsWaitForNewClientJobArrival, then destroy.
	 */
	void rpsDestroyClientJobSharedQueue(long queueHandle);

	boolean rpsWaitForNewClientJobArrival(long queueHandle,
			JRPSJobInfo jobInfo);

	/**
	 * The run and stop commands take the same JRPSJobInfo type that rpsWaitForNewClientJobArrival
	 * receives. The stop variant adds an int stopReason.
	 */
	boolean rpsSendClientJobRunCmdOnJobArrival(JRPSJobInfo jobInfo);

	boolean rpsSendClientJobStopCmdOnJobArrival(JRPSJobInfo jobInfo,
			int stopReason);

	long rpsCreateClientJobSharedQueue();

	long getRPSActiveJobs(List<JJobContext> jobs);

	long startMerge(MergeJobScript mergeJobScript) throws ServiceException;

	long stopMerge(long jobid) throws ServiceException;

	/**
	 * The handle argument is the long returned by createMergeJobMonitor for a job id. After the
	 * last use, that handle goes to releaseMergeJobMonitor.
	 */
	MergeJobMonitor getMergeJobMonitor(MergeJobMonitor mergeJobMonitor,
			long handle);

	long createMergeJobMonitor(long jobId);

	long releaseMergeJobMonitor(long handle);

	/**
	 * The int retentionCount comes first here, but in the matching isMergeJobAvailableEx the int
	 * keepLastSession comes second, after the location. Most of the remaining arguments are
	 * adjacent Strings, so a swapped argument still compiles.
	 */
	boolean isMergeJobAvailable(int retentionCount, String destination,
			String vmInstanceUUID, String userName, String password,
			String dataStoreUUID);

	/**
	 * This overload takes nine positional parameters, with location first and then four ints.
	 * Another overload with the same name takes a single JMergeData, which bundles the arguments
	 * into one object.
	 */
	boolean isMergeJobAvailableEx(String location, int keepLastSession, int daily, int weekly, int monthly, String clientUUID, String dataStoreUUID, String userName, String password);

	List<JMergeActiveJob> getActiveMergeJobInfo();

	long createConnection(String user, String password, String path) throws ServiceException;

	long updateRPSJobHistory(JJobHistory jobHistory);

	boolean markRPSJobEnd(long jobid, long jobResult);

	BackupDataStoreD2D[] DataStoreGetNodeList(String pszName)
			throws ServiceException;

	RevRepExpiredSession[] GetRevRepExpiredSessions(String pszDSName);

	RevRepExpiredSessionByNode[] GetRevRepExpiredSessionsByNode(
			String pszDSName);

	RevRepExpiredSessionByNode GetRevRepAllSessionsByNode(String pszDSName,
			String nodeName, String nodeGUID);

	/**
	 * jobQId is a long here, while moveCatalogJobScript names its queue id jobQID and types it as
	 * a String. The two values are not interchangeable without conversion.
	 */
	long launchCatalogJob(long jobQId, long type,
			String pBackupSvrName, String backupDest,
			String userName, String password, String serverIdentity);

	/**
	 * sessionNum and subSession are longs separated by String parameters. Three more Strings
	 * follow at the end, so the argument order must be checked by position.
	 */
	long RPSSaveJS4FSOndemand(String backupDest, String username,
			String password, String domain, long sessionNum, String fName,
			long subSession, String sessionPassword);

	long moveCatalogJobScript(long jobQType, String backupDest, long sessionNum,
			String jobQID, String userName,
			String password, String catalogNodeID);

	long isCatalogAvailable(long jobQType, String jobQIdentity, String rpsIdentity);

	long rpsRepNetworkThrottling(long operation, String uuid, List<DailyScheduleDetailItem> limits);

	List<NetworkPath> getNetworkPathForMappedDrive(String userName) throws ServiceException;

	long DataStoreGetDedupeRequiredMinMemSize(String ds);

	/**
	 * jobQIdentity here, like rpsIdentity in isCatalogAvailable, is a String, unlike the numeric
	 * jobQType the other catalog calls take.
	 */
	int GetCatalogStatusForSession(RpsCatalogJobQueryItem catalogItem, String jobQIdentity);

	String DataStoreGetNewDSSharedName(String szDSName);

	int DataStoreRefreshShares();

	int DataStoreRefreshGDDHost();

	int removeCatalogJS(long jobQType, String dataStoreUUID, String jobQIdentity);

	int RPSLogActivityDetail2(JActLogDetails actLogDetail,
			long resourceId, String[] params, MessageIDEnum messageIDEnum);

	boolean DataStoreVerifyPathValidFreeSpace(String shareName, String user,
			String pwd, long minFreeSpaceInGB);

	boolean validateSessPasswordByHash(String pwd, String hash);

	List<String> RPSEnumBackupDestinations(ConnectionInfo conninfo);

	long PurgeDataStore(JDeleteNodesJobScript script);

	/**
	 * The node list is passed in as an argument, and only a long comes back.
	 */
	long GetNodesIntegrityInDataStore(List<JNodeInfoWithIntegral> nodeList, String userName, String password, String destination);

	boolean isMergeJobAvailableEx(JMergeData mergeJobData);

	boolean isASBUJobExisted(ConnectionInfo conninfo);

	boolean isPathUnderDatastore(ConnectionInfo conninfo);

	boolean generateBackupInfoDB(String backupDest, String user, String password);

	ArrayList<DataSizesFromStorage> getDataSizesFromStorage(String szPath, boolean isShareFolder,String user, String pwd) throws ServiceException;

	String getWindowsTempDir();

	JDataStoreVolumeSize getMaxStorageCapacity(List<String> paths) throws ServiceException;

	/**
	 * Like archive and purge, this declares Throwable, so callers of all three must handle any
	 * exception or error.
	 */
	long CanArchiveJobBeSubmitted(JArchiveJob archiveJob) throws Throwable;

	long archive(ArchiveJobScript script) throws Throwable;

	long purge(ArchiveJobScript script) throws Throwable;

	long deleteAllPendingFileCopyJobs(String backupDestination, String destDomain, String destUserName, String destPassword) throws ServiceException;

	String getFileCopyCatalogPath(String hostName, long productType);

	boolean IsArchiveCatalogSyncJobRunning(String d2dUuid, String dsUuid);

	boolean IsArchivePurgeJobRunning(String d2dUuid, String dsUuid);

	boolean IsArchiveRestoreJobRunning(String d2dUuid, String dsUuid);

	boolean IsArchiveJobRunning(String d2dUuid, String dsUuid);

	boolean IsFileArchiveJobRunning(String dest, String dataStoreUuid);

	String GetRPSDatastoreHashKey(String dsCommonPath, String username, String password, String dsPwd);

	/**
	 * The long returned here is the machine handle that ArchiveOpenVolume, GetArchiveVolumeList
	 * and ArchiveCloseMachine take. ArchiveOpenVolume in turn yields the volume handle used by the
	 * child item calls and ArchiveCloseVolume.
	 */
	long ArchiveOpenMachine(String catalogDirBasePath, String catalogDirUserName, String catalogDirPassword, String hostName, ArchiveDestinationConfig destInfo);

	long ArchiveOpenVolume(long hOpenMachine, String pVolName);

	List<String> GetArchiveVolumeList(long hOpenMachine);

	long GetArchiveChildItemCount(long volumeHandle, String pPath);

	List<JArchiveCatalogDetail> GetArchiveChildItems(long volumeHandle, String pPath);

	/**
	 * Unlike GetArchiveChildItems, this variant takes startIndex and pageSize, so a caller can
	 * read a folder in pages. GetArchiveChildItemCount gives the total.
	 */
	List<JArchiveCatalogDetail> GetArchiveChildItemsEx(long handle, String path, long startIndex, long pageSize);

	long ArchiveCloseVolume(long volumeHandle);

	long ArchiveCloseMachine(long machineHandle);

	boolean isASBUAgentInstalled();

	int[] getLastArchiveToTapeSession(String backupDest, String userName, String password, String keyPath);

	BackupDataStoreD2D[] dataStoreGetNodeListByShareFolder(ConnectionInfo conninfo) throws ServiceException;

	BackupDataStoreD2D[] dataStoreGetNodeListByShareFolderRR(ConnectionInfo conninfo) throws ServiceException;

	long GetSessionOsVer(ConnectionInfo conninfo, JAgentOSInfo jOSInfo);

	/**
	 * The return type is a raw ArrayList, so callers get no element type from the signature and
	 * must cast what they read.
	 */
	ArrayList validateEncryptionSettings(ArchiveJobScript archiveScript) throws ServiceException;

	long AFGetArchiveJobInfoCount(JArchiveJob parambean);

	boolean isArchiveDestinationInUse(ArchiveJobScript script) throws ServiceException;

	long isBucketExists(ArchiveCloudDestInfo cloudDest);

	long isRPSComFolderInSMB(String dsName);

	/**
	 * Besides the boolean result, the method takes an IHttpDownloadCallback and a
	 * HttpDownloadResult object from the caller. The https flag selects the scheme used with
	 * server, port and serverPath.
	 */
	boolean httpDownload(String server, int port, boolean https, String serverPath,
			String saveAs, IHttpDownloadCallback callback, HttpDownloadResult result);
}
