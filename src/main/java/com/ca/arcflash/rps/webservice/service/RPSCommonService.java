/*
 * Acts as the single entry point for recovery point server web-service work. It summarises
 * policies, keeps a local XML list of backed-up nodes, pushes policy and data store changes to
 * registered nodes, and answers data store, activity log and job history queries. The full node
 * listings merge two sources: registration records held by RPSCommonFunction's RPS roles, and
 * nodes that the native facade scans from each data store's share folder. Entries are matched on
 * data store UUID and full backup destination, reduced to one entry per node, and flagged for
 * purging. The static native facade and the cached thread pool are shared through the one
 * instance, and cleanupThreads stops that pool together with the job queue and pending-job
 * threads.
 */
package com.ca.arcflash.rps.webservice.service;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.jni.common.JJobHistoryResult;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.common.RPSRole;
import com.ca.arcflash.rps.jni.RPSNativeFacade;
import com.ca.arcflash.rps.jni.RPSNativeFacadeImpl;
import com.ca.arcflash.rps.jni.model.JDataStoreVolumeSize;
import com.ca.arcflash.rps.jni.model.JNodeInfoWithIntegral;
import com.ca.arcflash.rps.webservice.data.RPSDataStoreVolumeSize;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreStatus;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreCommonInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.data.summary.RPSSummary;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreUtil;
import com.ca.arcflash.rps.webservice.job.RPSPendingJobThread;
import com.ca.arcflash.rps.webservice.job.RPSSimpleJobLock;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.scheduler.RPSJobQueue;
import com.ca.arcflash.rps.webservice.util.D2DServiceProxyManager;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;
import com.ca.arcflash.service.BaseService;
import com.ca.arcflash.service.BrowserService;
import com.ca.arcflash.service.common.CommonUtils;
import com.ca.arcflash.service.common.ReverseReplicationUtil;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.jni.CommonNativeInstance;
import com.ca.arcflash.service.jni.model.JActivityLog;
import com.ca.arcflash.service.jni.model.JActivityLogResult;
import com.ca.arcflash.service.util.ActivityLogConverter;
import com.ca.arcflash.service.util.JobHistoryConverter;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.IFlashService_R16_5;
import com.ca.arcflash.webservice.data.ConnectionInfo;
import com.ca.arcflash.webservice.data.NetworkPath;
import com.ca.arcflash.webservice.data.activitylog.ActivityLog;
import com.ca.arcflash.webservice.data.activitylog.ActivityLogResult;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.job.history.FlashJobHistoryFilter;
import com.ca.arcflash.webservice.data.job.history.FlashJobHistoryResult;
import com.ca.arcflash.webservice.data.restore.BackupD2D;
import com.ca.arcflash.webservice.data.restore.BackupD2DList;
import com.ca.arcflash.webservice.data.restore.BackupDataStoreD2D;
import com.ca.arcflash.webservice.data.restore.DataStoreInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Eagerly created singleton: every caller shares the one instance from getInstance, and the
 * private constructor keeps others from making more.
 */
public class RPSCommonService {
	private static final Logger logger = Logger.getLogger(RPSCommonService.class);

	/**
	 * Built during class initialization, so the instance already exists when any caller reaches
	 * getInstance and no lazy locking is needed.
	 */
	private static final RPSCommonService _inst = new RPSCommonService();
	/**
	 * Name of the XML file in the BackupHistory folder that addBackupD2DToFile writes and
	 * getBackupD2DList reads.
	 */
	private static final String RPS_BACKUP_D2D_FILE_NAME = "RPSBackupD2DList.xml";
	private ActivityLogConverter activityLogConverter = new ActivityLogConverter();
	/**
	 * Cached pool handed out by getThreadPool. It grows threads on demand and reuses idle ones;
	 * after cleanupThreads calls shutdownNow it accepts no new tasks.
	 */
	private ExecutorService pool = Executors.newCachedThreadPool();
	
	/**
	 * Shared by all callers and set once in the static block below. That block runs after _inst
	 * has been created, which does no harm because the constructor does not touch the facade.
	 */
	private static RPSNativeFacade nativeFacade = null;
	static {
		nativeFacade = new RPSNativeFacadeImpl();
	}
	public RPSNativeFacade getRPSNativeFacade() {
		return nativeFacade;
	}
	
	private RPSCommonService() {
	}

	public static RPSCommonService getInstance() {
		return _inst;
	}

	/**
	 * Builds one summary per policy, in the order RPSPolicyManager returns them. A
	 * ServiceException from the listing is rethrown unchanged. Any other exception goes to
	 * RPSCommonUtil.processInternalException; if control comes back, policyLst is still null and
	 * the method returns null rather than an empty array.
	 */
	public RPSSummary[] getSummaryAll() throws ServiceException {
		List<RPSPolicy> policyLst = null;
		try {
			policyLst = RPSPolicyManager.getInstance().getRPSPolicySummaries();
		}
		catch (ServiceException e) {
			throw e;
		}
		catch (Exception e) {
			RPSCommonUtil.processInternalException(FlashServiceErrorCode.Common_ErrorOccursInService, null, e);
		}
		Iterator<RPSPolicy> iter = (policyLst == null) ? null : policyLst.iterator();
		if (iter == null) {
			return null;
		}
		List<RPSSummary> summaryLst = new ArrayList<RPSSummary>();
		while (iter.hasNext()) {
			// getSummaryByPolicyId throws for a policy missing required settings, which aborts the
			// whole loop, so no partial array is returned.
			RPSSummary summary = getSummaryByPolicyId(iter.next().getId());
			summaryLst.add(summary);
		}
		return summaryLst.toArray(new RPSSummary[0]);
	}
	/**
	 * Rejects a null policy, or one without RPS or basic settings, with
	 * RPS_POLICY_INVALID_POLICY_XML. Otherwise it looks up the data store settings by the name
	 * stored in the policy's data store settings.
	 */
	private DataStoreSettingInfo getDataStoreSettingInfo(RPSPolicy policy)
			throws ServiceException {
		if ((policy == null) ||
				policy.getRpsSettings() == null ||
				policy.getRpsSettings().getRpsBasicSettings() == null) {
			throw RPSCommonUtil.processInternalException(
					FlashServiceErrorCode.RPS_POLICY_INVALID_POLICY_XML, null, null);
		}
		return RPSPolicyManager.getDataStoreSettingInfo(policy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName());
	}

	/**
	 * Returns null for a null or empty id. An invalid policy throws from getPolicyByPolicyId, but
	 * a failed data store lookup does not: its error code is stored in the summary, with "0"
	 * marking success, so a policy whose store is gone still gets listed.
	 */
	public RPSSummary getSummaryByPolicyId(String policyId) throws ServiceException {
		if (policyId == null || policyId.isEmpty())
			return null;
		RPSPolicy policy = getPolicyByPolicyId(policyId);
		RPSSummary summary = new RPSSummary();
		summary.setPolicyId(policyId);
		summary.setPolicyName(policy.getName());
		summary.setDataStoreName(policy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName());
		
		// The replication target host is filled only when replication is enabled; otherwise
		// replicationTo keeps its default.
		if(policy.getRpsSettings().getRpsReplicationSettings().isEnableReplication()) {
			summary.setReplicationTo(policy.getRpsSettings().getRpsReplicationSettings().getHostName());
		}
		try {
			DataStoreSettingInfo dsi = getDataStoreSettingInfo(policy);
			summary.setDataStoreDispName(dsi.getDisplayName());
			summary.setDataStoreErrorCode("0");
		}
		catch (ServiceException ex) {
			summary.setDataStoreErrorCode(ex.getErrorCode());
		}
		
		return summary;
	}
	
	/**
	 * Accepts a policy only when it exists and has a name, a data store name and basic settings.
	 * Any gap raises RPS_POLICY_INVALID_POLICY_XML, so callers can read these fields without
	 * further checks.
	 */
	private RPSPolicy getPolicyByPolicyId(String policyId)
			throws ServiceException {
		RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(policyId);
		if (policy == null || policy.getName() == null
				|| policy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName() == null
				|| policy.getRpsSettings().getRpsBasicSettings() == null) {
			throw RPSCommonUtil.processInternalException(
					FlashServiceErrorCode.RPS_POLICY_INVALID_POLICY_XML, null,
					null);
		}
		return policy;
	}
	
	/**
	 * Parses a host only from a path whose first character is a backslash. The host runs from
	 * index 2 up to the next backslash, so \\srv\share gives srv, and any other path yields ".". A
	 * parsed path must hold a backslash after the host, because substring with an end index of -1
	 * throws.
	 */
	private String getHostNameFromShareFolder(String shareFolder){
		String hostName = ".";
		if (shareFolder.indexOf("\\") != 0){
			return hostName;
		}
		hostName = shareFolder.substring(2, shareFolder.indexOf("\\", 2));
		return hostName;
	}
	/**
	 * Free space of the volume holding targetPath, in whole KB. File.getFreeSpace returns 0 when
	 * the path names no partition, so a bad path reads as 0.
	 */
	private long getVolumeFreeSizeKB(String targetPath){
		File theFile = new File(targetPath);
		return (theFile.getFreeSpace() / 1024);
	}
	
	private long getTargetUsedSizeKB(String targetPath){
		return getTargetUsedSizeKB(new File(targetPath));
	}
	
	/**
	 * Sums sizes recursively and rounds each file down to whole KB on its own, so three 700-byte
	 * files add 0 KB rather than 2. listFiles returns null for a path that cannot be listed, and
	 * that counts as 0.
	 */
	private long getTargetUsedSizeKB(File dir){
		File[] fileList = null;
		long totalSizeKB = 0;
		if (dir.isFile()){
			totalSizeKB = (dir.length() / 1024);
			return totalSizeKB;
		}
        
        fileList = dir.listFiles();
        
        if(fileList == null)
        	return totalSizeKB;
        
        for(File theFile : fileList){
        	if (theFile.isFile())
        		totalSizeKB += (theFile.length() / 1024);
        	else
        		totalSizeKB += getTargetUsedSizeKB(theFile);
        }
        return totalSizeKB;
	}
	
	/**
	 * Returns the offset in milliseconds between the JVM default time zone and UTC at the given
	 * instant, so any daylight saving in force on that date is included. For example, a zone at
	 * UTC+2 at that date returns 7200000.
	 */
	private int getTimeZoneOffset(Date date) {
		logger.debug("getTimeZoneOffset:" + date);
		Calendar calendar = Calendar.getInstance();
		TimeZone tz = calendar.getTimeZone();
		int offset = tz.getOffset(date.getTime());
		logger.debug("getTimeZoneOffset:" + offset);
		return offset;
	}
	
	/**
	 * Reads the text of the Date and Time child elements and parses them, joined by a space,
	 * through CommonUtils.string2Date. If either child is missing the result is null; if a child
	 * name repeats, the last one wins.
	 */
	private Date getTimeStamp(Node n_TimeStamp){
		String strDate = null;
		String strTime = null;
		NodeList nodes = n_TimeStamp.getChildNodes();
    	for (int i=0; i < nodes.getLength(); i++){
    		if (nodes.item(i).getNodeName().equals("Date")){
    			strDate = nodes.item(i).getTextContent();
    		}
    		if (nodes.item(i).getNodeName().equals("Time")){
    			strTime = nodes.item(i).getTextContent();
    		}
    	}
    	if (strDate != null && strTime != null){
    		return CommonUtils.string2Date(strDate + " " + strTime);
    	}
    	return null;
	}
	
	/**
	 * record the backup D2D server
	 * @param rpsuuid server uuid
	 * @param dsuuid datastore uuid
	 * @param d2duuid D2D identifier, stored as the host name
	 */
	public void addBackupD2DToList(String rpsuuid, String dsuuid, String d2duuid){
		// Every failure ends in the catch below and is only logged, so callers never see an
		// exception. This covers data store lookup errors other than a missing instance, as well
		// as file write errors.
		try{
			RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicyOfD2D(rpsuuid, dsuuid,
					d2duuid);
			// Without a policy that links this node to this server and store, nothing is recorded.
			if (policy == null) {
				logger.info("Can not get policy for " + d2duuid);
				return;
			}
			DataStoreSettingInfo ds = null;
			try {
				ds = RPSPolicyManager.getDataStoreSettingInfo(policy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName());
			} catch (ServiceException e) {
				if (FlashServiceErrorCode.RPS_DATASTORE_INSTANCE_NOT_EXISTS.equals(e.getErrorCode())) { 
					//do nothing, because data store was deleted.
					logger.info("DataStore doesn't exist for D2D:" + d2duuid);
					return;
				}
				throw e;
			}
			BackupD2D backupD2D = new BackupD2D();
			backupD2D.setHostname(d2duuid);
			backupD2D.setDatastoreName(ds.getDisplayName());
			backupD2D.setDestination(ds.getDSCommSetting().getStorePath());
			backupD2D.setDesUsername(ds.getDSCommSetting().getUser());
			// The entry keeps the encrypted form of the store password; getBackupD2DList(true)
			// decrypts it again.
			backupD2D.setDesPassword(CommonNativeInstance.getICommonNative().encrypt(ds.getDSCommSetting().getPassword()));
			
			// Read with needDecrypt false so existing entries keep their encrypted passwords and
			// are written back unchanged. If the file is absent or unreadable this returns null,
			// and the rewritten file then holds only the new entry.
			List<BackupD2D> currentD2DList = getBackupD2DList(false);
			List<BackupD2D> finalD2DList = new ArrayList<BackupD2D>();
			if (currentD2DList != null && currentD2DList.size() > 0){
				for (BackupD2D d2d : currentD2DList) {
					// An existing entry is replaced only when both its host name and its data
					// store display name equal the new one's; an entry matching on just one of
					// them is kept. The new entry goes last, so [A/ds1, B/ds1] plus a new A/ds1
					// becomes [B/ds1, A/ds1].
					if ((!d2d.getHostname().equals(backupD2D.getHostname()))||
							(!d2d.getDatastoreName().equals(backupD2D.getDatastoreName()))){
						finalD2DList.add(d2d);
					}
				}
			}
			finalD2DList.add(backupD2D);
			BackupD2DList list = new BackupD2DList();
			list.setD2dList(finalD2DList);
			addBackupD2DToFile(list);
			
		}catch(Exception e){
			logger.info("error in addBackupD2DToList", e);
		}
	}
	
	/**
	 * Synchronized on the singleton so two writers cannot interleave output to the file.
	 * FileOutputStream truncates the file, so each call replaces the whole stored list with
	 * backupD2DList. Errors are logged and rethrown, and the stream is closed in finally on both
	 * paths.
	 */
	protected synchronized void addBackupD2DToFile(BackupD2DList backupD2DList) throws Exception {
		FileOutputStream fos = null;
		try{
			File file = new File(getBackupD2DFile());
			if (!file.exists()){
				file.createNewFile();
			}
			fos = new FileOutputStream(file);
			JAXBContext jaxbContext = JAXBContext.newInstance(backupD2DList.getClass());
			Marshaller marsh = jaxbContext.createMarshaller();
			marsh.marshal(backupD2DList, fos);
		}catch(Exception e){
			logger.info("Error in addBackupD2DToFile:", e);
			throw e;
		}finally{
			if (fos != null)
				fos.close();
		}
	}
	
	/**
	 * Builds <install path>\BackupHistory\RPSBackupD2DList.xml with backslash separators, adding a
	 * trailing backslash when the install path lacks one. mkdir creates only the last folder, so
	 * the install path itself must already exist.
	 */
	private String getBackupD2DFile(){
		String filePath = RPSConfiguration.getRPSInstallPath();
		if (!filePath.endsWith("\\")){
			filePath += "\\";
		}
		filePath += "BackupHistory";
		File file = new File(filePath);
		if (!file.exists()){
			file.mkdir();
		}
		
		filePath += "\\" + RPS_BACKUP_D2D_FILE_NAME;
		return filePath;
	}

	/**
	 * @param needDecrypt whether the encrypted password needs to be decrypted.
	 * @return the recorded backup D2D list, or null on error
	 */
	public List<BackupD2D> getBackupD2DList(boolean needDecrypt){
		// Unmarshals the whole file on every call, with no caching. Any failure, a missing file
		// included, is logged and yields null, which addBackupD2DToList treats as an empty list.
		// With needDecrypt true, each password is decrypted in the returned objects.
		try{
			BackupD2DList backupD2DList = new BackupD2DList();
			JAXBContext jaxbContext = JAXBContext.newInstance(backupD2DList.getClass());
			Unmarshaller unmarsh = jaxbContext.createUnmarshaller();
			backupD2DList = (BackupD2DList)unmarsh.unmarshal(new File(getBackupD2DFile()));
			if (needDecrypt && (backupD2DList != null) && (backupD2DList.getD2dList() != null)) {
				for (BackupD2D d2d : backupD2DList.getD2dList()) {
					String passwd = CommonNativeInstance.getICommonNative().decrypt(d2d.getDesPassword());
					d2d.setDesPassword(passwd);
				}
			}
			return backupD2DList.getD2dList();
		}catch(Exception e){
			logger.info("Error in getBackupD2DList:", e);
			return null;
		}
	}
	
	/**
	 * Returns at once. A new thread, not the shared pool, finds every policy that uses this data
	 * store and pushes the changed store settings to that policy's nodes. Any Throwable in the
	 * thread is only logged, so the caller gets neither a result nor an error.
	 */
	public void notifyDataStoreChange(final DataStoreSettingInfo storeSettings) {
		if (storeSettings == null) {
			return;
		}
		Thread thread = new Thread() {
			public void run() {
				try {
					RPSPolicy[] rpsPolicys = RPSPolicyManager.getInstance().getPolicyListByDataStore(storeSettings.getDatastore_name());
					if (rpsPolicys != null && rpsPolicys.length > 0) {
						for (RPSPolicy rpsPolicy : rpsPolicys) {
							notifyD2DPolicyChange(rpsPolicy, storeSettings);
						}
					}
				} catch (Throwable e) {
					logger.error("notifyDataStoreChange() got exception:"
							+ e.getMessage(), e);
				}
			}
		};
		thread.start();
	}
	
	/**
	 * when data store has changed, send a message to the job queue
	 * @param storeSettings
	 */
	public void notifyJobQueueDataStoreChange(final DataStoreSettingInfo storeSettings) {
		if (storeSettings == null) {
			return;
		}
		// Unlike notifyDataStoreChange, this runs on the calling thread and only informs
		// RPSJobQueue, keyed by the data store name.
		RPSJobQueue.dataStoreChanged(storeSettings.getDatastore_name(), storeSettings);
	}	

	/**
	 * Uses only the first instance returned for the policy's data store name. A lookup exception
	 * is logged and, like an empty result, means no node is notified.
	 */
	public void notifyPolicyChange(RPSPolicy rpsPolicy) {
		String datastorename = rpsPolicy.getRpsSettings()
				.getRpsDataStoreSettings().getDataStoreName();
		DataStoreSettingInfo[] storeSettings = null;
		try {
			storeSettings = RPSDataStoreManager.getInstance()
					.getDataStoreInstance(datastorename);
		} catch (Exception e) {
			logger.error("Error when trying to get DataStoreSettingInfo.", e);
		}
		if (storeSettings != null && storeSettings.length > 0) {
			notifyD2DPolicyChange(rpsPolicy, storeSettings[0]);
		}

	}

	/**
	 * Pushes the policy to every node the RPS role has registered under the policy id. A VM node
	 * is addressed by its client UUID and a physical node with null. A WebServiceException for one
	 * node is logged and the loop goes on, but a null proxy returns at once, so nodes later in the
	 * list are not updated.
	 */
	private void notifyD2DPolicyChange(RPSPolicy rpsPolicy, DataStoreSettingInfo storeSettings) {
		if ((rpsPolicy == null) || (storeSettings == null)) {
			return;
		}
		RPSRole rpsRole = RPSCommonFunction.getInstance().GetRPSRole();
		List<RPSD2DServerInfo> d2dServers = rpsRole.getD2DListByPolicy(rpsPolicy.getId());
		for (RPSD2DServerInfo d2dServer : d2dServers)
		{
			// Built anew on every pass, but its values depend only on the policy and the store, so
			// each node receives the same content.
			RpsPolicy4D2D policy4D2D = setRpsPolicy4D2D(rpsPolicy, storeSettings);
			if (d2dServer != null) {
				try {
					IFlashService_R16_5 client = D2DServiceProxyManager
							.getD2DServiceClient(d2dServer);
					if (client != null) {
						if (d2dServer.isVM()) {
							client.updatePolicy(policy4D2D,
									d2dServer.getClientUUID());
						} else {
							client.updatePolicy(policy4D2D, null);
						}

					} else {
						logger.error("Failed to get the D2D service client, return");
						return;
					}
				} catch (WebServiceException e) {
					logger.error("Failed to update policy.");
				}
			}
		}
	}
	
	/**
	 * Copies the policy's two identifiers (getPolicyid and getId go to separate fields), the
	 * replication flag, the plain retention count and the daily, weekly and monthly counts
	 * computed by RPSPolicyManager. It then adds the data store fields through
	 * setDataStore4Policy.
	 */
	private RpsPolicy4D2D setRpsPolicy4D2D(RPSPolicy rpsPolicy, DataStoreSettingInfo storeSettings)
	{
		RpsPolicy4D2D policy4D2D = new RpsPolicy4D2D();
		policy4D2D.setPolicyId(rpsPolicy.getPolicyid());
		policy4D2D.setPolicyUUID(rpsPolicy.getId());
		policy4D2D.setPolicyName(rpsPolicy.getName());
		if(rpsPolicy.getRpsSettings().getRpsReplicationSettings().isEnableReplication())
		{
			//enable replication in RPS.
			policy4D2D.setEnableReplication(true);
		}else{
			policy4D2D.setEnableReplication(false);
		}	
		policy4D2D.setRetentionCount(rpsPolicy.getRpsSettings().getRpsRetentionSettings().getRetentionCount());
		policy4D2D.setDailyCount(RPSPolicyManager.getInstance().getDailyRetentionCount(rpsPolicy));
		policy4D2D.setWeeklyCount(RPSPolicyManager.getInstance().getWeeklyRetentionCount(rpsPolicy));
		policy4D2D.setMonthlyCount(RPSPolicyManager.getInstance().getMonthlyRetentionCount(rpsPolicy));
		setDataStore4Policy(policy4D2D, storeSettings);
		return policy4D2D;
	}

	/**
	 * Integer flags become booleans by comparison with 1, so any other value, such as 0 or 2,
	 * reads as disabled. The encryption and store passwords are copied as held in the settings,
	 * with no encrypt step here. Path and credential fields are set only when common settings
	 * exist; otherwise they keep their defaults.
	 */
	public void setDataStore4Policy(RpsPolicy4D2D setting,
			DataStoreSettingInfo datastore) {
		DataStoreCommonInfo commonSetting = datastore.getDSCommSetting();
		setting.setEnableEncryption((datastore.getEnableEncryption() == 1));
		setting.setEncryptionMethod(datastore.getEncryptionMethod());
		String encPassword = datastore.getEncryptionPwd();
		setting.setEncryptionPassword(encPassword);
		
		setting.setEnableCompression((datastore.getEnableCompression() == 1));
		setting.setCompressionMethod(datastore.getCompressionMethod());
		setting.setEnableGDD((datastore.getEnableGDD()== 1));

		if (commonSetting != null) {
			setting.setStorePath(commonSetting.getStorePath());
			setting.setDataStoreSharedPath(commonSetting.getStoreSharedName());
			setting.setStoreUserName(commonSetting.getUser());
			String password = commonSetting.getPassword();
			
			setting.setStorePassword(password);
		}
		setting.setDataStoreDisplayName(datastore.getDisplayName());
		setting.setDataStoreId(datastore.getDatastore_id());
		setting.setDataStoreName(datastore.getDatastore_name());
	}
	
	/**
	 * Builds the list only from registration records of the remote RPS role, without scanning any
	 * data store folder. A null server list yields an empty list, not null.
	 */
	public List<BackupD2D> getRegistedClientList(){
		List<BackupD2D> retClients = new ArrayList<BackupD2D>();
		List<RPSD2DServerInfo> servers = RPSCommonFunction.getInstance().GetRemoteRPSRole().getAllServers();
		if (servers == null){
			return retClients;
		}
		for (RPSD2DServerInfo info : servers){
			addRegistedClientSummary(retClients, info);
		}
		return retClients;
	}
	
	/**
	 * Copies identity, destination and credential fields from the native node entry, and sets both
	 * d2dSid and clientUUID from the SID. Sizes depend on whether the store has GDD enabled. With
	 * GDD, the store's index directory size is split evenly over nodeCount nodes, which must be
	 * positive, and added to this node's metadata only when the node has raw data.
	 */
	private BackupD2D convert2BackupD2D(BackupDataStoreD2D backupDataStoreD2D, DataStoreStatus dataStoreStatus, DataStoreSettingInfo dataStoreSettingInfo, int nodeCount) {
		BackupD2D backupD2D = new BackupD2D();
		backupD2D.setHostname(backupDataStoreD2D.getHostname());
		backupD2D.setDatastoreName(backupDataStoreD2D.getDatastoreName());
		backupD2D.setDatastoreUUID(backupDataStoreD2D.getDatastoreUUID());
		backupD2D.setFullBackupDestination(backupDataStoreD2D.getFullBackupDestination());
		backupD2D.setDestination(backupDataStoreD2D.getDestination());
		backupD2D.setDesUsername(backupDataStoreD2D.getDesUsername());
		backupD2D.setDesPassword(backupDataStoreD2D.getDesPassword());
		backupD2D.setD2dSid(backupDataStoreD2D.getD2DSid());
		backupD2D.setClientUUID(backupDataStoreD2D.getD2DSid());
		backupD2D.setLastBackupTime(backupDataStoreD2D.getLastBackupTime());
		backupD2D.setVm(backupDataStoreD2D.isVm());
		backupD2D.setNodeType(backupDataStoreD2D.getNodeType());			
		backupD2D.setVmUUID(backupDataStoreD2D.getVmUUID());				
		backupD2D.setEnableEncryption(backupDataStoreD2D.getEnableEncryption());
		backupD2D.setUsername(backupDataStoreD2D.getUsername());
		backupD2D.setDestPlanName(backupDataStoreD2D.getDestPlanName());
		backupD2D.setSourceRPSServerName(backupDataStoreD2D.getSourceRPSServerName());
		
		long rawSizeB = 0;
		long metadataSizeB = 0;
		if (dataStoreStatus != null && dataStoreStatus.getEnableGDD() > 0){
			metadataSizeB = backupDataStoreD2D.getMetadataSizeB();
			
			/*share the index size of the data store among its nodes*/
			if (backupDataStoreD2D.getRawDataSizeB() > 0) {
				metadataSizeB += (dataStoreStatus.getGDDStoreStatus().getPrimaryRoleStatus().getIndexDirSize() / nodeCount);
			}
		}
		/*GDD enabled*/
		if (dataStoreStatus != null && dataStoreStatus.getEnableGDD() > 0){
			// With GDD, the catalog, GRT catalog and metadata sizes are divided by the ratio
			// before being added to the raw size; the raw size itself is not divided. Example: raw
			// 1000, catalog 100, GRT 0, metadata 100 and ratio 0.5 give 1000 + 200 / 0.5 = 1400.
			double dataRatio = RPSDataStoreUtil.getRatioNumber(dataStoreStatus);
			rawSizeB = (long)(backupDataStoreD2D.getRawDataSizeB() + 
					(backupDataStoreD2D.getCatalogSizeB() + 
					backupDataStoreD2D.getGrtCatalogSizeB() + 
					metadataSizeB) / dataRatio);
		}else{
			rawSizeB = backupDataStoreD2D.getRawDataSizeB();
		}
		backupD2D.setRawDataSizeB(rawSizeB);
		
		long dataSizeB = 0;
		/*GDD enabled*/
		if (dataStoreStatus != null && dataStoreStatus.getEnableGDD() > 0){
			// The data size applies the ratio the other way: raw times ratio, plus the undivided
			// catalog and metadata sizes. With the numbers above that is 1000 * 0.5 + 200 = 700.
			// Without GDD it is the node's own data size plus both catalog sizes.
			double dataRatio = RPSDataStoreUtil.getRatioNumber(dataStoreStatus);
			dataSizeB = (long)(backupDataStoreD2D.getRawDataSizeB() * dataRatio + 
					backupDataStoreD2D.getCatalogSizeB() + 
					backupDataStoreD2D.getGrtCatalogSizeB() + 
					metadataSizeB);
		}else{
			dataSizeB = backupDataStoreD2D.getDataSizeB() + backupDataStoreD2D.getCatalogSizeB() + backupDataStoreD2D.getGrtCatalogSizeB();
		}
		backupD2D.setDataSizeB(dataSizeB);
		
		backupD2D.setIntegral(backupDataStoreD2D.isIntegrity());
		return backupD2D;
	}
	
	/**
	 * Follows the same steps as getRegistedClientList() and serves as the registration source that
	 * scanned entries are merged with.
	 */
	private List<BackupD2D> getRegistedClientListFromRemoteRPSRole(){
		List<BackupD2D> retClients = new ArrayList<BackupD2D>();
		List<RPSD2DServerInfo> servers = RPSCommonFunction.getInstance().GetRemoteRPSRole().getAllServers();
		if (servers == null){
			return retClients;
		}
		for (RPSD2DServerInfo info : servers){
			addRegistedClientSummary(retClients, info);
		}
		return retClients;
	}
	/**
	 * Rewrites each native node entry with store-level values: display name, store UUID, shared
	 * path, credentials and encryption flag. The full destination becomes the store's shared name
	 * plus the host folder that RPSCommonUtil takes from the node's own destination, so shared
	 * \\rps\ds1 with folder N1 gives \\rps\ds1\N1. Without settings or common settings, the
	 * entries stay as the native call returned them.
	 */
	private void fillDataStoreInfo(BackupDataStoreD2D[] backupDataStoreD2D,
			DataStoreSettingInfo dataStoreSettingInfo) {
		if (dataStoreSettingInfo == null || dataStoreSettingInfo.getDSCommSetting() == null) {
			logger.error("fillDataStoreInfo() - dataStoreSettingInfos is null");
			return;
		}
		try {
			// processOutputDataStoreSettings runs on the settings before their values are copied.
			// Its failure is only logged, and the copy goes ahead with the settings as they are.
			RPSDataStoreUtil.processOutputDataStoreSettings(dataStoreSettingInfo);
		} catch (ServiceException e) {
			logger.error(e);
		}

		if (backupDataStoreD2D == null)
			return;
		for (int i = 0; i < backupDataStoreD2D.length; i++) {
			backupDataStoreD2D[i].setDatastoreName(dataStoreSettingInfo
					.getDisplayName());// store display name
			backupDataStoreD2D[i].setDatastoreUUID(dataStoreSettingInfo
					.getDatastore_name());// dataStore uuid
			backupDataStoreD2D[i]
					.setFullBackupDestination(dataStoreSettingInfo
							.getDSCommSetting().getStoreSharedName()
							+ "\\"
							+ RPSCommonUtil
									.getHostFolderFromDestinationPath(backupDataStoreD2D[i]
											.getFullBackupDestination()));// full path
			backupDataStoreD2D[i]
					.setDestination(dataStoreSettingInfo.getDSCommSetting()
							.getStoreSharedName());// data store destination
			backupDataStoreD2D[i].setDesUsername(dataStoreSettingInfo
					.getDSCommSetting().getUser());// user name
			backupDataStoreD2D[i].setDesPassword(dataStoreSettingInfo
					.getDSCommSetting().getPassword());// user password

			backupDataStoreD2D[i].setEnableEncryption(dataStoreSettingInfo
					.getEnableEncryption());
		}
	}

	/**
	 * Scans one store. It checks that the store path can be reached, asks the native facade for
	 * the nodes under the share folder, fills them with store values and appends one BackupD2D per
	 * node to retClients. A failed path check throws and stops the caller's loop over stores.
	 * Duplicates are not removed here.
	 */
	private void addDataStoreD2DList(List<BackupD2D> retClientsTmp, List<BackupD2D> retClients, DataStoreSettingInfo dataStoreSettingInfo,final DataStoreStatusListElem[]  dataStoreStatusList) throws ServiceException {
		String datastoreUUID = dataStoreSettingInfo.getDatastore_name();
		logger.info("addDataStoreD2DList begin datastoreUUID is:" + datastoreUUID);
		ConnectionInfo connInfo = new ConnectionInfo();
		connInfo.setDestination(dataStoreSettingInfo.getDSCommSetting().getStorePath());
		connInfo.setUserName(dataStoreSettingInfo.getDSCommSetting().getUser());
		connInfo.setPassword(dataStoreSettingInfo.getDSCommSetting().getPassword());
		verifyPath(dataStoreSettingInfo);
		
		BackupDataStoreD2D[] backupDataStoreD2D = getInstance().getRPSNativeFacade().dataStoreGetNodeListByShareFolder(connInfo);
		fillDataStoreInfo(backupDataStoreD2D, dataStoreSettingInfo);
		logger.info("addDataStoreD2DList call DataStoreGetNodeList end");
		
	    if(backupDataStoreD2D != null)
		{
	    	for (int i=0; i<backupDataStoreD2D.length; i++)
	    	{
	    		DataStoreStatus dataStoreStatus = null;
	    		// The match depends only on the store UUID, compared without case, so every node
	    		// of this store gets the same status. A missing status makes convert2BackupD2D
	    		// treat the store as without GDD.
	    		for (int k = 0; k < dataStoreStatusList.length; k++) {
					if (dataStoreStatusList[k].getDataStoreSetting() != null
							&& dataStoreStatusList[k].getDataStoreSetting()
									.getDatastore_name().equalsIgnoreCase(datastoreUUID)) {
						dataStoreStatus = dataStoreStatusList[k]
								.getDataStoreStatus();
						break;
					}
				}
				if (dataStoreStatus == null) {
					logger.info("addDataStoreD2DList get the data store "
							+ backupDataStoreD2D[i].getDatastoreUUID() + " status failed");
				}
	    		
	    		BackupD2D backupD2D = convert2BackupD2D(backupDataStoreD2D[i], dataStoreStatus, dataStoreSettingInfo, backupDataStoreD2D.length);
	    		/* overwrite plan/policy/login/protocol/port/VM info with D2D registration info */
            	for (int j=0; j<retClientsTmp.size(); j++){
            		// A scanned node takes the registration fields of the first record with the
            		// same store UUID and full destination, both compared without case. The
            		// scanned destination was rebuilt by fillDataStoreInfo from the shared name,
            		// so a record matches only if its destination has that same form.
            		if ((backupD2D.getDatastoreUUID().equalsIgnoreCase(retClientsTmp.get(j).getDatastoreUUID()))&&
            				(backupD2D.getFullBackupDestination().equalsIgnoreCase(retClientsTmp.get(j).getFullBackupDestination()))){
            			BackupD2D bd = retClientsTmp.get(j);
            			backupD2D.setPlanUUID(bd.getPlanUUID());
            			backupD2D.setPolicyUUID(bd.getPolicyUUID());
            			backupD2D.setLoginUUID(bd.getLoginUUID());
            			backupD2D.setProtocol(bd.getProtocol());
            			backupD2D.setPort(bd.getPort());
            			backupD2D.setVm(bd.isVm());
            			backupD2D.setVmUUID(bd.getVmUUID());
            			backupD2D.setVmHostName(bd.getVmHostName());
            			break;
            		}
            	}
            	// An empty SID is only logged; the node is still added.
            	if (StringUtil.isEmptyOrNull(backupD2D.getD2dSid())) {
                    logger.error("addDataStoreD2DList backend return the d2d sid is null");
                } 
        		retClients.add(backupD2D);
        		
	    	}
		}
	    logger.info("addDataStoreD2DList end datastoreUUID is:" + datastoreUUID);
	}

	/**
	 * Checks a connection to the root of the store path through BrowserService, using the store's
	 * user and password. On failure the path is logged and the ServiceException rethrown.
	 */
	private void verifyPath(DataStoreSettingInfo dataStoreSettingInfo)
			throws ServiceException {
		try {
			BrowserService.getInstance().verifyConnection(
					CommonUtils.getRootPath(dataStoreSettingInfo
							.getDSCommSetting().getStorePath()),
					dataStoreSettingInfo.getDSCommSetting().getUser(),
					dataStoreSettingInfo.getDSCommSetting().getPassword(), true);
		} catch (ServiceException e) {
			logger.error("verify DS path "
					+ dataStoreSettingInfo.getDSCommSetting().getStorePath()
					+ " failed.");
			throw e;
		}
	}
	
	/**
	 * @param datastoreUUID dataStore's name; if empty, the clients of all data stores are returned
	 * @return the client list, collected separately for each data store
	 * @throws ServiceException
	 */
	public List<BackupD2D> getRegistedClientList(String datastoreUUID)
			throws ServiceException {
		// Merges registration records with a folder scan of one store, or of every store when
		// datastoreUUID is null or empty. The status list is fetched once and shared by all
		// stores. Any store whose path check fails makes the whole call throw.
		logger.info("getRegistedClientList begin datastoreUUID is:" + datastoreUUID);
		List<BackupD2D> retClients = new ArrayList<BackupD2D>();
		HashMap<BackupD2D, BackupD2D> retMapClients = new HashMap<BackupD2D, BackupD2D>();
		
		RPSNativeFacade facade = getInstance().getRPSNativeFacade();
		List<BackupD2D> retClientsTmp = getRegistedClientListFromRemoteRPSRole();
		logger.info("getRegistedClientList call getRegistedClientListFromRemoteRPSRole end");
		DataStoreSettingInfo dataStoreSettingInfo[] = null;
		
		logger.info("Get status list - begin");
		DataStoreStatusListElem[] dataStoreStatusList = getInstance().getRPSNativeFacade().DataStoreGetStatusList();
		logger.info("Get status list - end");
		
		//if datastoreUUID is "",return all data store clients
		if( StringUtil.isEmptyOrNull(datastoreUUID))
		{
			// An empty name asks the native facade for all store instances.
			dataStoreSettingInfo = facade.DataStoreGetInstance("");
			if(dataStoreSettingInfo != null && dataStoreSettingInfo.length > 0)
			{
				logger.info( "getRegistedClientList call DataStoreGetInstance end");
				for(int i=0;i<dataStoreSettingInfo.length;i++)
		    	{
					addDataStoreD2DList(retClientsTmp, retClients, dataStoreSettingInfo[i], dataStoreStatusList);
		    	}
			}
		}
		else
		{
			// Only the first instance returned for the given name is scanned.
			dataStoreSettingInfo = facade.DataStoreGetInstance(datastoreUUID);
			if(dataStoreSettingInfo != null && dataStoreSettingInfo.length != 0)
				addDataStoreD2DList(retClientsTmp, retClients, dataStoreSettingInfo[0], dataStoreStatusList);
		}
		
		// keep only the entry with the latest backup time for each node
		for (int i = 0; i < retClients.size(); i++) {
			// Entries are grouped by BackupD2D equality, that is its equals and hashCode, and the
			// one with the larger last backup time wins; on equal times the first one seen stays.
			// Two entries for one node with times 100 and 200 leave only the 200 entry.
			BackupD2D newNode = retClients.get(i);
			BackupD2D oldNode = retMapClients.get(newNode);
			if ((oldNode == null)
					|| (oldNode.getLastBackupTime() < newNode
							.getLastBackupTime())) {
				retMapClients.put(newNode, newNode);
			}
		}
		
		retClients.clear();
		// The result follows HashMap iteration order, not the scan order.
		retClients.addAll(retMapClients.values());
		// Purging flags are set last, on the reduced list only.
		appendD2DInfoWithPurging(retClients);
		logger.info( "getRegistedClientList end datastoreUUID is:" + datastoreUUID);
		return retClients;
	}

	/**
	 * Variant used by getRegistedClientListRR. The status is looked up once per store, a null node
	 * array returns early, and each node is marked by ReverseReplicationUtil and folded into an
	 * existing entry for the same node instead of being added twice.
	 */
	private void addDataStoreD2DListRR(List<BackupD2D> retClientsTmp, List<BackupD2D> retClients, DataStoreSettingInfo dataStoreSettingInfo,final DataStoreStatusListElem[]  dataStoreStatusList) throws ServiceException {
		String datastoreUUID = dataStoreSettingInfo.getDatastore_name();
		logger.info("addDataStoreD2DList begin datastoreUUID is:" + datastoreUUID);
		ConnectionInfo connInfo = new ConnectionInfo();
		connInfo.setDestination(dataStoreSettingInfo.getDSCommSetting().getStorePath());
		connInfo.setUserName(dataStoreSettingInfo.getDSCommSetting().getUser());
		connInfo.setPassword(dataStoreSettingInfo.getDSCommSetting().getPassword());
		verifyPath(dataStoreSettingInfo);
		
		DataStoreStatus dataStoreStatus = null;
		for (int k = 0; k < dataStoreStatusList.length; k++) {
			if (dataStoreStatusList[k].getDataStoreSetting() != null
					&& dataStoreStatusList[k].getDataStoreSetting()
							.getDatastore_name().equalsIgnoreCase(datastoreUUID)) {
				dataStoreStatus = dataStoreStatusList[k]
						.getDataStoreStatus();
				break;
			}
		}
		if (dataStoreStatus == null) {
			logger.info("addDataStoreD2DListRR get the data store " + 
					datastoreUUID + " status failed, null and continue...");
		}
		
		BackupDataStoreD2D[] backupDataStoreD2D = getInstance().getRPSNativeFacade().dataStoreGetNodeListByShareFolderRR(connInfo);
		fillDataStoreInfo(backupDataStoreD2D, dataStoreSettingInfo);
		logger.info("addDataStoreD2DListRR call dataStoreGetNodeListByShareFolderRR end");
		
	    if(backupDataStoreD2D == null)
		{
	    	logger.info("addDataStoreD2DListRR get null node in path:" + connInfo.getDestination());
	    	return;
		}
    	for (int i=0; i < backupDataStoreD2D.length; i++)
    	{
    		BackupD2D backupD2D = convert2BackupD2D(backupDataStoreD2D[i], dataStoreStatus, dataStoreSettingInfo, backupDataStoreD2D.length);
    		/* overwrite plan/policy/login/protocol/port/VM info with D2D registration info */
        	for (int j=0; j<retClientsTmp.size(); j++){
        		if ((backupD2D.getDatastoreUUID().equalsIgnoreCase(retClientsTmp.get(j).getDatastoreUUID()))&&
        				(backupD2D.getFullBackupDestination().equalsIgnoreCase(retClientsTmp.get(j).getFullBackupDestination()))){
        			BackupD2D bd = retClientsTmp.get(j);
        			backupD2D.setPlanUUID(bd.getPlanUUID());
        			backupD2D.setPolicyUUID(bd.getPolicyUUID());
        			backupD2D.setLoginUUID(bd.getLoginUUID());
        			backupD2D.setProtocol(bd.getProtocol());
        			backupD2D.setPort(bd.getPort());
        			backupD2D.setVm(bd.isVm());
        			backupD2D.setVmUUID(bd.getVmUUID());
        			backupD2D.setVmHostName(bd.getVmHostName());
        			break;
        		}
        	}
        	if (StringUtil.isEmptyOrNull(backupD2D.getD2dSid())) {
                logger.error("addDataStoreD2DList backend return the d2d sid is null");
            }
        	// mark reverse replication nodes
        	ReverseReplicationUtil.getInstance().MarkRevRepNode(backupD2D);
        	// check whether should add to the final node list
        	// node types: 1 normal node, 2 reverse replication node, 3 both
        	boolean isSameNodeExistInList = false;
    		for(BackupD2D item : retClients)
    		{
    			// Only the first entry that ReverseReplicationUtil counts as the same node is
    			// updated. A type 2 entry takes the new destination; type 1 or 2 becomes 3, and
    			// type 3 is left as is. A type 2 entry meeting its node again thus becomes type 3
    			// with the newer destination.
    			if(ReverseReplicationUtil.getInstance().isSameNodeRevRepAndOriginal(item, backupD2D)){
    				isSameNodeExistInList = true;
    				// update destination
    				if(item.getRevRepNodeType() == 2)
    					item.setFullBackupDestination(backupD2D.getFullBackupDestination());
    				//update node type
    				if((item.getRevRepNodeType() == 2) 
    						|| (item.getRevRepNodeType() == 1) )
    					item.setRevRepNodeType(3);
    				break;
    			}
    		}
    		
    		// A node seen for the first time gets type 2 when MarkRevRepNode flagged it as reverse
    		// replication, else type 1.
    		if(!isSameNodeExistInList){
    			if(backupD2D.isRevRep())
        			backupD2D.setRevRepNodeType(2);
    			else
    				backupD2D.setRevRepNodeType(1);
    			retClients.add(backupD2D);
    		}
    	}
	    logger.info("addDataStoreD2DList end datastoreUUID is:" + datastoreUUID);		
	}
	
	
	/**
	 * @param datastoreUUID dataStore's name; if empty, the clients of all data stores are returned
	 * @return the client list including reverse replication nodes, collected separately for each data store
	 * @throws ServiceException
	 */
	public List<BackupD2D> getRegistedClientListRR(String datastoreUUID)
			throws ServiceException {
		// Same flow as getRegistedClientList(String), but through addDataStoreD2DListRR. Reverse
		// replication and original copies of a node are therefore folded into one entry of type 1,
		// 2 or 3 before the latest-backup reduction.
		logger.info("getRegistedClientList begin datastoreUUID is:" + datastoreUUID);
		List<BackupD2D> retClients = new ArrayList<BackupD2D>();
		HashMap<BackupD2D, BackupD2D> retMapClients = new HashMap<BackupD2D, BackupD2D>();
		
		RPSNativeFacade facade = getInstance().getRPSNativeFacade();
		List<BackupD2D> retClientsTmp = getRegistedClientListFromRemoteRPSRole();
		logger.info("getRegistedClientList call getRegistedClientListFromRemoteRPSRole end");
		DataStoreSettingInfo dataStoreSettingInfo[] = null;
		
		logger.info("Get status list - begin");
		DataStoreStatusListElem[] dataStoreStatusList = getInstance().getRPSNativeFacade().DataStoreGetStatusList();
		logger.info("Get status list - end");
		
		//if datastoreUUID is "",return all data store clients
		if( StringUtil.isEmptyOrNull(datastoreUUID))
		{
			dataStoreSettingInfo = facade.DataStoreGetInstance("");
			if(dataStoreSettingInfo != null && dataStoreSettingInfo.length > 0)
			{
				logger.info( "getRegistedClientList call DataStoreGetInstance end");
				for(int i=0; i < dataStoreSettingInfo.length;i++)
		    	{
					addDataStoreD2DListRR(retClientsTmp, retClients, dataStoreSettingInfo[i], dataStoreStatusList);
		    	}
			}
		}
		else
		{
			dataStoreSettingInfo = facade.DataStoreGetInstance(datastoreUUID);
			if(dataStoreSettingInfo != null && dataStoreSettingInfo.length != 0)
				addDataStoreD2DListRR(retClientsTmp, retClients, dataStoreSettingInfo[0], dataStoreStatusList);
		}
		
		// keep only the entry with the latest backup time for each node
		for (int i = 0; i < retClients.size(); i++) {
			BackupD2D newNode = retClients.get(i);
			BackupD2D oldNode = retMapClients.get(newNode);
			if ((oldNode == null)
					|| (oldNode.getLastBackupTime() < newNode
							.getLastBackupTime())) {
				retMapClients.put(newNode, newNode);
			}
		}
		
		retClients.clear();
		retClients.addAll(retMapClients.values());
		appendD2DInfoWithPurging(retClients);
		logger.info( "getRegistedClientList end datastoreUUID is:" + datastoreUUID);
		return retClients;
	}	
	
	/**
	 * Adds one summary per registered node of the given server. The full data store list is
	 * fetched again on each call, so getRegistedClientList() fetches it once per server; if it
	 * fails, this server adds nothing. Nodes without a policy UUID, with a failing or missing
	 * policy, or whose policy's store is not found are skipped with a log entry.
	 */
	private void addRegistedClientSummary(List<BackupD2D> backupD2DList, RPSD2DServerInfo serverInfo){
		if (serverInfo == null)
			return;
		if (logger.isDebugEnabled())
			logger.debug("get data store instance start");
		DataStoreSettingInfo dsInfos[] = null;  
		try {
			dsInfos = RPSDataStoreManager.getInstance().getDataStoreInstance(null);
		} catch (Throwable e) {
			logger.error(e);
		}
		if (logger.isDebugEnabled())
			logger.debug("get data store instance end");
		
		if (dsInfos == null){
			logger.error("Can not get data store info");
			return;
		}
		// The cast requires the remote role to return a CopyOnWriteArrayList. Iterating it walks a
		// snapshot, so registrations that change meanwhile do not disturb the loop.
		CopyOnWriteArrayList<RPSD2DServerInfo> clients = (CopyOnWriteArrayList<RPSD2DServerInfo>)RPSCommonFunction.getInstance().GetRemoteRPSRole().getRemoteD2DList(serverInfo.getClientUUID());
		if (clients == null){
			return;
		}
		for (RPSD2DServerInfo client : clients) {
			if (StringUtil.isEmptyOrNull(client.GetPolicyUUID())) {
				logger.error("Policy uuid is null for client: "
						+ client.getClientName());
				continue;
			}
			RPSPolicy policy = null;
			try {
				policy = RPSPolicyManager.getInstance().getRPSPolicy(
						client.GetPolicyUUID());
			} catch (Exception e) {
				logger.error(e);
				continue;
			}
			if (policy == null) {
				logger.error("Policy not found for client: "
						+ client.getClientName());
				continue;
			}
			DataStoreSettingInfo info = null;
			// Stores are matched by name without case; the first match wins.
			for (DataStoreSettingInfo di : dsInfos) {
				if (di.getDatastore_name().equalsIgnoreCase(
						policy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName())) {
					info = di;
					break;
				}
			}
			if (info == null) {
				logger.warn("there is a client don't have the related data store: client name["
						+ client.getClientName()
						+ "], policy uuid["
						+ client.GetPolicyUUID() + "]");
			} else {
				BackupD2D backupD2D = new BackupD2D();
				backupD2D.setDatastoreName(info.getDisplayName());
				backupD2D.setDatastoreUUID(info.getDatastore_name());
				if (info.getDSCommSetting() != null) {
					backupD2D.setDesPassword(info.getDSCommSetting()
							.getPassword());
					backupD2D.setDestination(info.getDSCommSetting()
							.getStoreSharedName());
					backupD2D
							.setDesUsername(info.getDSCommSetting().getUser());
				}
				backupD2D.setFullBackupDestination(client.getBackupDestination());
				backupD2D.setPolicyUUID(client.GetPolicyUUID());
				backupD2D.setPlanUUID(policy.getPlanUUID());
				backupD2D.setHostname(client.getClientName());
				backupD2D.setClientUUID(client.getClientUUID());
				// The login UUID is stored in its encrypted form, produced by
				// RPSCommonUtil.encryptStr.
				backupD2D.setLoginUUID(RPSCommonUtil.encryptStr(client.GetLoginUUID()));
				backupD2D.setPort(client.GetD2DPort());
				backupD2D.setProtocol(client.GetD2DProtocol());
				backupD2D.setD2dSid(client.getD2dSID());
				backupD2D.setVm(client.isVM());
				// A node counts as replicated when it carries a source server UUID; getBackupD2D
				// skips such nodes.
				if(StringUtil.isEmptyOrNull(client.getSourceServerUUID()))
					backupD2D.setReplicatedClient(false);
				else
					backupD2D.setReplicatedClient(true);
				backupD2D.setVmUUID(client.getVmUUID());
				
				
				// A VM without a host name gets a label from the unknown_vm message, built from
				// its D2D name cut before the first @. For example, vm01@host gives vm01, while a
				// name that starts with @ or has none is used whole.
				if(client.isVM() && StringUtil.isEmptyOrNull(client.getVmHostName())){
					String vmHostName = client.GetD2DName();
					int index = vmHostName.indexOf("@");
					if(index > 0)
						vmHostName = vmHostName.substring(0, index);
					String unknown_vm = WebServiceMessages.getResource("unknown_vm", vmHostName);
					backupD2D.setVmHostName(unknown_vm);
				}else
				{
					backupD2D.setVmHostName(client.getVmHostName());
				}
				backupD2DList.add(backupD2D);
			}
		}
	}
	
	
	/**
	 * @param jobNo job number, 0 for all jobs
	 * @param start index of the first log
	 * @param count number of logs
	 * @return the activity logs, or null on error
	 */
	public ActivityLogResult getJobActivityLogs(long jobNo, int start, int count) {
		// Fetches one page of logs through BaseService's native facade, passing an empty string as
		// the second argument, and converts them; the total count lets callers page. Any Throwable
		// is logged and null returned, so callers must handle null.
		logger.debug("getActivityLogs - start");
		logger.debug("start:" + start);
		logger.debug("count:" + count);
		try {
			ActivityLogResult result = new ActivityLogResult();
			JActivityLogResult jActivityLogResult = BaseService.getNativeFacade().getRPSJobActivityLogs(jobNo, "", start, count);
			ActivityLog[] logs = activityLogConverter.convert(jActivityLogResult
					.getLogs().toArray(new JActivityLog[0]));
			result.setLogs(logs);
			result.setTotalCount(jActivityLogResult.getTotalCount());
			if (logger.isDebugEnabled()) {
				logger.debug(StringUtil.convertArray2String(result.getLogs()));
			}
			logger.debug("getActivityLogs - end");
			return result;
		} catch (Throwable e) {
			logger.error("getActivityLogs()", e);
			return null;
		}
	}

	public ActivityLogResult getActivityLogs(int start, int count) {
		// Job number 0 selects the logs of all jobs.
		return this.getJobActivityLogs(0, start, count);
	}
	
	public ExecutorService getThreadPool(){
		// Shared pool of the singleton; once cleanupThreads has run, it rejects new tasks.
		return pool;
	}
	
	public void cleanupThreads() {
		// Stops the shared pool with shutdownNow, which interrupts running tasks and drops queued
		// ones, then the job queue pool, then the pending job thread. It does not wait for any of
		// them to end.
		logger.info("Shutdown RPS thread pool");
		getThreadPool().shutdownNow();
		RPSJobQueue.shutDownThreadPool();
		RPSPendingJobThread.getInstance().shutDown();
	}
	
	 /**
     * RPS webservice API for D2D to register its known IPs
     * @param d2dUUID       D2D client id on RPS
     * @param ipList the known IPv4/IPv6 addresses/hostnames
     */
    public void updateD2DIPList(String d2dUUID, List<String> ipList)
    {
        // A null or empty UUID is logged and ignored. The IP list is passed to the RPS role
        // without checks, null included.
        if (StringUtil.isEmptyOrNull(d2dUUID))
        {
            logger.error("Invalid d2d uuid");	            
            return;
        }
        RPSCommonFunction.getInstance().GetRPSRole().updateD2DIPList(d2dUUID, ipList);
    }
    
    public FlashJobHistoryResult getJobHistory(long start, long request, FlashJobHistoryFilter filter) {
    	// Converts the filter to its native form, reads request rows from the common native layer
    	// starting at start, and converts the result back.
    	JJobHistoryResult result = CommonNativeInstance.getICommonNative().getJobHistory(start, request, JobHistoryConverter.converFlashFilterToJFilterCol(filter));
    	return JobHistoryConverter.convertJResultToFlashResult(result);
    }
    
    public static void purgeHistoryforPolicy(String rpsPolicyId){
    	// Removes every node registered under the policy from the local RPS role.
    	RPSRole rpsRole = RPSCommonFunction.getInstance().GetRPSRole();
    	rpsRole.removeClientByPolicy(rpsPolicyId);
    }
    
    public NetworkPath[] getMappedNetworkPath(String userName) throws ServiceException {
    	// Converts the native list of paths mapped for the user into an array; the facade's list
    	// must not be null here.
    	List<NetworkPath> pathList = nativeFacade.getNetworkPathForMappedDrive(userName);
    	NetworkPath[] pathArr = pathList.toArray(new NetworkPath[0]);
    	logger.debug("Mapped network path: " + StringUtil.convertArray2String(pathArr));
    	return pathArr;
    }
    
    private boolean getBackupD2D(DataStoreInfo dsInfo, String clientUUID, boolean bFromMem) throws ServiceException
    {
	    // Fills dsInfo from the first listed node whose client UUID matches through
	    // RPSDataStoreUtil.isSameString and that is not a replicated client, and reports whether
	    // one was found. bFromMem true uses registration records only; false scans every store
	    // through getRegistedClientList(""), which may throw.
	    boolean bFind = false;
	    //get clients from backup instances
	    List<BackupD2D> backupD2DLst = null;
	    if (bFromMem) {
		    backupD2DLst = getRegistedClientList();
	    } else {
	    	backupD2DLst = getRegistedClientList("");
	    }
	    
	    if ( backupD2DLst != null && backupD2DLst.size() > 0 )
	    {            
	    	for (int i=0;i<backupD2DLst.size();i++)
	    	{
	    		if( RPSDataStoreUtil.isSameString(backupD2DLst.get(i).getClientUUID(), clientUUID) && 
	    				(!backupD2DLst.get(i).isReplicatedClient()))
	    		{                	
	    			dsInfo.setDesPassword(backupD2DLst.get(i).getDesPassword());
	    			dsInfo.setDesUser(backupD2DLst.get(i).getDesUsername());
	    			dsInfo.setDsID(backupD2DLst.get(i).getDatastoreUUID());
	    			dsInfo.setFullBackupDestination(backupD2DLst.get(i).getFullBackupDestination());
	    			bFind = true;
	    			logger.info( "getDataStoreInfo4Lightintegration - find the matched BackupD2D from getRegistedClientList() successfully" + bFromMem);
	    			break;
	    		}
	    	}
	    }
	    return bFind;
    }

    public DataStoreInfo getDataStoreInfoByClient(String clientUUID) throws ServiceException
    {
        // Tries the registration lookup first and scans stores only when it finds nothing. A found
        // node gets the store path and the store's encryption password, encrypted here, from the
        // first instance for its store UUID. An unknown node yields null, while a null clientUUID
        // yields an empty DataStoreInfo, so callers must handle both.
        DataStoreInfo dsInfo = new DataStoreInfo();
        if (clientUUID != null )
        {
            //get clients from backup instances
            boolean bFind = getBackupD2D(dsInfo, clientUUID, true);
            if( !bFind )
            {
            	//try to get it from backend
            	bFind = getBackupD2D(dsInfo, clientUUID, false);
            }

            if( bFind )
            {
                //data store from backup instance
                DataStoreSettingInfo[] dataStoreSettingInfo = nativeFacade.DataStoreGetInstance(dsInfo.getDsID());
            	if(dataStoreSettingInfo != null && dataStoreSettingInfo.length > 0)
            	{
                    dsInfo.setDsPassword(CommonNativeInstance.getICommonNative().encrypt(dataStoreSettingInfo[0].getEncryptionPwd()));
                    dsInfo.setDsCommonPath(dataStoreSettingInfo[0].getDSCommSetting().getStorePath());   
            	}
            	else
            	{
            		logger.error("getDataStoreInfo4Lightintegration - call DataStoreGetInstance failed");
            	}
            }
            else
            {
                dsInfo = null;                      
            }       
        }
        else
        {
            logger.error( "getDataStoreInfo4Lightintegration - Invalid parameters" );
        }

        return dsInfo;
    }  
    
    public DataStoreInfo getDataStoreInfoByClient(String clientUUID, String dsUUID) throws ServiceException
    {
    	// The store must exist; otherwise an empty DataStoreInfo is returned. The encryption
    	// password is copied without the encrypt step that the single-argument form applies. A
    	// node registered in the local role takes credentials from the store and its destination
    	// from the registration. Other nodes are searched in a scan of this store by exact,
    	// case-sensitive client UUID, and with no match only the store fields are set.
    	logger.info("Get data store info with client uuid: " + clientUUID 
    			+ ", data store UUID: "+ dsUUID);
    	
    	DataStoreInfo dsInfo = new DataStoreInfo();
    	DataStoreSettingInfo[] info = RPSDataStoreManager.getInstance().getDataStoreInstance(dsUUID);
    	
    	//make sure the store exists
    	if(null == info || info.length < 1)
    	{
    		logger.error("Failed to retrieve data store.");
    		return dsInfo;
    	}
    	
    	dsInfo.setDsPassword(info[0].getEncryptionPwd());
        dsInfo.setDsCommonPath(info[0].getDSCommSetting().getStorePath()); 
        
    	RPSD2DServerInfo client = RPSCommonFunction.getInstance().GetRPSRole().getD2D(dsUUID, clientUUID);
    	if (null != client) {
    		logger.info("This is a registered node which can be found in RemoteRPSConfiguration.xml");
    		if (null != info && info.length > 0)
    		{
        		dsInfo.setDesPassword(info[0].getDSCommSetting().getPassword());
        		dsInfo.setDesUser(info[0].getDSCommSetting().getUser());
        		dsInfo.setDsID(dsUUID);
        		dsInfo.setFullBackupDestination(client.getBackupDestination());
        	}
    	}
    	else
    	{
    		logger.info("This is not a registered node, will retrieve it from backend");
    		List<BackupD2D> backupD2DLst = getRegistedClientList(dsUUID);
    		if (null != backupD2DLst && backupD2DLst.size() > 0) {
	            for (int i = 0; i < backupD2DLst.size(); i++) {
	                //get the matched client
	                if (backupD2DLst.get(i).getClientUUID().equals(clientUUID)) {
	                    dsInfo.setDesPassword(backupD2DLst.get(i).getDesPassword());
	                    dsInfo.setDesUser(backupD2DLst.get(i).getDesUsername());
	                    dsInfo.setDsID(backupD2DLst.get(i).getDatastoreUUID());
	                    dsInfo.setFullBackupDestination(backupD2DLst.get(i).getFullBackupDestination());
	                    logger.info("Find the matched BackupD2D from backend successfully.");
	                    break;
	                }
	            }
    		}
    	}
    	
    	return dsInfo;
    }  
    
    public static String getClientQueue(String uuid) {
    	// Queue name for a client: RPSFsCatalogService's catalog job queue prefix followed
    	// directly by the UUID, with no separator added.
    	return RPSFsCatalogService.FSCatalog_JOB_QUEUE_PREFIX + uuid;
    }
    
	private void appendD2DInfoWithIntegral(List<BackupD2D> d2ds) {
		// Asks the native facade which nodes are intact in their store. Credentials and store path
		// come from the first entry's data store, so all entries must belong to that store. Each
		// request carries the SID, the destination joined to the store path, and the raw
		// destination as identifier.
		if (null == d2ds || d2ds.size() == 0)
			return;
		RPSNativeFacade facade = RPSCommonService.getInstance()
				.getRPSNativeFacade();
		DataStoreStatusListElem[] dataStoreStatusListElem = RPSDataStoreManager
				.getInstance()
				.getDataStoreStatus(d2ds.get(0).getDatastoreUUID());
		String userName = dataStoreStatusListElem[0].getDataStoreSetting()
				.getDSCommSetting().getUser();
		String pwd = dataStoreStatusListElem[0].getDataStoreSetting()
				.getDSCommSetting().getPassword();
		String destination = dataStoreStatusListElem[0].getDataStoreSetting()
				.getDSCommSetting().getStorePath();
		List<JNodeInfoWithIntegral> nodes = new ArrayList<JNodeInfoWithIntegral>();
		for (BackupD2D d2d : d2ds) {
			JNodeInfoWithIntegral node = new JNodeInfoWithIntegral();
			node.setD2dSid(d2d.getD2dSid());
			node.setFullBackupDestination(RPSCommonUtil
					.appendHostNameToDestination(destination,
							d2d.getFullBackupDestination()));
			node.setIdentifier4MigrateNode(d2d.getFullBackupDestination());
			nodes.add(node);
		}
		// The native call sets each node's integral flag in place. Results are matched back on
		// identifier, without case, and on SID; entries with no match keep their flag.
		facade.GetNodesIntegrityInDataStore(nodes, userName, pwd, destination);
		for (JNodeInfoWithIntegral node : nodes) {
			for (BackupD2D d2d : d2ds) {
				if (d2d.getFullBackupDestination().equalsIgnoreCase(
						node.getIdentifier4MigrateNode())
						&& d2d.getD2dSid().equals(node.getD2dSid())) {
					d2d.setIntegral(node.isIntegral());
					break;
				}
			}
		}
	}
	
	private void appendD2DInfoWithPurging(List<BackupD2D> d2ds) {
		if (null == d2ds || d2ds.size() == 0)
			return;

		// Flags are cleared first, so an entry that is no longer locked loses a flag set by an
		// earlier call.
		for (BackupD2D d2d : d2ds) {
			d2d.setPurging(false);
		}
		
		// The purging list is looked up for each entry's own data store.
		for (BackupD2D d2d : d2ds) {
			// The lock list is fetched once per entry, even when several entries share a store.
			LinkedList<String> purgingNodes = RPSSimpleJobLock.getPurgingNodesOnDataStore(d2d.getDatastoreUUID());
			for(String node : purgingNodes) {
				// A node counts as purging when its SID or its full destination equals a lock
				// entry.
				if (d2d.getD2dSid().equals(node) || d2d.getFullBackupDestination().equals(node)) {
					d2d.setPurging(true);
					break;
				}
			}
		}
	}
	
	public RPSDataStoreVolumeSize getVolumeSize4DataStore() throws ServiceException {
		// Collects one path per store, the GDD data store path for GDD stores and the common store
		// path otherwise. The native facade then computes capacity and used space over those
		// paths. With no stores the method returns null.
		DataStoreSettingInfo[] dsInfos = RPSDataStoreManager.getInstance().getDataStoreInstance(null);
		if (dsInfos == null || dsInfos.length == 0)
			return null;
		List<String> dsPaths = new ArrayList<String>();
		for (DataStoreSettingInfo info : dsInfos) {
			if (info.getEnableGDD() > 0) {
				dsPaths.add(info.getGDDSetting().getDataStorePath());
			} else {
				dsPaths.add(info.getDSCommSetting().getStorePath());
			}
		}
		JDataStoreVolumeSize jStorageSize = nativeFacade.getMaxStorageCapacity(dsPaths);
		RPSDataStoreVolumeSize result = new RPSDataStoreVolumeSize();
		result.setCapacitySapce(jStorageSize.getUlCapacitySize());
		result.setUsedSpace(jStorageSize.getUlUsedSpace());
		return result;
	}
	
	public List<BackupD2D> getRegistedNode4AssuredRecovery(String dataStoreUUID) {
		// Returns null, not an empty list, when the local role has no nodes for the store. Each
		// entry carries only client UUID, host name and full destination.
		List<RPSD2DServerInfo> clients = RPSCommonFunction.getInstance().GetRPSRole().getD2DList(dataStoreUUID);
		if (clients == null || clients.isEmpty()) {
			return null;
		}
		List<BackupD2D> d2dList = new ArrayList<BackupD2D>(clients.size());
		for (RPSD2DServerInfo client : clients) {
			BackupD2D d2d = new BackupD2D();
			d2d.setClientUUID(client.getClientUUID());
			d2d.setHostname(client.getClientName());
			d2d.setFullBackupDestination(client.getBackupDestination());
			d2dList.add(d2d);
		}
		
		return d2dList;
	}
	
	public long isRPSComFolderInSMB(String dataStoreGuid)
	{
		// Passes the native facade's numeric answer for the store back unchanged.
		RPSNativeFacade facade = getInstance().getRPSNativeFacade();
		return facade.isRPSComFolderInSMB(dataStoreGuid);
	}
}
