/*
 * Adapts the RPS server's native operations to the RPSNativeFacade interface by forwarding calls
 * to static RPSWSJNI methods, adding logging and turning native status codes and exceptions into
 * return values. Many methods are direct pass-throughs. The rest convert between web-service
 * models and JNI models, such as ConnectionInfo or data store settings into JNetConnInfo and
 * JDataSizesFromStorage into DataSizesFromStorage, or create a list or JRWLong holder that the
 * native call fills. Methods that read a remote destination take a per-path lock from
 * RemoteFolderConnCache, connect, make the native call, disconnect, and release the lock in
 * finally. Failure handling differs by method: some return -1, false, 0 or an empty string, some
 * throw ServiceException, and some only log.
 */
package com.ca.arcflash.rps.jni;

import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.jni.model.JArchiveCatalogDetail;
import com.ca.arcflash.rps.jni.model.JDataStoreVolumeSize;
import com.ca.arcflash.rps.jni.model.JDeleteNodesJobScript;
import com.ca.arcflash.rps.jni.model.JMergeJobScript;
import com.ca.arcflash.rps.jni.model.JNodeInfoWithIntegral;
import com.ca.arcflash.rps.jni.model.JRPSCatalogJobContext;
import com.ca.arcflash.rps.jni.model.JRPSJobInfo;
import com.ca.arcflash.rps.jni.model.JReplicationJobScript;
import com.ca.arcflash.rps.webservice.data.ControlJobFilter;
import com.ca.arcflash.rps.webservice.data.catalog.RpsCatalogJobQueryItem;
import com.ca.arcflash.rps.webservice.data.ds.DataSizesFromStorage;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreUtil;
import com.ca.arcflash.rps.webservice.replication.RevRepExpiredSession;
import com.ca.arcflash.rps.webservice.replication.RevRepExpiredSessionByNode;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.service.BaseNativeFacadeImpl;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.internal.RemoteFolderConnCache;
import com.ca.arcflash.service.jni.CommonJNIProxy;
import com.ca.arcflash.service.jni.ICommonWSJNIDelegate;
import com.ca.arcflash.service.jni.WSJNIException;
import com.ca.arcflash.service.jni.model.HttpDownloadResult;
import com.ca.arcflash.service.jni.model.IHttpDownloadCallback;
import com.ca.arcflash.service.jni.model.JActLogDetails;
import com.ca.arcflash.service.jni.model.JAgentOSInfo;
import com.ca.arcflash.service.jni.model.JDataSizesFromStorage;
import com.ca.arcflash.service.jni.model.JJobContext;
import com.ca.arcflash.service.jni.model.JMergeActiveJob;
import com.ca.arcflash.service.jni.model.JMergeData;
import com.ca.arcflash.service.jni.model.JNetConnInfo;
import com.ca.arcflash.service.jni.model.JRWLong;
import com.ca.arcflash.service.jni.model.MergeJobScript;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.ConnectionInfo;
import com.ca.arcflash.webservice.data.DailyScheduleDetailItem;
import com.ca.arcflash.webservice.data.NetworkPath;
import com.ca.arcflash.webservice.data.archive.ArchiveCloudDestInfo;
import com.ca.arcflash.webservice.data.archive.ArchiveDestinationConfig;
import com.ca.arcflash.webservice.data.archive.ArchiveJobScript;
import com.ca.arcflash.webservice.data.archive.JArchiveJob;
import com.ca.arcflash.webservice.data.merge.MergeJobMonitor;
import com.ca.arcflash.webservice.data.restore.BackupD2D;
import com.ca.arcflash.webservice.data.restore.BackupDataStoreD2D;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;

/**
 * Extends BaseNativeFacadeImpl, whose createConnection and disconnectRemotePath overloads are what
 * the lock-protected methods below call to open and close remote share connections, and whose
 * delegate fields the constructor fills.
 */
public class RPSNativeFacadeImpl extends BaseNativeFacadeImpl implements
		RPSNativeFacade {
	private static Logger logger = Logger.getLogger(RPSNativeFacadeImpl.class);

	public RPSNativeFacadeImpl() {
		// The superclass is built first, and only then are its two delegate fields replaced with
		// RPS-specific ones.
		super();
		// commonDelegate is a dynamic proxy that CommonJNIProxy creates for the
		// ICommonWSJNIDelegate interface with the RPS JNI type selected. The plain delegate field
		// gets a directly constructed RPSWSJNIDelegate.
		this.commonDelegate = (ICommonWSJNIDelegate) CommonJNIProxy
				.newInstance(CommonJNIProxy.JNIType.RPSWSJNI,
						ICommonWSJNIDelegate.class);
		this.delegate = new RPSWSJNIDelegate();
	}

	@Override
	public long SaveLogFromRPS(String buffer, String szVMUUID)
			throws ServiceException {

		// Only WSJNIException is converted, logged by message and rethrown as ServiceException
		// with the common service error code; other runtime exceptions from the native layer reach
		// the caller unchanged.
		try {
			return RPSWSJNI.SaveLogFromRPS(buffer, szVMUUID);
		} catch (WSJNIException e) {
			logger.error(e.getMessage());
			throw new ServiceException(
					FlashServiceErrorCode.Common_ErrorOccursInService);
		}
	}

	/**
	 * Returns the handle that ControlRPSJobs and FreeControlRPSJobHandle take. On WSJNIException
	 * the result is -1, so a caller must test for -1 before using the value as a handle.
	 */
	@Override
	public long GetControlRPSJobHandle(long lRPSJobID, boolean bViewAll,
			ControlJobFilter sFilter) {
		try {
			return RPSWSJNI.GetControlRPSJobHandle(lRPSJobID, bViewAll, sFilter);
		} catch (WSJNIException e) {
			logger.error(e.getMessage());
			return -1;
		}
	}

	/**
	 * Runs the control action tied to a handle from GetControlRPSJobHandle. A WSJNIException is
	 * logged and becomes -1, so -1 cannot be told apart from a native -1 result.
	 */
	@Override
	public long ControlRPSJobs(long lControlHandle) {
		try {
			return RPSWSJNI.ControlRPSJobs(lControlHandle);
		} catch (WSJNIException e) {
			logger.error(e.getMessage());
			return -1;
		}
	}

	/**
	 * Releases a handle from GetControlRPSJobHandle. A native failure is only logged, so the
	 * caller gets no sign that the release failed.
	 */
	@Override
	public void FreeControlRPSJobHandle(long lControlHandle) {
		try {
			RPSWSJNI.FreeControlRPSJobHandle(lControlHandle);
		} catch (WSJNIException e) {
			logger.error(e.getMessage());
		}
	}

	@Override
	public String[] rpsLoadPassword() {
		// The array comes back exactly as the native side returns it, with no null check. The
		// debug line that follows logs a fixed text, so neither password value is written to the
		// log.
		String[] rpsPasswords = RPSWSJNI.RPSLoadPassword();
		logger.debug("RPS user password and data password loaded.");

		return rpsPasswords;
	}

	@Override
	public String rpsGenerateDataPassword() {
		// Returns the generated password as given. The log line does not include the value.
		String dataPassword = RPSWSJNI.RPSGenerateDataPassword();
		logger.debug("RPS data password generated");

		return dataPassword;
	}

	@Override
	public long rpsSavePassword(String userPassword, String dataPassword) {
		// Only the native return code is logged, never the password arguments.
		long ret = RPSWSJNI.RPSSavePassword(userPassword, dataPassword);
		logger.debug("RPS user password and data password saved. ret = " + ret);

		return ret;
	}

	@Override
	public void PeekRPSCatalogJobQueue(List<String> JobIDList, String D2DSrvGUID, long type){
		// Catches every Exception rather than only WSJNIException, logs it with its stack trace
		// and returns normally, so the caller cannot tell a failed peek from one that found
		// nothing.
		try {
			RPSWSJNI.PeekRPSCatalogJobQueue(JobIDList,D2DSrvGUID,type);
		}catch(Exception e){
			logger.error(e.getMessage(),e);
		}		
	}
	
	@Override
	public long merge(JMergeJobScript mergeJobScript) {
		return 0;
	}

	@Override
	public long replicate(JReplicationJobScript jobScript) {
		logger.debug("replicate(JReplicationJobScript) - start");
		// toString on the job script runs only when debug logging is on, so the cost of formatting
		// a large script is not paid otherwise. A null jobScript would still fail here in debug
		// mode before reaching native code.
		if (logger.isDebugEnabled()) {
			logger.debug(jobScript.toString());
		}

		// The native return code is passed back unchanged. This method adds no retry or
		// translation.
		long ret = RPSWSJNI.AFReplicate(jobScript);

		logger.debug("replicate(JReplicationJobScript) - end. ret = " + ret);

		return ret;
	}

	/*
	 * @see
	 * com.ca.arcflash.rps.jni.RPSNativeFacade#DataStoreAddInstance(com.ca.arcflash
	 * .rps.webservice.data.ds.DataStoreSettingInfo)
	 */
	@Override
	public long DataStoreAddInstance(DataStoreSettingInfo storeSettings) {
		// storeSettings must be non-null, because its name is read for the log before the native
		// call. The native return code is logged and returned unchanged.
		logger.info("begin add new data store: "
				+ storeSettings.getDatastore_name());

		long ret = RPSWSJNI.DataStoreAddInstance(storeSettings);

		logger.info("end add new data store: "
				+ storeSettings.getDatastore_name() + ". Ret = " + ret);

		return ret;
	}

	/*
	 * @see
	 * com.ca.arcflash.rps.jni.RPSNativeFacade#DataStoreAddInstanceOnExistingPath
	 * (com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo)
	 */
	@Override
	public DataStoreSettingInfo DataStoreAddInstanceOnExistingPath(
			DataStoreSettingInfo storeSettings) {
		// Returns the settings object produced by the native import, which may differ from the one
		// passed in. The end log line uses the input name.
		logger.info("begin import data store: "
				+ storeSettings.getDatastore_name());

		DataStoreSettingInfo dataStoreSettingInfo = RPSWSJNI
				.DataStoreAddInstanceOnExistingPath(storeSettings);

		logger.info("end import data store: "
				+ storeSettings.getDatastore_name());

		return dataStoreSettingInfo;
	}

	@Override
	public DataStoreSettingInfo DataStoreGetInfoFromDisk(String strPath,
			String strUser, String strPassword, String strDataStorePassword) {
		// Reads the stored settings of a data store from a path using both the share credentials
		// and the data store password. The result is returned as the native layer gives it,
		// including null.
		logger.info("begin get data store info from path: " + strPath);

		DataStoreSettingInfo dsinfo = RPSWSJNI.DataStoreGetInfoFromDisk(
				strPath, strUser, strPassword, strDataStorePassword);
		logger.info("end get data store info from path: " + strPath);
		return dsinfo;
	}

	/*
	 * @see
	 * com.ca.arcflash.rps.jni.RPSNativeFacade#DataStoreModifyInstance(com.ca.
	 * arcflash.rps.webservice.data.ds.DataStoreSettingInfo)
	 */
	@Override
	public long DataStoreModifyInstance(DataStoreSettingInfo storeSettings) {
		// Same pattern as DataStoreAddInstance: log the name, make the native call, log and return
		// the code unchanged.
		logger.info("begin modify data store: "
				+ storeSettings.getDatastore_name());

		long ret = RPSWSJNI.DataStoreModifyInstance(storeSettings);

		logger.info("end start data store: " + storeSettings.getDatastore_name()
				+ ". Ret = " + ret);

		return ret;
	}

	/*
	 * @see
	 * com.ca.arcflash.rps.jni.RPSNativeFacade#DataStoreRemoveInstance(java.
	 * lang.String, boolean)
	 */
	@Override
	public long DataStoreRemoveInstance(String storeName, boolean delDSData) {
		// delDSData is passed straight through and tells the native side whether to delete the
		// store's data along with the instance. It is logged on both sides of the call.
		logger.info("begin remove data store: " + storeName + ", delData: "
				+ delDSData);

		long ret = RPSWSJNI.DataStoreRemoveInstance(storeName, delDSData);

		logger.info("end remove data store: " + storeName + ", delData: "
				+ delDSData + ". Ret = " + ret);

		return ret;
	}

	/*
	 * @see com.ca.arcflash.rps.jni.RPSNativeFacade#DataStoreStartInstance(java
	 * .lang.String)
	 */
	@Override
	public long DataStoreStartInstance(String storeName) {
		// The store is identified by the name string, and the native code is logged and returned.
		logger.info("begin start data store: " + storeName);

		long ret = RPSWSJNI.DataStoreStartInstance(storeName);

		logger.info("end start data store: " + storeName + ". Ret = " + ret);

		return ret;
	}

	/*
	 * @see com.ca.arcflash.rps.jni.RPSNativeFacade#DataStoreStopInstance(java.
	 * lang.String)
	 */
	@Override
	public long DataStoreStopInstance(String storeName) {
		// Mirror of DataStoreStartInstance, calling the native stop instead.
		logger.info("begin stop data store: " + storeName);

		long ret = RPSWSJNI.DataStoreStopInstance(storeName);

		logger.info("end stop data store: " + storeName + ". Ret = " + ret);

		return ret;
	}

	@Override
	public DataStoreStatusListElem[] DataStoreGetStatusList() {
		// Plain pass-through. The array may be null or empty, as the native layer decides.
		return RPSWSJNI.DataStoreGetStatusList();
	}

	@Override
	public long DataStoreGetFreeMemory() {
		// Returns the native value unchanged. The two debug lines are the only added behaviour.
		logger.debug("RPSNativeFacadeImpl.DataStoreGetFreeMemory() - start");
		long ret = RPSWSJNI.DataStoreGetFreeMemory();
		logger.debug("RPSNativeFacadeImpl.DataStoreGetFreeMemory() - ene.ret = "
				+ ret);
		return ret;
	}

	/*
	 * @see
	 * com.ca.arcflash.rps.jni.RPSNativeFacade#DataStoreGetInstanceStatus(java
	 * .lang.String)
	 */
	@Override
	public DataStoreStatusListElem DataStoreGetInstanceStatus(String storeName) {
		return RPSWSJNI.DataStoreGetInstanceStatus(storeName);
	}

	/*
	 * @see
	 * com.ca.arcflash.rps.jni.RPSNativeFacade#DataStoreGetInstance(java.lang
	 * .String)
	 */
	@Override
	public DataStoreSettingInfo[] DataStoreGetInstance(String storeName) {
		// Get a specific data store from UUID.
		logger.debug("RPSNativeFacadeImpl.DataStoreGetInstance() - start");
		// Acts as a switch. A non-empty name asks for one store and wraps it in a one-element
		// array. A null or empty name asks for the full list. Callers that index [0] depend on the
		// one-element shape of the first branch.
		if (storeName != null && !storeName.isEmpty()) {
			logger.debug("RPSNativeFacadeImpl.DataStoreGetInstance() - start");
			// The array always has length 1 in this branch, but its single element is null when
			// the native lookup finds nothing. Callers therefore check dataStoreSettingInfos[0] as
			// well as the array.
			DataStoreSettingInfo[] dsSettingInfoAry = new DataStoreSettingInfo[1];
			dsSettingInfoAry[0] = RPSWSJNI.DataStoreGetInstance(storeName);
			logger.debug("RPSNativeFacadeImpl.DataStoreGetInstance() - end");
			return dsSettingInfoAry;
		} else {
			//Get all data store instances.
			logger.debug("RPSNativeFacadeImpl.DataStoreGetInstanceList() - start");
			// The list call may return null; the null check below only guards the count log, and
			// null is passed back to the caller.
			DataStoreSettingInfo[] dataStoreSettingInfo = RPSWSJNI
					.DataStoreGetInstanceList();
			logger.debug("RPSNativeFacadeImpl.DataStoreGetInstance() - end.");
			if (dataStoreSettingInfo != null){
				logger.debug("count="+dataStoreSettingInfo.length);
			}
			
			return dataStoreSettingInfo;
		}
	}

	/*
	 * @see com.ca.arcflash.rps.jni.RPSNativeFacade#DataStoreGetHashMachineConf()
	 */
	@Override
	public String DataStoreGetHashMachineConf() {
		// Returns the native string unchanged and logs it at debug level.
		logger.debug("RPSNativeFacadeImpl.DataStoreGetHashMachineConf() - start");
		String ret =  RPSWSJNI.DataStoreGetHashMachineConf();
		logger.debug("RPSNativeFacadeImpl.DataStoreGetHashMachineConf() - end.ret = " + ret);
		return ret;
	}

	/*
	 * 
	 * @see com.ca.arcflash.rps.jni.RPSNativeFacade#decrypt(java.lang.String)
	 */
	@Override
	public String decrypt(String source) {
		// Decrypts with the RPS native routine. The debug lines do not log the input or the
		// result.
		logger.debug("RPSNativeFacadeImpl.decrypt() - start");

		String ret = RPSWSJNI.RPSDecryptString(source);

		logger.debug("RPSNativeFacadeImpl.decrypt() - end");
		return ret;
	}

	/*
	 * 
	 * @see com.ca.arcflash.rps.jni.RPSNativeFacade#encrypt(java.lang.String)
	 */
	@Override
	public String encrypt(String source) {
		// Counterpart of decrypt; the native encryption output is returned as given.
		logger.debug("RPSNativeFacadeImpl.encrypt() - start");

		String ret = RPSWSJNI.RPSEncryptString(source);

		logger.debug("RPSNativeFacadeImpl.encrypt() - end");
		return ret;
	}

	public long getDestDriveType(String dest) throws ServiceException {
		return 0;
	}

	/*
	 * @see com.ca.arcflash.rps.jni.RPSNativeFacade#getRegRootPathByProduct()
	 */
	@Override
	public String getRegRootPathByProduct() {
		// Plain pass-through to native code.
		return RPSWSJNI.GetRegRootPathByProduct();
	}

	/*
	 * @see
	 * com.ca.arcflash.rps.jni.RPSNativeFacade#decryptWithEarlyVersion(java
	 * .lang.String)
	 */
	@Override
	public String decryptWithEarlyVersion(String str) {
		// Uses the native routine for strings encrypted by the earlier scheme, separate from
		// decrypt.
		logger.debug("RPSNativeFacadeImpl.DecryptWithEarlyVersion() - start");

		String ret = RPSWSJNI.RPSDecryptStringWithEarlyVersion(str);

		logger.debug("RPSNativeFacadeImpl.DecryptWithEarlyVersion() - end");
		return ret;
	}

	/*
	 * @see
	 * com.ca.arcflash.rps.jni.RPSNativeFacade#rpsCancelJob(long)
	 */
	@Override
	public long rpsCancelJob(long jJobQId) throws Throwable {
		// Declared to throw Throwable, so any native error reaches the caller unwrapped.
		return RPSWSJNI.RPSCancelJob(jJobQId);
	}

	/*
	 * @see
	 * com.ca.arcflash.rps.jni.RPSNativeFacade#encryptWithEarlyVersion(java.lang
	 * .String)
	 */
	@Override
	public String encryptWithEarlyVersion(String str) {

		// Counterpart of decryptWithEarlyVersion, calling the native early-scheme encryption
		// routine under its own spelling.
		return RPSWSJNI.RPSEcryptStringWithEarlyVersion(str);
	}

	@Override
    public boolean rpsCheckNewSessionsToReplicate(String sessionRootPath, String userName, String password){
		// Credentials go with the session root path so the native side can reach a remote folder;
		// the boolean result is returned as is.
		return RPSWSJNI.RPSCheckNewSessionsToReplicate(sessionRootPath,userName,password);
	}
	
	@Override
	public long rpsCreateClientJobSharedQueue() {
		// Creates the shared client job queue and returns its handle. That handle is what
		// rpsWaitForNewClientJobArrival waits on and what rpsDestroyClientJobSharedQueue releases.
		return RPSWSJNI.RPSCreateClientJobSharedQueue();
	}
	
	@Override
	public boolean rpsWaitForNewClientJobArrival(long handle,JRPSJobInfo jJobInfo){
		// jJobInfo is an output object the native call fills when it returns true; its contents
		// should be read only in that case.
		return RPSWSJNI.RPSWaitForNewClientJobArrival(handle,jJobInfo);
	}
	
	@Override
	public void rpsDestroyClientJobSharedQueue(long handle){
		// Releases the queue handle from rpsCreateClientJobSharedQueue. Nothing stops a caller
		// from using the handle afterwards, so each handle should be destroyed once.
		RPSWSJNI.RPSDestroyClientJobSharedQueue(handle);
	}
	
    /**
     * The native call appends paths to the list passed in. A non-zero code is logged, but the list
     * is still returned, possibly empty or partly filled, so callers cannot detect the failure
     * from the result.
     */
    public ArrayList<String> getAcvitityLogPaths4Sync(int logType,String link){
		 ArrayList <String> logPaths  = new ArrayList<String>();
		 long ret = RPSWSJNI.getActivityLogPaths4Sync(logType,link, logPaths);
		 if (ret != 0)
			 logger.error("Failed to get activity log paths, returns " + ret);

		 return logPaths;
	}
	
	@Override
	public long getRPSActiveJobs(List<JJobContext> jobList){
		// jobList is an output parameter the native call fills; the long return is the native
		// status.
		return RPSWSJNI.getActiveJobs(jobList);
	}
	
	@Override
	public long startMerge(MergeJobScript mjs) throws ServiceException {
		// Builds a unique XML path for the merge job script under the install folder and passes it
		// to native code, which starts the merge with that path.
		logger.debug("************Start Merge job******************");
		String binpath = RPSConfiguration.getRPSInstallPath();
		// Adds a trailing separator so the folder suffix appended next joins onto the install
		// path.
		if(!binpath.endsWith("\\")){
			binpath += "\\";
		}
		// Ensure this folder structure exists.
		binpath += "\\BIN\\RPSMerge";
		
		// File.mkdir creates only the last folder of the path, so every parent folder must already
		// exist. If creation fails, -1 is returned without calling native code.
		File tmp = new File(binpath);
		if(!tmp.exists()){
			if(!tmp.mkdir()){
				logger.error("Failed to create temp folder under bin, cannot start merge job");
				return -1;
			}
		}
		
		// The name joins the job id and the current millisecond time, so repeated merges of one
		// job get different files. For job 12 the name is MergeJS_12_ followed by the millisecond
		// count and .xml.
		String filepath = 
			tmp.getAbsolutePath()+"\\MergeJS_"+mjs.getDwJobID()+"_"+new Date().getTime()+".xml";
		
		long ret = RPSWSJNI.startMerge(mjs, filepath);
		logger.debug("Merge job started with return "+ret);
		return ret;
	}
	
	@Override
	public long stopMerge(long jobId) throws ServiceException {
		// The job id is passed to native code and the status code is returned unchanged.
		return RPSWSJNI.stopMerge(jobId);
	}
	
	@Override
	public MergeJobMonitor getMergeJobMonitor(MergeJobMonitor mJM,long handle){
		// Fills mJM in place from the monitor handle. The same object is returned even when the
		// native call fails, so after a logged failure it holds whatever it held before the call.
		long ret = RPSWSJNI.getMergeJobMonitor(handle, mJM);
		if(ret != 0){
			logger.error("Failed to get merge job monitor, with return " + ret);
		}
		return mJM;
	}
	
	@Override
	public long createMergeJobMonitor(long jobId){
		// Returns a monitor handle for the job. getMergeJobMonitor reads through this handle, and
		// releaseMergeJobMonitor must be called to free it.
		return RPSWSJNI.createMergeJobMonitor(jobId);
	}
	
	@Override
	public long releaseMergeJobMonitor(long handle){
		// Frees a handle from createMergeJobMonitor and returns the native status code.
		return RPSWSJNI.releaseMergeJobMonitor(handle);
	}
	
	@Override
	public boolean isMergeJobAvailable(int retentionCount,
			String destination,String vmInstanceUUID,String userName,String password,String dataStoreUUID){
		// The lock is kept in a local so the finally block can release it whatever happens after
		// it was taken.
		Lock lock = null;
		try{
			logger.info("Check merge job available start");
			// get the lock from the cache
			lock = RemoteFolderConnCache.getInstance()
					.getLockByPath(destination);
			if (lock != null)
				lock.lock();

			// The share connection is opened before the native check, which reads sessions at the
			// destination.
			createConnection(userName, password, destination);

			// A native result of 0 means a merge is available; any other value means no merge is
			// needed or the check failed, and both give false.
			long ret = RPSWSJNI.isMergeJobAvailable(retentionCount,
					destination,vmInstanceUUID,userName,password,dataStoreUUID);
			// The connection is closed with an empty domain, matching the connection opened above.
			disconnectRemotePath(destination, "", userName, password, false);
			logger.info("Check merge job available end, ret is "+ret);
			
			if(ret != 0){
				logger.info("No need to start merge job, return "+ret);
				return false;
			}
			return true;
		}catch(Throwable t){
			logger.error("Failed to check the merge job",t);
			return false;
		}finally{
			// Runs on every path, including early returns and exceptions, so the lock is never
			// left held.
			if (lock != null)
				lock.unlock();
		}
		
	}
	
	/**
	 * Same lock, connect, native check, disconnect sequence as isMergeJobAvailable. Retention here
	 * is expressed as last-session, daily, weekly and monthly counts.
	 */
	@Override
	public boolean isMergeJobAvailableEx(String location, int keepLastSession, int Daily, int Weekly, int Monthly,String clientUUID, 
			String dataStoreUUID, String userName,String password){
		Lock lock = null;
		try{
			logger.info("Check merge job available start");
			// get the lock from the cache
			lock = RemoteFolderConnCache.getInstance()
					.getLockByPath(location);
			if (lock != null)
				lock.lock();

			createConnection(userName, password, location);

			// As in the other overload, a return of 0 means a merge is available and gives true.
			long ret = RPSWSJNI.RPSIIsMergeJobAvailableEx(location, keepLastSession, Daily, Weekly, Monthly, clientUUID, dataStoreUUID, userName, password);
			disconnectRemotePath(location, "", userName, password, false);
			
			logger.info("Check merge job available end, ret is "+ret);
			
			if(ret != 0){
				logger.info("No need to start merge job, return "+ret);
				return false;
			}
			return true;
		}catch(Throwable t){
			logger.error("Failed to check the merge job",t);
			return false;
		}finally{
			if (lock != null)
				lock.unlock();
		}
		
	}
		
	/**
	 * Takes destination, user and password from mergeInfo, so the lock and connection use the
	 * backup destination recorded in the merge data.
	 */
	@Override
	public boolean isMergeJobAvailableEx(JMergeData mergeInfo){
		Lock lock = null;
		try{
			logger.info("Check merge job available start");
			String userName = mergeInfo.getBackupUser();
			String password = mergeInfo.getBackupPassword();
			String destination = mergeInfo.getBackupDest();			
			// get the lock from the cache
			lock = RemoteFolderConnCache.getInstance()
					.getLockByPath(destination);
			if (lock != null)
				lock.lock();

			createConnection(userName, password, destination);

			// The whole JMergeData object goes to native code. As above, only 0 gives true.
			long ret = RPSWSJNI.isMergeJobAvailableExt(mergeInfo);
			disconnectRemotePath(destination, "", userName, password, false);
			
			logger.info("Check merge job available end, ret is "+ret);
			
			if(ret != 0){
				logger.info("No need to start merge job, return "+ret);
				return false;
			}
			return true;
		}catch(Throwable t){
			logger.error("Failed to check the merge job",t);
			return false;
		}finally{
			if (lock != null)
				lock.unlock();
		}
		
	}
	
	@Override
	public List<JMergeActiveJob> getActiveMergeJobInfo(){
		// The native call fills the list passed in. A non-zero result is logged and the list is
		// still returned, so callers see an empty list both when no merge runs and when retrieval
		// fails.
		List<JMergeActiveJob> activeMergeJobs = new ArrayList<JMergeActiveJob>();

		long result = RPSWSJNI.AFIRetrieveMergeJM(activeMergeJobs);
		if (result != 0) {
			logger.error("AFIRetrieveMergeJM return error! " + result);
		}

		return activeMergeJobs;		
	}
	
	@Override
	public boolean rpsSendClientJobRunCmdOnJobArrival(JRPSJobInfo jJobInfo) {
		// Pass-through. jJobInfo identifies the client job the native side sends the run command
		// to.
		return RPSWSJNI.RPSSendClientJobRunCmdOnJobArrival(jJobInfo);
	}

	@Override
	public boolean rpsSendClientJobStopCmdOnJobArrival(JRPSJobInfo jJobInfo, int eStopReason) {
		// eStopReason is passed as an int code; the shown code does not check it.
		return RPSWSJNI.RPSSendClientJobStopCmdOnJobArrival(jJobInfo, eStopReason);
	}

	@Override
	public long updateRPSJobHistory(JJobHistory jobHistory) {
		logger.debug("Update rps job history for job " + jobHistory.getJobId());

		// Takes the current wall-clock time in milliseconds once and writes it into the history as
		// a decimal string before the native update.
		Long startTime = System.currentTimeMillis();
		jobHistory.setJobUTCStartTime(startTime.toString());

		// A non-zero native result is only logged. The method still returns the start time it
		// stamped, so the native status never reaches the caller.
		int ret = RPSWSJNI.updateRPSJobHistory(jobHistory);
		if (ret != 0) {
			logger.error("Failed to update RPS job history for "  + jobHistory.getJobId());
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Update RPS job history for " + jobHistory.getJobId() + " end.");
		}

		return startTime;
	}

	@Override
	public boolean markRPSJobEnd(long jobID, long jobStatus) {
		// Converts the native int status to a boolean: 0 becomes true and any other value becomes
		// false, with the code written to the log.
		int result = RPSWSJNI.markRPSJobEnd(jobID, jobStatus);
		if (result != 0) {
			logger.error("Mark rps job as end successful for job: " + jobID
					+ " jobStatus: " + jobStatus + " Result : " + result);
			return false;
		} else {
			logger.info("Mark rps job as end successful for jobID: " + jobID
					+ " jobStatus: " + jobStatus);
			return true;
		}
		
	}
	
	/**
	 * Fill the data store information to backupDataStoreD2D.
	 * @param backupDataStoreD2D
	 * @throws ServiceException
	 */
	private void fillDataStoreInfo2BackupDataStoreD2D( String dataStoreId, BackupDataStoreD2D[] backupDataStoreD2D ) throws ServiceException
	{
		// Looks up the data store once and, if its settings and common settings exist, overwrites
		// the store name, UUID, destination, credentials and encryption flag on every node in the
		// array.
		logger.info("RPSNativeFacadeImpl.fillDataStoreInfo2BackupDataStoreD2D() - start");
		// Get current display name of data store.
		DataStoreSettingInfo[] dataStoreSettingInfos = DataStoreGetInstance(dataStoreId);
		// All three checks must pass before any node is changed. Otherwise the nodes keep the
		// values the native list gave them and only an error is logged.
		if(dataStoreSettingInfos != null && dataStoreSettingInfos[0] != null && dataStoreSettingInfos[0].getDSCommSetting() != null){			
			// RPSDataStoreUtil post-processes the settings before their fields are copied, so the
			// values written to the nodes are the processed ones.
			RPSDataStoreUtil.processOutputDataStoreSettings(dataStoreSettingInfos[0]);
			
			for (int i = 0; i < backupDataStoreD2D.length; i++) {
				backupDataStoreD2D[i].setDatastoreName(dataStoreSettingInfos[0].getDisplayName());
				backupDataStoreD2D[i].setDatastoreUUID(dataStoreSettingInfos[0].getDatastore_name());
				// The new full destination keeps the node's own host folder and moves it under the
				// store's shared name. The host folder is taken from the node's current full
				// destination, so this line must run before setDestination changes the node.
				backupDataStoreD2D[i].setFullBackupDestination(dataStoreSettingInfos[0].getDSCommSetting().getStoreSharedName()+ "\\" +
						RPSCommonUtil.getHostFolderFromDestinationPath(backupDataStoreD2D[i].getFullBackupDestination()));
				backupDataStoreD2D[i].setDestination( dataStoreSettingInfos[0].getDSCommSetting().getStoreSharedName() );
				backupDataStoreD2D[i].setDesUsername( dataStoreSettingInfos[0].getDSCommSetting().getUser());
				backupDataStoreD2D[i].setDesPassword( dataStoreSettingInfos[0].getDSCommSetting().getPassword());
				backupDataStoreD2D[i].setEnableEncryption( dataStoreSettingInfos[0].getEnableEncryption());
			}
		}
		else{
			logger.error("RPSNativeFacadeImpl.fillDataStoreInfo2BackupDataStoreD2D() - dataStoreSettingInfos is null");
		}
		logger.info("RPSNativeFacadeImpl.fillDataStoreInfo2BackupDataStoreD2D() - end");
	}
	
	@Override
	public BackupDataStoreD2D[] DataStoreGetNodeList(String dataStoreId)
			throws ServiceException {		
		logger.debug("begin get node list for data store: " + dataStoreId);
		String dsId = dataStoreId;
		// The native lookup gets a lower-cased id, while the unchanged id is passed to
		// fillDataStoreInfo2BackupDataStoreD2D. A null or empty id is passed through as is.
		if (!StringUtil.isEmptyOrNull(dataStoreId)) {
			dsId = dataStoreId.toLowerCase();
		}

		BackupDataStoreD2D[] backupDataStoreD2D = RPSWSJNI.DataStoreGetNodeList(dsId);
		
		// The store details are filled in only when at least one node came back; a null result is
		// returned to the caller as null.
		if(backupDataStoreD2D != null && backupDataStoreD2D.length > 0 ){
			logger.info("Node count: " + backupDataStoreD2D.length + " in data store: " + dataStoreId);
			fillDataStoreInfo2BackupDataStoreD2D(dataStoreId, backupDataStoreD2D);
		}
		logger.debug("end get node list for data store: " + dataStoreId);
		return backupDataStoreD2D;
	}

	@Override
	public RevRepExpiredSession[] GetRevRepExpiredSessions(String datastoreID) {
		logger.debug("Start getting expired revRep session for dsID:"
				+ datastoreID);
		// Resolves the store by id to read its store path and credentials. If the store or its
		// common settings are missing, the method returns null without calling native code.
		DataStoreSettingInfo[] dataStoreSettingInfos = DataStoreGetInstance(datastoreID);
		RevRepExpiredSession[] expSessList = null;
		if(dataStoreSettingInfos != null && dataStoreSettingInfos[0] != null && dataStoreSettingInfos[0].getDSCommSetting() != null){			
			// The connection info uses the store path with an empty domain and the store's user
			// and password.
			JNetConnInfo jNetConnInfo = new JNetConnInfo();
			jNetConnInfo.setSzDir(dataStoreSettingInfos[0].getDSCommSetting().getStorePath());
			jNetConnInfo.setSzDomain("");
			jNetConnInfo.setSzUsr(dataStoreSettingInfos[0].getDSCommSetting().getUser());
			jNetConnInfo.setSzPwd(dataStoreSettingInfos[0].getDSCommSetting().getPassword());
			expSessList = RPSWSJNI.GetRevRepExpiredSessions(jNetConnInfo);
		}
		logger.debug("End getting expired revRep session for dsID:"
				+ datastoreID);
		return expSessList;
	}

	@Override
	public RevRepExpiredSessionByNode[] GetRevRepExpiredSessionsByNode(
			String datastoreID) {
		logger.debug("Start getting expired revRep session by node for dsID:"
				+ datastoreID);
		// Same lookup and connection setup as GetRevRepExpiredSessions, but the native call groups
		// expired sessions by node.
		DataStoreSettingInfo[] dataStoreSettingInfos = DataStoreGetInstance(datastoreID);
		RevRepExpiredSessionByNode[] expSessList = null;
		if(dataStoreSettingInfos != null && dataStoreSettingInfos[0] != null && dataStoreSettingInfos[0].getDSCommSetting() != null){			
			JNetConnInfo jNetConnInfo = new JNetConnInfo();
			jNetConnInfo.setSzDir(dataStoreSettingInfos[0].getDSCommSetting().getStorePath());
			jNetConnInfo.setSzDomain("");
			jNetConnInfo.setSzUsr(dataStoreSettingInfos[0].getDSCommSetting().getUser());
			jNetConnInfo.setSzPwd(dataStoreSettingInfos[0].getDSCommSetting().getPassword());
			expSessList =  RPSWSJNI.GetRevRepExpiredSessionsByNode(jNetConnInfo);
		}
		logger.debug("End getting expired revRep session by node for dsID:"
				+ datastoreID);
		return expSessList;
	}

	@Override
	public RevRepExpiredSessionByNode GetRevRepAllSessionsByNode(
			String datastoreID, String nodeName, String nodeGUID) {
		logger.debug("Start getting all revRep session for dsID:" + datastoreID
				+ ", node:" + nodeName);
		
		// Looks up the store first. The store's display name is needed later to label the result.
		DataStoreSettingInfo[] dataStoreSettingInfos = DataStoreGetInstance(datastoreID);
		
		RevRepExpiredSessionByNode revRepSessList = null;
		if(dataStoreSettingInfos != null && dataStoreSettingInfos[0] != null &&dataStoreSettingInfos[0].getDSCommSetting() != null){			
			JNetConnInfo jNetConnInfo = new JNetConnInfo();
			jNetConnInfo.setSzDir(dataStoreSettingInfos[0].getDSCommSetting().getStorePath());
			jNetConnInfo.setSzDomain("");
			jNetConnInfo.setSzUsr(dataStoreSettingInfos[0].getDSCommSetting().getUser());
			jNetConnInfo.setSzPwd(dataStoreSettingInfos[0].getDSCommSetting().getPassword());
			revRepSessList = RPSWSJNI.GetRevRepAllSessionsByNode(jNetConnInfo,
					nodeName, nodeGUID);
			// A non-null result is labelled with the requested store id and the store's display
			// name before it is returned.
			if (revRepSessList != null) {
				revRepSessList.setDSGUID(datastoreID);
				revRepSessList.setDSName(dataStoreSettingInfos[0].getDisplayName());
			}
		}
		logger.debug("End getting all revRep session for dsID:" + datastoreID
				+ ", node:" + nodeName);
		return revRepSessList;
	}

	@Override
	public long launchCatalogJob(long jobQId, long type,
			String vmInstanceUUID, String backupDest, String userName,
			String password, String serverIdentity) {

		// Wraps the destination credentials with an empty domain and puts them, the queue id and
		// queue type into the catalog job context.
		JNetConnInfo conn = createNetConnInfo(userName, password, backupDest);

		JRPSCatalogJobContext jJobContext = new JRPSCatalogJobContext(jobQId,
				type, conn);
		jJobContext.setVmIndentification(vmInstanceUUID);
		jJobContext.setRpsServerIdentification(serverIdentity);

		// A non-zero result is logged with the job queue id and returned unchanged.
		long ret = RPSWSJNI.launchCatalogEx(jJobContext);
		if (ret != 0)
			logger.error("Failed to lauchCatalogJob, jobId is : " + jobQId
					+ " ret : " + ret);

		return ret;
	}
	
	@Override
	public long RPSSaveJS4FSOndemand(String backupDest,String username,String pass,String domain
			,long sessionNum,String vmInstanceID,long subSession,String sessPwd){
	
		// Pure pass-through. All connection and session arguments go unchanged to native code.
		return RPSWSJNI.RPSSaveJS4FSOndemand(backupDest, username, pass, domain, sessionNum, vmInstanceID, subSession,sessPwd);
	} 

	@Override
	public long moveCatalogJobScript(long jJobQType, String jBKDest,
			long jSessNum, String jJobQID, String userName, String password,String catalogNodeID) {
		// connect to share if the credential is valid
		JNetConnInfo connInfo = null;
		// Starts at -1. If userName is empty, no connection is made and the value is replaced by
		// the move result.
		long ret = -1;
		try {
			// A connection is opened only when a user name is given; otherwise the destination
			// must already be reachable under the current identity.
			if (!StringUtil.isEmptyOrNull(userName)) {
				connInfo = createNetConnInfo(userName, password, jBKDest);
				// The connection result is stored in ret but is overwritten by the move call on
				// the next step, so a failed connect shows up only through the move result.
				ret = RPSWSJNI.AFCreateConnection(connInfo);
			}

			ret = RPSWSJNI.moveCatalogJobScript(jJobQType, jBKDest, jSessNum,
					jJobQID,catalogNodeID);
			if (ret != 0)
				logger.error("Failed to move catalog job script, jobQueueId is "
						+ jJobQID);
		} finally {
			// Cuts only a connection this method opened. The connInfo null check keeps the
			// no-credential path from cutting a connection it never made.
			if (connInfo != null)
				RPSWSJNI.AFCutConnection(connInfo, false);
		}

		return ret;
	}

	/**
	 * Builds connection info for the destination with an empty domain, so the user name must carry
	 * any domain part the share needs.
	 */
	private JNetConnInfo createNetConnInfo(String userName, String password,
			String backupDest) {
		JNetConnInfo connInfo = new JNetConnInfo();
		connInfo.setSzDir(backupDest);
		connInfo.setSzDomain("");
		connInfo.setSzUsr(userName);
		connInfo.setSzPwd(password);

		return connInfo;
	}

	@Override
	public long isCatalogAvailable(long jQueueType, String jJobQIdentity,String rpsSvrIdentity) {
		// Returns the native status unchanged. The queue type and the two identities are passed
		// through.
		return RPSWSJNI.isCatalogAvailable(jQueueType, jJobQIdentity,rpsSvrIdentity);
	}
	
	@Override
	public long rpsRepNetworkThrottling(long operation, String uuid, List<DailyScheduleDetailItem> setting){

			// operation and uuid select what the native throttling call does with the daily
			// schedule list; the code is returned as is.
			return RPSWSJNI.rpsRepNetworkThrottling(operation, uuid, setting);
	}

	@Override
	public List<NetworkPath> getNetworkPathForMappedDrive(String userName) throws ServiceException {
		// Starts from an empty list that the native call fills.
		try{
			logger.debug("getetNetworkPathForMappedDrive(String) - start");
			logger.debug("userName:"+userName);
			ArrayList<NetworkPath> pathList=new ArrayList<NetworkPath>();
			// An empty or null user name skips native code and returns an empty list. The native
			// return code is logged but not checked, so a failed lookup also returns an empty or
			// partly filled list.
			if(!StringUtil.isEmptyOrNull(userName)){
				long ret=RPSWSJNI.RPSGetNetworkPathForMappedDrive(userName,pathList);
				logger.debug("Native Facade return value:"+ret);
			}
			logger.debug("getetNetworkPathForMappedDrive(String) - end");
			return pathList;
		}
		catch(Exception e){
			logger.error(e.getMessage(),e);
			throw new ServiceException(FlashServiceErrorCode.Common_ErrorOccursInService);
		}

	}

	@Override
	public long DataStoreGetDedupeRequiredMinMemSize(String dataStoreId) {
		logger.info("RPSNativeFacadeImpl.DataStoreGetDedupeRequiredMinMemSize() - start");
		// Returns the native minimum memory size unchanged and logs it at info level.
		long minMemsize = RPSWSJNI.DataStoreGetDedupeRequiredMinMemSize(dataStoreId);
		logger.info("RPSNativeFacadeImpl.DataStoreGetDedupeRequiredMinMemSize() - end ret="+ minMemsize);
		return minMemsize;
	}

	@Override
	public int GetCatalogStatusForSession(RpsCatalogJobQueryItem catalogItem, String jobQIdentity)
	{
		logger.info("RPSNativeFacadeImpl.GetCatalogStatusForSession() - start");
		// The catalog status comes back as a native int code, logged and returned unchanged.
		int ret = RPSWSJNI.getCatalogStatusEx(catalogItem, jobQIdentity);
		logger.info("RPSNativeFacadeImpl.GetCatalogStatusForSession() - end ret="+ ret);
		return ret;
	}

	@Override
	public String DataStoreGetNewDSSharedName(String dataStoreDispName) {
		logger.debug("start get share name for data store: " + dataStoreDispName);
		
		// Asks native code for a share name derived from the display name; the chosen name is
		// logged at info level.
		String dsShareName = RPSWSJNI.DataStoreGetNewDSSharedName(dataStoreDispName);

		logger.info("end get share name["+ dsShareName + "] for data store: " + dataStoreDispName);

		return dsShareName;
	}

	@Override
	public int DataStoreRefreshShares() {
		logger.info("start to refresh all data store share information. ");
		// Returns the native int code. The completion log is written whatever the result.
		int lRet = RPSWSJNI.DataStoreRefreshShares();
		logger.info("complete refreshing all data store share information. ");
		return lRet;
	}
	


	@Override
	public int DataStoreRefreshGDDHost() {
		logger.info("start to refresh all dedup data store host information. ");
		// Same pattern as DataStoreRefreshShares for the dedup host information.
		int lRet = RPSWSJNI.DataStoreRefreshGDDHost();
		logger.info("complete refreshing all dedup data store host information. ");
		return lRet;
	}

	
	@Override
	public void DataStoreUpdateDSPathStatus(String jDatastoreGUID) {
		logger.info("RPSNativeFacadeImpl.DataStoreUpdateDSPathStatus() - start:" + jDatastoreGUID);
		
		// Has no return value and catches nothing, so any native status is lost and only
		// exceptions reach the caller.
		RPSWSJNI.DataStoreUpdateDSPathStatus(jDatastoreGUID);
		logger.info("RPSNativeFacadeImpl.DataStoreUpdateDSPathStatus() - end");
		
	}
	
	@Override
	public int removeCatalogJS(long lJobQType, String strDataStoreGUID, String strJobQIdentity)
	{
		logger.info("RPSNativeFacadeImpl.AFIRemoveCatalogJS() - start");
		// The int result is logged and returned unchanged.
		int iRet = RPSWSJNI.AFIRemoveCatalogJS(lJobQType, strDataStoreGUID, strJobQIdentity);
		logger.info("RPSNativeFacadeImpl.AFIRemoveCatalogJS() - end ret=" + iRet);
		return iRet;
	}
	
	@Override
	public int RPSLogActivityDetail2(JActLogDetails actLogDetail, long resourceName, String[] cParameter, MessageIDEnum messageIDEnum) {
		// The enum is reduced to its numeric value with getValue before crossing into native code.
		return RPSWSJNI.RPSLogActivityDetail2WithMessageID(actLogDetail, resourceName, cParameter, messageIDEnum.getValue());	
	}

	@Override
	public boolean DataStoreVerifyPathValidFreeSpace(String szShareName,
			String szUser, String szPwd, long minFreeSpaceRequiredInGB) {
		// The free-space threshold is passed in gigabytes, as its parameter name states.
		return RPSWSJNI.DataStoreVerifyPathValidFreeSpace(szShareName,
			szUser, szPwd, minFreeSpaceRequiredInGB);
	}

	@Override
	public boolean validateSessPasswordByHash(String sessionPwd, String destPwd) {
		// Pure pass-through to the native password hash check.
		return RPSWSJNI.RPSValidateSessPasswordByHash(sessionPwd,destPwd);
	}

	@Override
	public List<String> RPSEnumBackupDestinations(ConnectionInfo connInfo) {
		// Copies the four ConnectionInfo fields, domain included, into the JNI connection model.
		JNetConnInfo jNetConnInfo = new JNetConnInfo();
		jNetConnInfo.setSzDir(connInfo.getDestination());
		jNetConnInfo.setSzDomain(connInfo.getDomain());
		jNetConnInfo.setSzUsr(connInfo.getUserName());
		jNetConnInfo.setSzPwd(connInfo.getPassword());
		
		List<String> result = new ArrayList<String>();
		
		// The native call appends destinations to result. Its return code is not read, so callers
		// receive whatever was added, possibly nothing.
		RPSWSJNI.RPSEnumBackupDestinations(jNetConnInfo, result);
		return result;
	}

	@Override
	public long PurgeDataStore(JDeleteNodesJobScript jobScript) {
		// Pass-through. The job script names what the native purge removes.
		return RPSWSJNI.PurgeDataStore(jobScript);
	}

	@Override
	public long GetNodesIntegrityInDataStore(
			List<JNodeInfoWithIntegral> nodeList,String userName,String password,String destination) {
		Lock lock = null;
		try{
			// get the lock from the cache
			lock = RemoteFolderConnCache.getInstance().getLockByPath(destination);
			if (lock != null)
				lock.lock();			
			
			// The password arrives encrypted and is decrypted before connecting. The decrypted
			// value replaces the parameter and is also used for the disconnect.
			password = RPSWSJNI.RPSDecryptString(password);
			createConnection(userName, password, destination);

			// nodeList is filled by native code. Any Throwable along the way gives -1.
			long ret = RPSWSJNI.GetNodesIntegrityInDataStore(nodeList);
			disconnectRemotePath(destination, "", userName, password, false);
			return ret;
		}catch(Throwable t){
			logger.error("Failed to get nodes' integral",t);
			return -1;
		}finally{
			if (lock != null)
				lock.unlock();
		}	
	}

	@Override
	public boolean isASBUJobExisted(ConnectionInfo jConn) {
		Lock lock = null;
		boolean bResult = false;
		try{
			// get the lock from the cache
			lock = RemoteFolderConnCache.getInstance().getLockByPath(jConn.getDestination());
			if (lock != null)
				lock.lock();			
			
			// The stored password is decrypted for the four-argument createConnection, which also
			// passes the domain.
			String pwd = RPSWSJNI.RPSDecryptString(jConn.getPassword());
			createConnection(jConn.getDomain(), jConn.getUserName(), pwd, jConn.getDestination());

			// bResult is set only if the native call returns. On any Throwable the method returns
			// the initial false.
			bResult = RPSWSJNI.RPSIsASBUJobExisted(jConn.getDestination());
			
			disconnectRemotePath(jConn.getDestination(), jConn.getDomain(), jConn.getUserName(), jConn.getPassword(), false);
		}catch(Throwable t){
			logger.error("Failed to detect RPSIsASBUJobExisted",t);
			return bResult;
		}finally{
			if (lock != null)
				lock.unlock();
		}
		
		return bResult;
	}
	
	@Override
	public boolean isPathUnderDatastore(ConnectionInfo jConn) {

		// Starts at false, which is what the catch block returns when any step throws.
		boolean bResult = false;
		Lock lock = null;
		try{
			// get the lock from the cache
			lock = RemoteFolderConnCache.getInstance().getLockByPath(jConn.getDestination());
			if (lock != null)
				lock.lock();		
			
			// Same decrypt and connect sequence as isASBUJobExisted, followed by the native data
			// store path test.
			String pwd = RPSWSJNI.RPSDecryptString(jConn.getPassword());
			createConnection(jConn.getDomain(), jConn.getUserName(), pwd, jConn.getDestination());

			bResult = RPSWSJNI.RPSAFIsPathUnderDatastore(jConn.getDestination());
			
			disconnectRemotePath(jConn.getDestination(), jConn.getDomain(), jConn.getUserName(), jConn.getPassword(), false);
		}catch(Throwable t){
			logger.error("Failed to detect path under data store",t);
			return bResult;
		}finally{
			if (lock != null)
				lock.unlock();
		}	
		
		return bResult;
	}

	@Override
	public boolean generateBackupInfoDB(String strBkDest, String usrName,
			String usrPwd) {
		
		// Pure pass-through; the native side builds the database from the given destination and
		// credentials.
		return RPSWSJNI.generateBackupInfoDB(strBkDest, usrName, usrPwd);
	}
	
	/**
	 * Copies the seven size and identity fields one to one from the JNI model into the web-service
	 * model.
	 */
	private static DataSizesFromStorage convertJDataSizesFromStorage(
			JDataSizesFromStorage jsizes) {
		DataSizesFromStorage sizes = new DataSizesFromStorage();
		sizes.setNodeUUID(jsizes.getNodeUUID());
		sizes.setNodeName(jsizes.getNodeName());
		sizes.setVmName(jsizes.getVmName());
		sizes.setDestination(jsizes.getDestination());
		sizes.setDataStorageSize(jsizes.getDataStorageSize());
		sizes.setRawDataSize(jsizes.getRawDataSize());
		sizes.setRestorableDataSize(jsizes.getRestorableDataSize());
		
		return sizes;
	}

	@Override
	public ArrayList<DataSizesFromStorage> getDataSizesFromStorage(String path,
			boolean isShareFolder, String usrName, String usrPwd) throws ServiceException {
		// Two modes. With isShareFolder set, path is a share read directly. Otherwise path is a
		// data store id, and sizes are read from that store's path and matched to its registered
		// clients.
		ArrayList<DataSizesFromStorage> sizesList = new ArrayList<DataSizesFromStorage>();
		
		if(isShareFolder){
			ArrayList<JDataSizesFromStorage> jSizesList = new ArrayList<JDataSizesFromStorage>();
			long result = RPSWSJNI.getDataSizesFromStorage(jSizesList, path, usrName, usrPwd);
			// Only a negative native result counts as failure and raises ServiceException. Zero
			// and positive values are treated as success.
			if(result < 0 )
				throw new ServiceException(
						FlashServiceErrorCode.Common_ErrorOccursInService);
			for (JDataSizesFromStorage jsizes : jSizesList) {
				DataSizesFromStorage sizes = convertJDataSizesFromStorage(jsizes);
				sizesList.add(sizes);
			}
		}
		else{
			// In store mode the store is looked up by id and its registered clients are listed.
			// The native read uses the store path, not the id.
			DataStoreSettingInfo[] infos = RPSDataStoreManager.getInstance().getDataStoreInstance(path);
			List<BackupD2D> d2ds = RPSCommonService.getInstance().getRegistedClientList(path);
			
			// Needs at least one store entry and a non-null client list. Otherwise the method
			// returns an empty list without calling native code.
			if(infos.length > 0 && d2ds != null){
				ArrayList<JDataSizesFromStorage> jSizesList = new ArrayList<JDataSizesFromStorage>();
				long result = RPSWSJNI.getDataSizesFromStorage(jSizesList, infos[0].getDSCommSetting().getStorePath(), usrName, usrPwd);
				if(result < 0 )
					throw new ServiceException(
							FlashServiceErrorCode.Common_ErrorOccursInService);
				for (JDataSizesFromStorage jsizes : jSizesList) {
					DataSizesFromStorage sizes = convertJDataSizesFromStorage(jsizes);
					// Each native entry is kept only if some client's full backup destination
					// matches its destination by host name; entries with no matching client are
					// dropped.
					for(BackupD2D d2d : d2ds){
						if(RPSCommonUtil.compareWithHostName(d2d.getFullBackupDestination(), jsizes.getDestination())){
							// For a matched entry the raw and storage sizes from native code are
							// replaced by the client's own byte counts. The loop stops at the
							// first match, so one entry is added at most once.
							sizes.setRawDataSize(d2d.getRawDataSizeB());
							sizes.setDataStorageSize(d2d.getDataSizeB());
							sizesList.add(sizes);
							break;
						}
					}
				}
			}		
		}
		return sizesList;
	}

	@Override
	public String getWindowsTempDir() {
		// Pure pass-through.
		return RPSWSJNI.GetWindowsTempDir();
	}
	
	@Override
	public JDataStoreVolumeSize getMaxStorageCapacity(List<String> volumeList)
			throws ServiceException {
		// storageSize is filled by native code. The native return value is not read, so a failed
		// call returns an unfilled object.
		JDataStoreVolumeSize storageSize = new JDataStoreVolumeSize();
		RPSWSJNI.AFGetMaxStorageCapacity(volumeList, storageSize);
		return storageSize;
	}

	@Override
	public long CanArchiveJobBeSubmitted(JArchiveJob out_JArchiveJob) throws Throwable {
		logger.debug("CanArchiveJobBeSubmitted(JArchiveJob) - start");

		// out_JArchiveJob is both input and output, and the native code is returned unchanged.
		long ret = RPSWSJNI.CanArchiveJobBeSubmitted(out_JArchiveJob);
		
		logger.debug("CanArchiveJobBeSubmitted - end");

		return ret;
	}

	@Override
	public long archive(ArchiveJobScript archiveJob) throws Throwable {
		logger.debug("archive(JJobScript) - start");        	
		logger.info("archive job is getting submitted from RPS side. dest type:" + archiveJob.getBackupDestType());        	        	
		// Logs the backup destination type at info level before submitting. The native return
		// value is passed back as is.
		long returnlong = RPSWSJNI.AFArchive(archiveJob);
		logger.debug("archive(JJobScript) - end");
		return returnlong;
	}
	
	@Override
	public long purge(ArchiveJobScript jobScript) throws Throwable {
		logger.info("purge(JJobScript) - start");
		
		// Same shape as archive, calling the native purge.
		long returnlong = RPSWSJNI.AFArchivePurge(jobScript);
		
		logger.info("purge(JJobScript) - end");
		return returnlong;
	}

	@Override
	public long deleteAllPendingFileCopyJobs(String backupDestination,
			String destDomain, String destUserName, String destPassword)
			throws ServiceException {	
		
		// Starts at 0, which is also the result when a WSJNIException is caught and logged at info
		// level.
		long ret = 0L;
		try{
			ret= RPSWSJNI.DisableFileCopy(backupDestination,destDomain,destUserName,destPassword);
		}catch(WSJNIException e){
			logger.info(e.getMessage());
		}
		return ret;
	}

	@Override
	public String getFileCopyCatalogPath(String MachineName, long ProductType) {
		// Pass-through; the catalog path depends on the machine name and product type.
		return RPSWSJNI.GetFileCopyCatalogPath(MachineName, ProductType);
	}
		
	@Override
	public boolean IsArchiveCatalogSyncJobRunning(String d2dUuid, String dsUuid){
		// This and the next four checks pass a pair of identifiers straight to the matching native
		// running-job test and return its boolean.
		return RPSWSJNI.IsArchiveCatalogSyncJobRunningOnRps(d2dUuid, dsUuid);
	}

	@Override
	public boolean IsArchivePurgeJobRunning(String d2dUuid, String dsUuid){
		return RPSWSJNI.IsArchivePurgeJobRunningOnRps(d2dUuid, dsUuid);
	}

	@Override
	public boolean IsArchiveRestoreJobRunning(String d2dUuid, String dsUuid){
		return RPSWSJNI.IsArchiveRestoreJobRunningOnRps(d2dUuid, dsUuid);
	}
	
	@Override
	public boolean IsArchiveJobRunning(String d2dUuid, String dsUuid){
		return RPSWSJNI.IsArchiveJobRunningOnRps(d2dUuid, dsUuid);
	}
	
	@Override
	public boolean IsFileArchiveJobRunning(String sessionPath, String dataStoreUuid){
		// Unlike the other running-job checks, this one is keyed by session path instead of the
		// node UUID.
		return RPSWSJNI.IsFileArchiveJobRunningOnRps(sessionPath, dataStoreUuid);
	}
	
	@Override
	public String GetRPSDatastoreHashKey(String dsCommonPath, String username, String password, String dsPwd){
		logger.info("Get data store hash key - start");
		String hashKey = null;
				
		// A null path, or one that does not start with a double backslash as in a UNC share path,
		// is read locally. No lock or connection is used, and the native key is returned
		// unfiltered.
		if(dsCommonPath == null || !dsCommonPath.startsWith("\\\\"))		{
			return RPSWSJNI.GetRPSDatastoreHashKey(dsCommonPath, dsPwd);
		}
		
		// For a share path, the same lock, connect, native read and disconnect sequence as the
		// merge checks guards the read.
		Lock lock = null;
		try {
			// get the lock from the cache
			lock = RemoteFolderConnCache.getInstance().getLockByPath(dsCommonPath);
			if (lock != null)
				lock.lock();		
					
			createConnection(username, password, dsCommonPath);
			hashKey = RPSWSJNI.GetRPSDatastoreHashKey(dsCommonPath, dsPwd);
			disconnectRemotePath(dsCommonPath, "", username, password, false);
					
			// With an empty or null data store password the result is always an empty string,
			// whatever native code returned. Any Throwable also gives an empty string.
			return StringUtil.isEmptyOrNull(dsPwd)?"":hashKey;
		} catch (Throwable t) {
			logger.error("Failed to get data store hash key", t);
			return "";
		} finally {
			if (lock != null)
				lock.unlock();
		}
	}
		
	@Override
	public long ArchiveOpenMachine(String catalogDirBasePath, String catalogDirUserName, String catalogDirPassword, String hostName, ArchiveDestinationConfig destInfo)
	{
		// The machine handle comes back through a JRWLong out-parameter. The native return value
		// is not read, so callers only see the handle value.
		JRWLong pMachineHandle = new JRWLong();
		RPSWSJNI.ArchiveOpenMachine(catalogDirBasePath, catalogDirUserName, catalogDirPassword, hostName, destInfo, pMachineHandle);
		return pMachineHandle.getValue();
	}
	
	@Override
	public List<String> GetArchiveVolumeList(long pMachineHandle){
		// Lists the volumes of a machine handle from ArchiveOpenMachine; the native call fills the
		// list in place.
		List<String> volumeList = new ArrayList<String>();
		RPSWSJNI.GetArchiveVolumeList(pMachineHandle, volumeList);
		return volumeList;
	}
	
	@Override
	public long GetArchiveChildItemCount(long pVolumeHandle, String strPath){
		// A null path is turned into an empty string before the native call, so null and empty
		// both mean the root of the volume.
		if(strPath == null)
			strPath = "";
		// The count is read back from the holder after the native call fills it.
		JRWLong childCount = new JRWLong();		
		RPSWSJNI.GetArchiveChildItemCount(pVolumeHandle, strPath, childCount);		
		return childCount.getValue();
	}
	
	@Override
	public List<JArchiveCatalogDetail> GetArchiveChildItems(long pVolumeHandle, String strPath){
		if(strPath == null)
			strPath = "";
		// Returns every child item under the path in one list, which the native call fills.
		List<JArchiveCatalogDetail> returnList = new ArrayList<JArchiveCatalogDetail>();		
		RPSWSJNI.GetArchiveChildItems(pVolumeHandle, strPath, returnList);		
		return returnList;
	}

	@Override
	public List<JArchiveCatalogDetail> GetArchiveChildItemsEx(long pVolumeHandle, String strPath, long beginPosition, long itemCount){
		if(strPath == null)
			strPath = "";
		// Paged form: beginPosition and itemCount pick a window of children. For example, 100 and
		// 50 ask for items starting at position 100, at most 50 of them.
		List<JArchiveCatalogDetail> returnList = new ArrayList<JArchiveCatalogDetail>();		
		RPSWSJNI.GetArchiveChildItemsEx(pVolumeHandle, strPath, beginPosition, itemCount, returnList);		
		return returnList;
	}
	
	@Override
	public long ArchiveCloseMachine(long pMachineHandle){
		// Releases a handle from ArchiveOpenMachine and returns the native status.
		return RPSWSJNI.ArchiveCloseMachine(pMachineHandle);
	}

	@Override
	public int[] getLastArchiveToTapeSession(String backupDest, String userName,
			String password, String sKeyPath) {
		// The arguments are formatted only when debug logging is on. The password is left out of
		// the message.
		if (logger.isDebugEnabled()) {
			logger.debug("getLastArchiveToTapeSession() - start." + "backupDest="
					+ backupDest + ", userName=" + userName + ", sKeyPath=" + sKeyPath);
		}
		
		int[] sessionId = RPSWSJNI.getLastArchiveToTapeSession(backupDest, userName, password,  sKeyPath);
		
		// A null array is logged as an error and returned to the caller unchanged.
		if( null == sessionId)
		{
			logger.error("getLastArchiveToTapeSession() return value is null");
		}
		else if (logger.isDebugEnabled()) {
			// Joins the ids with a trailing space each; for example, ids 3 and 7 log as "3 7 ".
			String sSessionIdString = "";
			for(int i=0;i<sessionId.length;i++){
				sSessionIdString += sessionId[i] + " ";			
			}

			logger.debug("getLastArchiveToTapeSession() - end:" + sSessionIdString);
		}
		
		return sessionId;
	}

	@Override
	public long ArchiveOpenVolume(long pMachineHandle, String strVolume){
		// Returns the volume handle that the GetArchiveChildItem methods and ArchiveCloseVolume
		// take.
		return RPSWSJNI.ArchiveOpenVolume(pMachineHandle, strVolume);
	}
	
	@Override
	public long ArchiveCloseVolume(long pVolumeHandle){
		// Releases a handle from ArchiveOpenVolume.
		return RPSWSJNI.ArchiveCloseVolume(pVolumeHandle);
	}

	@Override
	public BackupDataStoreD2D[] dataStoreGetNodeListByShareFolder(
			ConnectionInfo jConn) throws ServiceException {
		// Copies all four connection fields, including domain, so the native node listing can
		// reach the share itself.
		JNetConnInfo jNetConnInfo = new JNetConnInfo();
		jNetConnInfo.setSzDir(jConn.getDestination());
		jNetConnInfo.setSzDomain(jConn.getDomain());
		jNetConnInfo.setSzUsr(jConn.getUserName());
		jNetConnInfo.setSzPwd(jConn.getPassword());
		
		return RPSWSJNI.DataStoreGetNodeListByShareFolder(jNetConnInfo);
	}
	
	@Override
	public BackupDataStoreD2D[] dataStoreGetNodeListByShareFolderRR(ConnectionInfo jConn) throws ServiceException
	{
		// Same copy as dataStoreGetNodeListByShareFolder, calling the native RR variant of the
		// listing.
		JNetConnInfo jNetConnInfo = new JNetConnInfo();
		jNetConnInfo.setSzDir(jConn.getDestination());
		jNetConnInfo.setSzDomain(jConn.getDomain());
		jNetConnInfo.setSzUsr(jConn.getUserName());
		jNetConnInfo.setSzPwd(jConn.getPassword());
		
		return RPSWSJNI.DataStoreGetNodeListByShareFolderRR(jNetConnInfo);
	}

	@Override
	public long GetSessionOsVer(ConnectionInfo jConn, JAgentOSInfo osInfo) {		
		// Starts at -1 and stays -1 if any step throws before the native call returns.
		long ret = -1;
		Lock lock = null;
		try{
		    logger.debug("GetSessionOsVer start...");
			// get the lock from the cache
			lock = RemoteFolderConnCache.getInstance().getLockByPath(jConn.getDestination());
			if (lock != null)
				lock.lock();		
				
			// The password is passed as stored, without decryption, unlike isASBUJobExisted.
			createConnection(jConn.getDomain(), jConn.getUserName(), jConn.getPassword(), jConn.getDestination());
	
			// osInfo is filled in place by native code. The long result is the native status.
			ret = RPSWSJNI.GetSessionOsVer(jConn.getDestination(), osInfo);
			disconnectRemotePath(jConn.getDestination(), jConn.getDomain(), jConn.getUserName(), jConn.getPassword(), false);
			logger.debug("GetSessionOsVer end..., ret is " + ret);
		}catch(Throwable t){
			logger.error("Failed GetSessionOsVer : ",t);
			return ret;
		}finally{
			if (lock != null)
				lock.unlock();
		}
		return ret;		
	}
	
	
	@Override
	public ArrayList validateEncryptionSettings(ArchiveJobScript in_archiveConfig)
			throws ServiceException {
		
		// The two codes go into the list in a fixed order: index 0 holds the main error code and
		// index 1 the CCI code, both as boxed longs.
		ArrayList errorList = new ArrayList();
		JRWLong errorcode = new JRWLong();
		JRWLong cciErrorCode = new JRWLong();
		try{
			RPSWSJNI.validateEncryptionSettings(in_archiveConfig, errorcode,cciErrorCode);
			errorList.add(errorcode.getValue());
			errorList.add(cciErrorCode.getValue());
			return errorList;
			
		} catch (WSJNIException se) {
			logger.error("JNI Excpetion" + se.getMessage(), se);
			throw new ServiceException(
					FlashServiceErrorCode.Common_ErrorOccursInService);
		} catch (Exception t) {
			logger.error(t.getMessage(), t);
			throw new ServiceException(
					FlashServiceErrorCode.Common_ErrorOccursInService);
		}
	}

	@Override
	public long AFGetArchiveJobInfoCount(JArchiveJob outJArchiveJob) {
		// Reads the count from the JRWLong holder the native call fills. The native return value
		// is not checked.
		JRWLong output = new JRWLong();
		RPSWSJNI.AFGetArchiveJobInfoCount(outJArchiveJob, output);
		return output.getValue();
	}


	@Override
	public boolean isArchiveDestinationInUse(ArchiveJobScript in_archiveConfig) throws ServiceException {
		// The error codes are copied into a local list, but only the boolean from native code is
		// returned.
		ArrayList errorList = new ArrayList();
		JRWLong errorcode = new JRWLong();
		JRWLong cciErrorCode = new JRWLong();
		try{
			boolean isNewDest =RPSWSJNI.isArchiveDestinationInUse(in_archiveConfig, errorcode,cciErrorCode);
			errorList.add(errorcode.getValue());
			errorList.add(cciErrorCode.getValue());
			return isNewDest;
		}
		 catch (Exception t) {
			logger.error(t.getMessage(), t);
			throw new ServiceException(
					FlashServiceErrorCode.Common_ErrorOccursInService);
		}
		
	}

	@Override
	public long isBucketExists(ArchiveCloudDestInfo cloudDestInfo) {
		// Starts at 0, which is also the result when the native call throws; the exception is
		// logged at info level without its stack trace.
		long code=0;
		try {
			code=RPSWSJNI.isBucketExists(cloudDestInfo);
		} catch (Exception e) {
			logger.info("Couldn't fetch if bucket exists from RPSWSJNI value");			
		}
		return code;
	}

	@Override
	public long isRPSComFolderInSMB(String dataStoreGuid) {
		// Same convention as isBucketExists: 0 is returned both when native code reports 0 and
		// when it throws.
		long code=0;
		try {
			code=RPSWSJNI.isRPSComFolderInSMB(dataStoreGuid);
		} catch (Exception e) {
			logger.info("Couldn't detect isRPSComFolderInSMB from RPSWSJNI value");			
		}
		return code;
	}

	public String getDisplayLanguage() {
		// Defaults to the JVM's default locale language and keeps it if the native query throws,
		// so a language code is always returned.
		String lang=Locale.getDefault().getLanguage();
		try {
			
			lang=RPSWSJNI.GetDisplayLanguage();			
		} catch (Exception e) {
			logger.error("Error occurs while querying display language", e);			
		}
		return lang;
	}

	@Override
	public boolean httpDownload(String server, int port, boolean isHtts, String serverPath, String saveAs, IHttpDownloadCallback callback, HttpDownloadResult result) {
		// Pure pass-through. callback and result are handed to native code, and the boolean return
		// is not checked here.
		return RPSWSJNI.httpDownload(server, port, isHtts, serverPath, saveAs, callback, result);
	}

}
