/*
 * Runs the lifecycle of RPS data stores (create, import, modify, remove, start and stop) by
 * calling the native facade. Each in-progress operation is recorded in a map of pending operations
 * that is saved to an XML configuration file. startDataStore and stopDataStore refuse a store that
 * still has an entry there, and status queries show the pending state in place of the native one.
 * Outcomes go out through reportDataStoreStatusInternal to ListenerManager, and added stores also
 * go to registered listeners. Per-store email alert settings are kept as XML files with encrypted
 * passwords, and sendEmail alerts only when the threshold state changes. The singleton shares the
 * pending map, per-store locks, the last alert state and the monitor thread.
 */
package com.ca.arcflash.rps.webservice.datastore;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.listener.manager.ListenerManager;
import com.ca.arcflash.listener.service.event.DatastoreStatusChangeEventArg;
import com.ca.arcflash.listener.service.event.FlashEvent;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSContext;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreHealthStatus;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreStatus;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreCommonInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreEmailAlertSettings;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreOperationElement;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreOperationParams;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreRolePath;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.ds.HashRoleEnvInfo;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.service.RPSJobMonitorService;
import com.ca.arcflash.rps.webservice.util.RPSActivityLogUtil;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;
import com.ca.arcflash.service.ServiceContext;
import com.ca.arcflash.service.common.WebServiceErrorMessages;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.jni.CommonNativeInstance;
import com.ca.arcflash.service.util.EmailHelper;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.edge.email.CommonEmailInformation;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFaultBean;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.mail.MessagingException;
import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;

public class RPSDataStoreManager
{
	private static final Logger logger = Logger.getLogger(RPSDataStoreManager.class);
	private RPSDataStoreValidator	rpsDataStoreValidator = new RPSDataStoreValidator();
	/**
	 * In-memory copy of the pending-operation map, keyed by data store ID.
	 * getSerializedDataStoreFile reloads it from the configuration file, and serializedToDisk and
	 * deleteEntryFromSerializedDataStoreFile write it back. Each of these holds the class-level
	 * lock. An entry exists only while an operation on that store is in progress, or until a
	 * handler or NotifyCPM removes it.
	 */
	private RPSDataStoreSerializedMap dsMap = new RPSDataStoreSerializedMap();
	/**
	 * Eagerly created singleton. The constructor is protected, so callers in this code reach the
	 * shared state through getInstance.
	 */
	private static final RPSDataStoreManager instance = new RPSDataStoreManager();
	/**
	 * Bare file name. GetConfigurationFile prefixes it with
	 * RPSDataStoreUtil.GetConfigurationPath() to get the location of the pending-operation map.
	 */
	protected static String configFile = "RPSDataStoreConfiguration.xml";
	
	/**
	 * Listeners registered through addDataStoreEventListener. In this class fireDataStoreEvent is
	 * only called with Add, after a create or an import, including when the start step failed.
	 */
	private List<DataStoreEventListener> listeners = new ArrayList<DataStoreEventListener>();
	
	/**
	 * Chooses which callback fireDataStoreEvent calls on each listener.
	 */
	private enum DataStoreEvent {
		Add,
		Remove,
		Modify
	}
	
	/**
	 * Handle to the thread that runs RPSDataStoreStatusMonitor. It stays null until
	 * startDataStoreStatusMonitor runs, and stopDataStoreStatusMonitor checks for that before
	 * interrupting.
	 */
	private Thread				thread				= null;		
	/**
	 * One lock per data store ID, created lazily by getLock and never removed. It guards the
	 * delete-and-rewrite of that store's email alert settings file.
	 */
	private Map<String, Lock> lockPool = new HashMap<String, Lock>();
	/**
	 * Threshold state as of the last alert that was sent successfully for each store ID. sendEmail
	 * compares the fresh state with this entry to decide whether anything changed. The entry is
	 * replaced only after a send succeeds, so a failed send is retried on the next call.
	 */
	private Map<String, DataStoreThresholdStatus> mailStatus = new HashMap<String, DataStoreThresholdStatus>();
	
	/**
	 * Prefix of each per-store email settings file name. For example, ID "abc" gives
	 * DataStore_abc.xml under the data store setting path.
	 */
	private final String setting_prefix = "DataStore_";
	/**
	 * Created once in the constructor from a JAXB context for DataStoreEmailAlertSettings. It and
	 * the unmarshaller stay null if that context cannot be built.
	 */
	private Marshaller datastoreMarshaller ;
	private Unmarshaller datastoreUnmarshaller;

	/**
	 * Holds one evaluation of free-space and memory thresholds for a store. There is a warning
	 * flag and an error flag for each of the common, hash, hash memory, index and data roles.
	 * checkThreshold fills it, and sendEmail compares two of them to detect a change. All flags
	 * start false, so a role that was never checked counts as below threshold.
	 */
	class DataStoreThresholdStatus {
		/**
		 * Part of the structure, but checkThreshold does not set it here, so it stays false unless
		 * a caller sets it.
		 */
		private boolean gddEnabled;
		
		// Common Path
		private boolean commonPathWarningThresholdReached;
		private boolean commonPathErrorThresholdReached;
		
		// Hash Path
		private boolean hashPathWarningThresholdReached;
		private boolean hashPathErrorThresholdReached;
		
		// Hash Path Memory
		private boolean hashMemWarningThresholdReached;
		private boolean hashMemErrorThresholdReached;
		
		// Index Path
		private boolean indexPathWarningThresholdReached;
		private boolean indexPathErrorThresholdReached;

		// Data Path
		private boolean dataPathWarningThresholdReached;
		private boolean dataPathErrorThresholdReached;

		public boolean isGddEnabled() {
			return gddEnabled;
		}

		public void setGddEnabled(boolean gddEnabled) {
			this.gddEnabled = gddEnabled;
		}

		public boolean isCommonPathWarningThresholdReached() {
			return commonPathWarningThresholdReached;
		}

		public void setCommonPathWarningThresholdReached(
				boolean commonPathWarningThresholdReached) {
			this.commonPathWarningThresholdReached = commonPathWarningThresholdReached;
		}

		public boolean isCommonPathErrorThresholdReached() {
			return commonPathErrorThresholdReached;
		}

		public void setCommonPathErrorThresholdReached(
				boolean commonPathErrorThresholdReached) {
			this.commonPathErrorThresholdReached = commonPathErrorThresholdReached;
		}

		public boolean isHashPathWarningThresholdReached() {
			return hashPathWarningThresholdReached;
		}

		public void setHashPathWarningThresholdReached(
				boolean hashPathWarningThresholdReached) {
			this.hashPathWarningThresholdReached = hashPathWarningThresholdReached;
		}

		public boolean isHashPathErrorThresholdReached() {
			return hashPathErrorThresholdReached;
		}

		public void setHashPathErrorThresholdReached(
				boolean hashPathErrorThresholdReached) {
			this.hashPathErrorThresholdReached = hashPathErrorThresholdReached;
		}

		public boolean isHashMemWarningThresholdReached() {
			return hashMemWarningThresholdReached;
		}

		public void setHashMemWarningThresholdReached(
				boolean hashMemWarningThresholdReached) {
			this.hashMemWarningThresholdReached = hashMemWarningThresholdReached;
		}

		public boolean isHashMemErrorThresholdReached() {
			return hashMemErrorThresholdReached;
		}

		public void setHashMemErrorThresholdReached(
				boolean hashMemErrorThresholdReached) {
			this.hashMemErrorThresholdReached = hashMemErrorThresholdReached;
		}

		public boolean isIndexPathWarningThresholdReached() {
			return indexPathWarningThresholdReached;
		}

		public void setIndexPathWarningThresholdReached(
				boolean indexPathWarningThresholdReached) {
			this.indexPathWarningThresholdReached = indexPathWarningThresholdReached;
		}

		public boolean isIndexPathErrorThresholdReached() {
			return indexPathErrorThresholdReached;
		}

		public void setIndexPathErrorThresholdReached(
				boolean indexPathErrorThresholdReached) {
			this.indexPathErrorThresholdReached = indexPathErrorThresholdReached;
		}

		public boolean isDataPathWarningThresholdReached() {
			return dataPathWarningThresholdReached;
		}

		public void setDataPathWarningThresholdReached(
				boolean dataPathWarningThresholdReached) {
			this.dataPathWarningThresholdReached = dataPathWarningThresholdReached;
		}

		public boolean isDataPathErrorThresholdReached() {
			return dataPathErrorThresholdReached;
		}

		public void setDataPathErrorThresholdReached(
				boolean dataPathErrorThresholdReached) {
			this.dataPathErrorThresholdReached = dataPathErrorThresholdReached;
		}
		
		/**
		 * True when any of the ten flags is set. The two methods below split this by level, and
		 * sendEmail uses them to detect an escalation from warning only to error.
		 */
		public boolean hasReachedThreshold() {
			return commonPathWarningThresholdReached || commonPathErrorThresholdReached
					|| hashPathWarningThresholdReached || hashPathErrorThresholdReached
					|| hashMemWarningThresholdReached || hashMemErrorThresholdReached
					|| indexPathWarningThresholdReached || indexPathErrorThresholdReached
					|| dataPathWarningThresholdReached || dataPathErrorThresholdReached;
		}
		
		public boolean hasReachedWarningThreshold() {
			return commonPathWarningThresholdReached || hashPathWarningThresholdReached
					|| hashMemWarningThresholdReached || indexPathWarningThresholdReached
					|| dataPathWarningThresholdReached;
		}
		
		public boolean hasReachedErrorThreshold() {
			return commonPathErrorThresholdReached || hashPathErrorThresholdReached
					|| hashMemErrorThresholdReached || indexPathErrorThresholdReached
					|| dataPathErrorThresholdReached;
		}
	}

	/**
	 * Builds the JAXB marshaller and unmarshaller used only for the email alert settings files. A
	 * failure is only logged, which leaves both null, and the singleton is still created.
	 */
	protected RPSDataStoreManager()
	{
		try {
			JAXBContext jaxbContext =  JAXBContext.newInstance(DataStoreEmailAlertSettings.class);
			datastoreMarshaller = jaxbContext.createMarshaller();
			datastoreUnmarshaller = jaxbContext.createUnmarshaller();
		} catch (JAXBException e) {
			logger.error("Failed to create DataStore email setting marshaller and unmarshaller", e);
			e.printStackTrace();
		}
	}
	
	public static RPSDataStoreManager getInstance()
	{
		return instance;
	}
	
	/**
	 * Asks the native layer for the hash machine configuration as an XML string and unmarshals it
	 * into HashRoleEnvInfo. It logs physical and free memory at info level.
	 */
	public HashRoleEnvInfo getHashRoleEnvInfo()
	{
		String xmlstr = null;
		logger.debug("RPSDataStoreManager.getHashRoleEnvInfo - start");
		
		// The native call and the unmarshal sit in separate try blocks so their failures carry
		// different log tags. Both are still turned into a server exception for the caller.
		try {
			
			xmlstr = RPSCommonService.getInstance().getRPSNativeFacade()
					.DataStoreGetHashMachineConf();
		}
		catch (Throwable e) {
			logger.error("RPSDataStoreManager.getHashRoleEnvInfo1 - got exception:", e);
			throw RPSCommonUtil.processServerException(e);
		}
		
		try {
			HashRoleEnvInfo info = CommonUtil.unmarshal(xmlstr,HashRoleEnvInfo.class);	
			logger.info("RPSDataStoreManager.getHashRoleEnvInfo - physMemory:" + info.getPhysMemory().toString() +", FreeMemory:" + info.getFreeMemory().toString());
			logger.debug("RPSDataStoreManager.getHashRoleEnvInfo - end");
			return info;
		}
		catch(JAXBException e) {
			logger.error("RPSDataStoreManager.getHashRoleEnvInfo2 - got exception:", e);
			throw RPSCommonUtil.processServerException(e);
		}
		
	}
	
	/**
	 * Add and start datastore.
	 * @param storeSettings
	 * @return DataStoreSettingInfo
	 */
	public DataStoreSettingInfo addDataStoreInstance(DataStoreSettingInfo storeSettings) {
		// Start failures are recorded in these three locals instead of aborting the add. Once the
		// data store exists natively, a failed start still returns the settings and is reported as
		// a status change afterwards.
		boolean bStartSuccess = true;
		EdgeServiceFaultBean exception = null;
		// Default state reported when the start fails. It becomes UNKNOWN only when the fault code
		// says the data store service is inactive.
		DataStoreRunningState dataStoreRunningState = DataStoreRunningState.STOPPED;
		try{
			logger.info("RPSDataStoreManager.addDataStoreInstance - start");
			DataStoreOperationElement opElement = null;			
			
			// Prepares the incoming settings for CREATE before validation, so the validator sees
			// the same form the native add will receive.
			RPSDataStoreUtil.preProcessDataStoreInfo(storeSettings,DataStoreOperation.CREATE);
			logger.info("RPSDataStoreManager.addDataStoreInstance - commonshare1" + storeSettings.getDSCommSetting().getStoreSharedName());
			// Validation runs before any native call. A failure here exits through the outer catch
			// without creating anything.
			rpsDataStoreValidator.validateRPSDataStore(storeSettings, null, DataStoreOperation.CREATE, null);
			
			logger.info("RPSDataStoreManager.DataStoreAddInstance - start");
			// Creates the data store natively, then asks the status monitor to fetch threshold
			// values for it.
			RPSCommonService.getInstance().getRPSNativeFacade().DataStoreAddInstance(storeSettings);
			RPSDataStoreStatusMonitor.getInstance().trigerDSThresholdRetrieving();
			/***********************************************************************
			 * Step2: Start datastore service
			 **********************************************************************/
			opElement = new DataStoreOperationElement();
			opElement.setDataStoreUUID(storeSettings.getDatastore_name());
			IRPSDataStoreOperation iRPSDataStoreOperation = new RPSDataStoreOperationImpl(DataStoreOperation.CREATE);
			
			// Email settings are saved before the start attempt, so they persist even if the start
			// fails. The save may also mutate the email settings object by encrypting its
			// passwords.
			saveDataStoreEmailAlertSettings(storeSettings);
			
			// startDataStoreInstance converts every failure into a SOAPFaultException through
			// processServerException, so this catch sees any start failure.
			try
			{
				startDataStoreInstance(opElement, iRPSDataStoreOperation);
			}
			catch(SOAPFaultException e) {
				bStartSuccess = false;
				String errCode = e.getFault().getFaultCode();
				String errMsg = e.getFault().getFaultString();
				exception = new EdgeServiceFaultBean();
				exception.setCode(errCode);
				exception.setMessage(errMsg);
				if (errCode.equalsIgnoreCase(FlashServiceErrorCode.RPS_DATASTORE_SERVICE_INACTIVE)){					
					dataStoreRunningState = DataStoreRunningState.UNKNOWN;
				}
				// Stores the failed state and fault in the status monitor, so that later status
				// queries report it for this store.
				RPSDataStoreStatusMonitor.getInstance().putDataStoreStatus(storeSettings.getDatastore_name(),dataStoreRunningState,errCode,errMsg);
				logger.error("RPSDataStoreManager.addDataStoreInstance().startDataStoreInstance got exception:" + e.getMessage(), e);				
			}			
			
			// Listeners are told about the new store whether or not it started.
			fireDataStoreEvent(DataStoreEvent.Add, storeSettings);

			RPSDataStoreUtil.processOutputDataStoreSettings(storeSettings);

			logger.info("RPSDataStoreManager.addDataStoreInstance Name:"+storeSettings.getDisplayName()+"("+storeSettings.getDatastore_name()+") - end");
		}
		catch(SOAPFaultException e) {
			logger.error("RPSDataStoreManager.addDataStoreInstance() got exception:" + e.getMessage(), e);
			throw e;
		}
		catch(Throwable e) {
			logger.error("RPSDataStoreManager.addDataStoreInstance() got exception:" + e.getMessage(), e);
			throw RPSCommonUtil.processServerException(e);
		}
		// The report is sent only after the try block finishes normally. For example, if the
		// service is inactive, listeners receive UNKNOWN with that fault code and message.
		if (!bStartSuccess){
			reportDataStoreStatus(storeSettings.getDatastore_name(), dataStoreRunningState, exception);
		}
		return storeSettings;
	}
	
	/**
	 * Registers a data store whose data already exists at the given path, then starts it. It
	 * refuses to proceed when a store with the same ID is already active. bOverWrite and
	 * bForceTakeOwnership are passed only to validation, through ImportDataStoreParameter. Start
	 * failures are handled as in addDataStoreInstance.
	 */
	public DataStoreSettingInfo importDataStoreInstance(DataStoreSettingInfo storeSettings, boolean bOverWrite, boolean bForceTakeOwnership) {
		boolean bStartSuccess = true;
		EdgeServiceFaultBean exception = null;
		DataStoreRunningState dataStoreRunningState = DataStoreRunningState.STOPPED;
		try{
			logger.info("RPSDataStoreManager.importDataStoreInstance - start");
			DataStoreOperationElement opElement = null;			
			
			logger.info("RPSDataStoreManager.importDataStoreInstance - common path:" + storeSettings.getDSCommSetting().getStorePath());
			logger.info("RPSDataStoreManager.importDataStoreInstance - sharename:" + storeSettings.getDSCommSetting().getStoreSharedName());
			
			// The null check runs before preProcessDataStoreInfo, because the log lines above
			// already read the common settings and the preprocessing works on them.
			rpsDataStoreValidator.validateSettingNull(storeSettings, DataStoreOperation.IMPORT);

			RPSDataStoreUtil.preProcessDataStoreInfo(storeSettings,DataStoreOperation.IMPORT);

			{
				// Guards against importing over an active store with the same ID. A store in
				// STOPPED or UNKNOWN state does not block, and neither does a failed status
				// lookup, which is only logged. Any other state, such as running, throws with the
				// existing store's display name.
				boolean bHasDSRunning = false;
				String  dsRegName = "";
				try
				{
					DataStoreStatusListElem[] dssl1 = getDataStoreStatusInternal(storeSettings.getDatastore_name());
					if (null != dssl1 && 0 != dssl1.length && null != dssl1[0])
					{
						DataStoreStatus dataStoreStatus = dssl1[0].getDataStoreStatus();
						if(dataStoreStatus != null){
							long status = dataStoreStatus.getOverallStatus();
							DataStoreRunningState state = DataStoreRunningState.parseInt((int)status);
							if (state != DataStoreRunningState.STOPPED && state != DataStoreRunningState.UNKNOWN)
							{
								bHasDSRunning = true;
								dsRegName = dssl1[0].getDataStoreSetting().getDisplayName();
							}
						}
					}
				}
				catch(Throwable e1)
				{
					logger.info("RPSDataStoreManager.importDataStoreInstance - got exception:"+e1.getMessage());				
				}
				if (bHasDSRunning)
				{
					logger.error("RPSDataStoreManager.importDataStoreInstance - The ID of the data store being imported is duplicated with existing data store "+dsRegName+", which is in running status.");
					throw new ServiceException(FlashServiceErrorCode.RPS_DATASTORE_ERROR_IMPORT_SAME_ID_RUNNING, new Object[] {dsRegName});
				}								
			}

			// Validation runs after the same-ID check, with the overwrite and take-ownership flags
			// available to it.
			ImportDataStoreParameter  importDataStoreParameter = new ImportDataStoreParameter(bOverWrite, bForceTakeOwnership);
			rpsDataStoreValidator.validateRPSDataStore(storeSettings, null, DataStoreOperation.IMPORT, importDataStoreParameter);

			logger.info("RPSDataStoreManager.importDataStoreInstance - ID:" + storeSettings.getDatastore_name() + " Name:" + storeSettings.getDisplayName());
			// Adds the instance on the existing path. The settings are prepared for output and the
			// common service is notified before the start is attempted.
			RPSCommonService.getInstance().getRPSNativeFacade().DataStoreAddInstanceOnExistingPath(storeSettings);
			RPSDataStoreUtil.processOutputDataStoreSettings(storeSettings);
			
			RPSCommonService.getInstance().notifyDataStoreChange(storeSettings);
			
			opElement = new DataStoreOperationElement();
			opElement.setDataStoreUUID(storeSettings.getDatastore_name());
			IRPSDataStoreOperation iRPSDataStoreOperation = new RPSDataStoreOperationImpl(DataStoreOperation.IMPORT);
			
			// As in add, email settings are saved before starting, so a failed start keeps them.
			saveDataStoreEmailAlertSettings(storeSettings);
			
			try
			{
				startDataStoreInstance(opElement, iRPSDataStoreOperation);
			}
			catch(SOAPFaultException e) {
				bStartSuccess = false;
				String errCode = e.getFault().getFaultCode();
				String errMsg = e.getFault().getFaultString();
				exception = new EdgeServiceFaultBean();
				exception.setCode(errCode);
				exception.setMessage(errMsg);
				if (errCode.equalsIgnoreCase(FlashServiceErrorCode.RPS_DATASTORE_SERVICE_INACTIVE)){					
					dataStoreRunningState = DataStoreRunningState.UNKNOWN;
				}
				RPSDataStoreStatusMonitor.getInstance().putDataStoreStatus(storeSettings.getDatastore_name(),dataStoreRunningState,errCode,errMsg);
				logger.error("RPSDataStoreManager.importDataStoreInstance().startDataStoreInstance got exception:" + e.getMessage(), e);				
			}
			fireDataStoreEvent(DataStoreEvent.Add, storeSettings);

			logger.info("RPSDataStoreManager.importDataStoreInstance - ID:" + storeSettings.getDatastore_name() + " end");
		}
		catch(SOAPFaultException e) {
			logger.error("RPSDataStoreManager.importDataStoreInstance() got soap exception:" + e.getMessage(), e);
			throw e;
		}
		catch(Throwable e) {
			logger.error("RPSDataStoreManager.importDataStoreInstance() got exception:" + e.getMessage(), e);
			throw RPSCommonUtil.processServerException(e);
		}
		if (!bStartSuccess){
			reportDataStoreStatus(storeSettings.getDatastore_name(), dataStoreRunningState, exception);
		}
		return storeSettings;
	}
	
	/**
	 * Always returns null, whatever the input.
	 */
	@Deprecated
	public DataStoreSettingInfo getDataStoreSettingFromExistingPath(DataStoreSettingInfo storeSetting) {	
		return null;
	}

	
	/**
	 * Applies new settings to an existing store. It first records a MODIFYING entry, so start and
	 * stop requests are refused while the modify runs. When the change needs no restart, the
	 * settings go straight to the native layer and the entry is removed here. Otherwise the store
	 * is stopped with the caller's operation, and the entry is left in place. Any failure removes
	 * the entry and reports certain fault codes to listeners before rethrowing.
	 */
	public DataStoreSettingInfo modifyDataStoreInstance(DataStoreSettingInfo storeSettings, IRPSDataStoreOperation iRPSDataStoreOperation) {

		
		try {
			logger.info("RPSDataStoreManager.modifyDataStoreInstance - start");
			logger.info("RPSDataStoreManager.modifyDataStoreInstance - commonshare:" + storeSettings.getDSCommSetting().getStoreSharedName());
			// Preprocessing must come before serializedToDisk, so that the saved pending entry
			// holds the prepared settings.
			RPSDataStoreUtil.preProcessDataStoreInfo(storeSettings,DataStoreOperation.MODIFY);
			
			RPSDataStoreSerializedInfo dsSerializeInfo = new RPSDataStoreSerializedInfo();
			dsSerializeInfo.dsSetting = storeSettings;
			dsSerializeInfo.dsState = DataStoreRunningState.MODIFYING;
			dsSerializeInfo.dsOperation = DataStoreOperation.MODIFY;
			
			// First write of the pending entry, without the old state. It is rewritten below once
			// the current state is known.
			serializedToDisk(storeSettings.getDatastore_name(), dsSerializeInfo);

			DataStoreRunningState state = DataStoreRunningState.UNKNOWN;
			
			DataStoreSettingInfo oldDataStoreSetting = null;
			DataStoreStatus dataStoreStatus = null;
		
			DataStoreStatusListElem[] dssl = getDataStoreStatusInternal(storeSettings.getDatastore_name());
			
			// A missing status means the native service could not describe this store, so the
			// modify fails with service inactive. The catch then removes the pending entry.
			if(null == dssl || 0 == dssl.length || null == dssl[0])	{
				throw new ServiceException(FlashServiceErrorCode.RPS_DATASTORE_SERVICE_INACTIVE, new Object[0]);
			}
			dataStoreStatus = dssl[0].getDataStoreStatus();
			if(dataStoreStatus != null){
			
				oldDataStoreSetting = dssl[0].getDataStoreSetting();
				
				// If the old or the new common path is remote, the share name is reset on both the
				// caller's settings and the pending copy. For two local paths the existing share
				// name is kept on both. The two objects are handled separately because the pending
				// copy may be a separate object from storeSettings.
				if(RPSDataStoreUtil.isRemotePath(oldDataStoreSetting.getDSCommSetting().getStorePath()) ||
					RPSDataStoreUtil.isRemotePath(storeSettings.getDSCommSetting().getStorePath())){
					
					RPSDataStoreUtil.resetInitShareName(storeSettings);
					RPSDataStoreUtil.resetInitShareName(dsSerializeInfo.dsSetting);
					
				}
				else{
					storeSettings.getDSCommSetting().setStoreSharedName(oldDataStoreSetting.getDSCommSetting().getStoreSharedName());
					dsSerializeInfo.dsSetting.getDSCommSetting().setStoreSharedName(oldDataStoreSetting.getDSCommSetting().getStoreSharedName());
				}
				// The old settings go through the same preprocessing, so the comparisons below
				// match like with like.
				RPSDataStoreUtil.preProcessDataStoreInfo(oldDataStoreSetting,DataStoreOperation.MODIFY);
				long status = dataStoreStatus.getOverallStatus();
				state = DataStoreRunningState.parseInt((int)status);				
				// Saves the state the store was in before the modify, then rewrites the entry so
				// that the handlers reading the cache can see it.
				dsSerializeInfo.dsOldState = state;				
				serializedToDisk(storeSettings.getDatastore_name(), dsSerializeInfo);
			}
			logger.info("RPSDataStoreManager.modifyDataStoreInstance - refined share:" + storeSettings.getDSCommSetting().getStoreSharedName());
			// Validation gets the current status element so it can compare the new settings with
			// the registered ones.
			rpsDataStoreValidator.validateRPSDataStore(storeSettings, dssl[0], DataStoreOperation.MODIFY, null);
			// When every path changes, only the registry is checked for corruption. Otherwise the
			// store itself is checked, since its data stays in use.
			if(RPSDataStoreUtil.isAllPathChanged(oldDataStoreSetting, storeSettings)) 
			{				
				RPSDataStoreUtil.checkDataStoreRegistyCorrupt(oldDataStoreSetting.getDatastore_name(),dataStoreStatus);
			}
			else
			{
				RPSDataStoreUtil.checkDataStoreCorrupt(oldDataStoreSetting.getDatastore_name(),dataStoreStatus);
			}
			//In order to clear the previous status.
			RPSDataStoreStatusMonitor.getInstance().putDataStoreStatus(storeSettings.getDatastore_name(), null, null, null);
			
			AddActivity(0, MessageIDEnum.MsgID_datastorebeginmodify, "DataStoreBeginModify", storeSettings.getDisplayName());
			/***********************************************************************
			 * Step2: Stop datastore service
			 **********************************************************************/			
			DataStoreOperationElement opElement = new DataStoreOperationElement();
			opElement.setDataStoreUUID(storeSettings.getDatastore_name());		
			boolean bNeedProcessOutput = true;
			// In-place path: the native layer applies the settings without a stop. Decryption
			// comes first, since the native call is given the plaintext settings.
			// processOutputDataStoreSettings runs once here, and the flag stops it from running
			// again below.
			if(!modifyNeedRestart(oldDataStoreSetting, storeSettings))
			{
				RPSDataStoreUtil.decryptDataStoreSetting(storeSettings);
				RPSCommonService.getInstance().getRPSNativeFacade().DataStoreModifyInstance(storeSettings);
				RPSDataStoreUtil.processOutputDataStoreSettings(storeSettings);
				bNeedProcessOutput = false;
				RPSCommonService.getInstance().notifyDataStoreChange(storeSettings);
				
				AddActivity(0, MessageIDEnum.MsgID_datastoremodifysuccess, "DataStoreModifySuccess", storeSettings.getDisplayName());
				logger.info("RPSDataStoreManager::modifyDataStoreInstance - Successfully");			
				// The modify is complete here, so the pending entry is removed before reporting,
				// and later start and stop requests are accepted again.
				deleteEntryFromSerializedDataStoreFile(storeSettings.getDatastore_name());
				
				EdgeServiceFaultBean fault = new EdgeServiceFaultBean();
				// Reports the pre-modify state with the modified flag set and an empty fault, then
				// tells the job queue about the change.
				reportDataStoreStatus_Modify(storeSettings.getDatastore_name(), state, 0L, 0L, dataStoreStatus, fault);
				RPSCommonService.getInstance().notifyJobQueueDataStoreChange(storeSettings);
			}
			else
			{
				//Remove the catalog JS if the common path has changed
				if(modifyNeedDeleteCatalogJS(oldDataStoreSetting, storeSettings))
				{
					try
					{
						RPSDataStoreUtil.removeCatalogJS(storeSettings.getDatastore_name());
					}
					catch(Throwable scx){
						logger.warn("RPSDataStoreManager.removeCatalogJS - got exception:", scx);
		            }
				}				
				// Restart path. The stop runs with the caller's operation, and the pending
				// MODIFYING entry is not removed here.
				stopDataStoreInstance(opElement, iRPSDataStoreOperation);				
			}
			

			// Saved on both paths. An email-only change therefore takes effect without a restart.
			saveDataStoreEmailAlertSettings(storeSettings);
			
			if (bNeedProcessOutput){
				RPSDataStoreUtil.processOutputDataStoreSettings(storeSettings);
			}
			logger.info("RPSDataStoreManager.modifyDataStoreInstance - end");
			return storeSettings;
		} 
		catch (Throwable e) {
			// Listener reporting and entry removal both happen before rethrowing, so the store
			// does not stay marked as modifying after a failure.
			this.reportNeededExceptionToListener(e, storeSettings.getDatastore_name());
			deleteEntryFromSerializedDataStoreFile(storeSettings.getDatastore_name());
			logger.error("RPSDataStoreManager.modifyDataStoreInstance() got exception:" + e.getMessage(), e);
			throw RPSCommonUtil.processServerException(e);
		}
	}
	
	/**
	 * Passes only two fault codes on to listeners. Instance not exists is reported as UNKNOWN, and
	 * ownership held by another start is reported as STOPPED. Every other fault, and any non-SOAP
	 * Throwable, is left to the caller.
	 */
	private void reportNeededExceptionToListener(Throwable e, String dsUUID)
	{
		if(e instanceof SOAPFaultException) {
			SOAPFaultException sfe = (SOAPFaultException)e;
			String errorCode = sfe.getFault().getFaultCode();
			String errorMsg = sfe.getFault().getFaultString();
			if (errorCode.equalsIgnoreCase(FlashServiceErrorCode.RPS_DATASTORE_INSTANCE_NOT_EXISTS))
			{
				RPSDataStoreUtil.reportExceptionToListenger(dsUUID, FlashServiceErrorCode.RPS_DATASTORE_INSTANCE_NOT_EXISTS, DataStoreRunningState.UNKNOWN, errorMsg);
			}
			else if (errorCode.equalsIgnoreCase(FlashServiceErrorCode.RPS_DATASTORE_ERROR_OWNERSHIP_OTHERS_START))				
			{
				RPSDataStoreUtil.reportExceptionToListenger(dsUUID, FlashServiceErrorCode.RPS_DATASTORE_ERROR_OWNERSHIP_OTHERS_START, DataStoreRunningState.STOPPED, errorMsg);
			}
		}		
	}
	
	/**
	 * Returns native status with local overlays. A pending operation in the cache replaces the
	 * overall status, together with the error code and message held by the status monitor. Health
	 * fields are then filled from the monitor's cached health map. For dedupe stores only the
	 * first data role and the first hash role are updated.
	 */
	public DataStoreStatusListElem[] getDataStoreStatus(String storeUUID) {
		
		DataStoreStatusListElem[] dataStoreStatusListElem = getDataStoreStatusInternal(storeUUID);
		if(null != dataStoreStatusListElem && 0 < dataStoreStatusListElem.length){
			for(int i=0; i<dataStoreStatusListElem.length; i++){
				DataStoreStatus status = dataStoreStatusListElem[i].getDataStoreStatus();
				if(status != null){
					DataStoreSettingInfo dataStoreSettingInfo=dataStoreStatusListElem[i].getDataStoreSetting();
					if(dataStoreSettingInfo != null){
						
						// overwrite data store status if service not in a normal state
						long overallStatus = RPSDataStoreManager.getInstance().getCachedDataStoreStatus(dataStoreSettingInfo.getDatastore_name());
						if (overallStatus != -1)
						{
							status.setOverallStatus(overallStatus);
							DataStoreStatusMonitorElement dataStoreStatusMonitorElement = RPSDataStoreStatusMonitor.getInstance().getDataStoreStatus(dataStoreSettingInfo.getDatastore_name());
							status.setStatusErrorCode(dataStoreStatusMonitorElement.getErrorCode());
							status.setStatusErrorMessage(dataStoreStatusMonitorElement.getErrorMessage());
						}
						try
						{
							String dsUUID = dataStoreSettingInfo.getDatastore_name();
							// A positive GDD flag counts as dedupe here, while checkThreshold
							// tests for exactly 1.
							boolean bDedupe = dataStoreSettingInfo.getEnableGDD()>0;
							RPSDataStoreHealthStatusMap dsHealthStatusMap = RPSDataStoreStatusMonitor.getInstance().getCachedDataStoreHealthStatusMap(dsUUID, bDedupe);
							status.setOverallHealthStatus(RPSDataStoreStatusMonitor.getInstance().getOverallDataStoreHealthStatus(dsUUID));
							status.setOverallHealthStatusMessage(RPSDataStoreStatusMonitor.getInstance().getOverallDataStoreHealthStatusMessage(dsUUID));					
							
							// Each nested status object may be absent, so every level is checked
							// for null before its health status is set.
							if( status.getCommonStoreStatus()!=null)
							{
								status.getCommonStoreStatus().setHealthStatus(dsHealthStatusMap.getHealthStatusViaRole(DataStoreRolePath.COMMONPATH));
							}
							if( bDedupe)
							{
								if( status.getGDDStoreStatus() !=null)
								{
									if( status.getGDDStoreStatus().getPrimaryRoleStatus()!=null)
									{
										status.getGDDStoreStatus().getPrimaryRoleStatus().setHealthStatus(dsHealthStatusMap.getHealthStatusViaRole(DataStoreRolePath.INDEXPATH));
									}
									if( status.getGDDStoreStatus().getDataRoleStatusArray() !=null && status.getGDDStoreStatus().getDataRoleStatusArray().length>0 && status.getGDDStoreStatus().getDataRoleStatusArray()[0]!=null)
									{
										status.getGDDStoreStatus().getDataRoleStatusArray()[0].setHealthStatus(dsHealthStatusMap.getHealthStatusViaRole(DataStoreRolePath.DATAPATH));
									}
									if( status.getGDDStoreStatus().getHashRoleStatusArray() !=null && status.getGDDStoreStatus().getHashRoleStatusArray().length>0 && status.getGDDStoreStatus().getHashRoleStatusArray()[0]!=null)
									{
										status.getGDDStoreStatus().getHashRoleStatusArray()[0].setPathHealthStatus(dsHealthStatusMap.getHealthStatusViaRole(DataStoreRolePath.HASHPATH));
										status.getGDDStoreStatus().getHashRoleStatusArray()[0].setDsMemhealthStatus(dsHealthStatusMap.getHealthStatusViaRole(DataStoreRolePath.DATASTOREMEMORY));
										status.getGDDStoreStatus().getHashRoleStatusArray()[0].setSysMemhealthStatus(dsHealthStatusMap.getHealthStatusViaRole(DataStoreRolePath.SYSTEMMEMORY));
									}							
								}	
							}
						}
						catch(SOAPFaultException e) {
							logger.error("RPSDataStoreManager.getDataStoreHealthStatus() got soap exception:" + e.getMessage(), e);
							throw e;
						}
						catch(Throwable e) {
							logger.error("RPSDataStoreManager.getDataStoreHealthStatus() got exception:" + e.getMessage(), e);
							throw RPSCommonUtil.processServerException(e);
						}
					}
				}					
			}
		}

		return dataStoreStatusListElem;			
	}
	
	/**
	 * A null or empty ID asks the native layer for the whole list. Any other ID gives an array
	 * with exactly one element. That element stays empty (no setting, no status) when the native
	 * layer returns nothing, which is why callers check getDataStoreStatus for null. Every
	 * returned setting is prepared for output, and its status goes through processAbnormalStatus.
	 */
	public DataStoreStatusListElem[] getDataStoreStatusInternal(String storeUUID) {
		DataStoreStatusListElem[] dataStoreStatusListElem = null;
		
		try {
			if(null == storeUUID || storeUUID.isEmpty()) {
				dataStoreStatusListElem = RPSCommonService.getInstance().getRPSNativeFacade().DataStoreGetStatusList();
				
				if(null != dataStoreStatusListElem && 0 < dataStoreStatusListElem.length) {
					for(int i=0; i<dataStoreStatusListElem.length; i++) {
						DataStoreSettingInfo dsSettingInfo = dataStoreStatusListElem[i].getDataStoreSetting();
						
						RPSDataStoreUtil.processOutputDataStoreSettings(dsSettingInfo);
						
						DataStoreStatus status = dataStoreStatusListElem[i].getDataStoreStatus();
						RPSDataStoreUtil.processAbnormalStatus(status,dsSettingInfo);						
					}
				}
			}
			else {
				dataStoreStatusListElem = new DataStoreStatusListElem[1];
				dataStoreStatusListElem[0] = new DataStoreStatusListElem();
				DataStoreStatusListElem statusElem = RPSCommonService.getInstance().getRPSNativeFacade().DataStoreGetInstanceStatus(storeUUID);
				// Processing uses the native element's setting and status, and they are then
				// copied onto the fresh element that is returned.
				if(null != statusElem) {
					RPSDataStoreUtil.processOutputDataStoreSettings(statusElem.getDataStoreSetting());
					dataStoreStatusListElem[0].setDataStoreSetting(statusElem.getDataStoreSetting());
					RPSDataStoreUtil.processAbnormalStatus(statusElem.getDataStoreStatus(),statusElem.getDataStoreSetting());
					dataStoreStatusListElem[0].setDataStoreStatus(statusElem.getDataStoreStatus());
				}
			}
		}
		catch(Throwable e) {
			logger.error("RPSDataStoreManager.getDataStoreStatus() got exception:" + e.getMessage(), e);
			throw RPSCommonUtil.processServerException(e);
		}
		
		return dataStoreStatusListElem;
	}
	
	/*
	 * Marks the data store as deleting and stops it.
	 */
	public void removeDataStoreInstance(DataStoreOperationElement opElement, IRPSDataStoreOperation iRPSDataStoreOperation) {
		try {
			logger.info("begin: data store: " + opElement.getDataStoreUUID() + ".");
			
			RPSDataStoreSerializedInfo dsSerializeInfo = new RPSDataStoreSerializedInfo();
			dsSerializeInfo.dsState = DataStoreRunningState.DELETING;
			dsSerializeInfo.dsOperation = DataStoreOperation.DELETE;
			
			DataStoreOperationParams dsOptParams = new DataStoreOperationParams();
			dsOptParams.setDeleteDSWithData(opElement.getDeleteDSWithData());
			dsSerializeInfo.dsOperationParams = dsOptParams;
			
			serializedToDisk(opElement.getDataStoreUUID(), dsSerializeInfo);

			/***********************************************************************
			 * Stop data store instance, begin process data for data store.
			 **********************************************************************/			
			stopDataStoreInstance(opElement, iRPSDataStoreOperation);

			logger.info("end: data store: " + opElement.getDataStoreUUID() + ".");
		} 
		catch(SOAPFaultException e) {
			deleteEntryFromSerializedDataStoreFile(opElement.getDataStoreUUID());
			logger.error("RPSDataStoreManager.removeDataStoreInstance() got exception:" + e.getMessage(), e);
			throw e;
		}		
		catch (Throwable e) {
			deleteEntryFromSerializedDataStoreFile(opElement.getDataStoreUUID());
			logger.error("RPSDataStoreManager.removeDataStoreInstance() got exception:" + e.getMessage(), e);
			throw RPSCommonUtil.processServerException(e);
		}
	}
	
	/**
	 * Reads a store's settings from an existing path, after checking that the path is well formed
	 * and reachable with the given credentials. The caller's path and credentials replace those
	 * read from disk, and the ID is lower-cased. If the disk copy has email alerts enabled, the
	 * locally saved email settings replace the disk copy when a local file exists.
	 */
	public DataStoreSettingInfo getDataStoreInfoFromDisk(String strPath, String strUser, String strPassword, String strDataStorePassword) {
		DataStoreSettingInfo ret = null;
		try {
			logger.info("RPSDataStoreManager.getDataStoreInfoFromDisk for path:" +strPath +" - start");
		    RPSDataStoreValidator.getInstance().validateFileStorePathBasic(strPath, DataStoreRolePath.COMMONPATH);
			RPSDataStoreValidator.getInstance().validteFileStorePathValid(strPath, strUser, strPassword, DataStoreRolePath.COMMONPATH);

			ret = RPSCommonService.getInstance().getRPSNativeFacade().DataStoreGetInfoFromDisk(strPath, strUser, strPassword, strDataStorePassword);
			if(ret != null){
				// The ID is lower-cased so it matches the cache and file lookups, which try the
				// lower-case form first.
				ret.setDatastore_name(ret.getDatastore_name().toLowerCase());				
				ret.getDSCommSetting().setStorePath(strPath);
				ret.getDSCommSetting().setUser(strUser);
				ret.getDSCommSetting().setPassword(strPassword);		
				
				if (ret.getEmailSettings()!=null && ret.getEmailSettings().isEnableSettings())
				{
					logger.info(String.format("The DataStore[%s] has enabled email setting: settingEnabled=%s, warnEnabled=%s, errorEnabled=%s.", ret.getDatastore_name(), ret.getEmailSettings().isEnableSettings(), ret.getEmailSettings().isWarningStatusEnabled(), ret.getEmailSettings().isErrorStatusEnabled()));
					
					// restore email setting if getting exists settings				
					DataStoreEmailAlertSettings  settings = getDataStoreEmailAlertSettings(ret.getDatastore_name());
					if (settings!=null)
					{
						logger.info("An existing data store email setting found.");
						ret.setEmailSettings(settings);
					}
				}
				
				RPSDataStoreUtil.initShareName(ret);
				// The data store password supplied by the caller is put back only when encryption
				// is enabled on the store read from disk.
				if(ret.getEnableEncryption() > 0){
					ret.setEncryptionPwd(strDataStorePassword);
				}
				RPSDataStoreUtil.processOutputDataStoreSettings(ret);
			}		
			logger.info("getDataStoreInfoFromDisk.getDataStoreInfoFromDisk for path:" + strPath + " - end");
		} 
		catch(SOAPFaultException e) {
			logger.error("RPSDataStoreManager.getDataStoreInfoFromDisk() got soap exception:" + e.getMessage(), e);
			throw e;
		}
		catch (Throwable e) {
			logger.error("RPSDataStoreManager.getDataStoreInfoFromDisk() got exception:" + e.getMessage(), e);
			throw RPSCommonUtil.processServerException(e);
		}
		
		return ret;
	}
				
	public long getDataStoreFreeMemory() {
		
		try {
			return RPSCommonService.getInstance().getRPSNativeFacade().DataStoreGetFreeMemory();
		}
		catch (Throwable e) {
			logger.error("RPSDataStoreManager.getDataStoreFreeMemory() got exception:" + e.getMessage(), e);
			throw RPSCommonUtil.processServerException(e);
		}
	}
	
	/**
	 * Get datastore settings from the native facade by UUID and prepare each for output.
	 * @param storeUUIDs (optional)
	 * @return
	 */
	public DataStoreSettingInfo[] getDataStoreInstance(String storeUUIDs){
		
		try {
			logger.debug("RPSDataStoreManager.getDataStoreInstance - start");
			DataStoreSettingInfo[] infos = RPSCommonService.getInstance().getRPSNativeFacade().DataStoreGetInstance(storeUUIDs);
			if(infos != null && infos.length > 0){
				for(int i=0; i<infos.length; i++){
					RPSDataStoreUtil.processOutputDataStoreSettings(infos[i]);
				}
			}
			
			logger.debug("RPSDataStoreManager.getDataStoreInstance - end");			
			return infos;
		}
		catch (Throwable e) {
			logger.debug("RPSDataStoreManager.getDataStoreInstance() got exception:" + e.getMessage(), e);
			throw RPSCommonUtil.processServerException(e);
		}		
	}
	
	/**
	 * Collects the IDs of all instances into a set, so duplicates collapse. If the native layer
	 * returns null, the set is empty.
	 */
	public Set<String> getAllDataStores() {
		
		Set<String> names = new HashSet<>();
		try {
			DataStoreSettingInfo[] infos = getDataStoreInstance(null);
			if (infos != null) {
				for (int i = 0; i < infos.length; i++) {
					names.add(infos[i].getDatastore_name());
				}
			}
		} catch (SOAPFaultException e) {
			throw e;
		}
		return names;
	}
	
	/**
	 * Entry point for a user start. It validates the request, then throws if any operation is
	 * still pending for this store in the reloaded configuration file, and then starts with the
	 * START operation. The monitor's stored status is cleared only after a successful start.
	 */
	public void startDataStore(DataStoreOperationElement opElement) {
		
		logger.info("RPSDataStoreManager.startDataStore - start");

		try {
			RPSDataStoreValidator.getInstance().validateDataStoreOperationElement(opElement);
		}
		catch(ServiceException e){
			logger.error("RPSDataStoreManager.startDataStore() got exception:" + e.getMessage(), e);
			throw RPSCommonUtil.processServerException(e);
		}
		
		// Reloads the pending map from disk before checking. Any existing entry aborts the start
		// with a code naming the operation in progress.
		getInstance().checkSerializedDataStoreFile(opElement.getDataStoreUUID());
		
		IRPSDataStoreOperation iRPSDataStoreOperation = new RPSDataStoreOperationImpl(DataStoreOperation.START);
		startDataStoreInstance(opElement,iRPSDataStoreOperation);
		RPSDataStoreStatusMonitor.getInstance().putDataStoreStatus(opElement.getDataStoreUUID(), null, null, null);	
		logger.info("RPSDataStoreManager.startDataStore - end");		
	}
	
	/**
	 * Common start step for start, create, import and handler callers. START, CREATE and IMPORT
	 * write a STARTING entry first. If the native status says the store is already running, the
	 * work goes to RPSDataStoreStartHandler with the cached entry and the current status.
	 * Otherwise the native start is issued and STARTING is reported. On failure, only those three
	 * operations remove the entry they wrote.
	 */
	public void startDataStoreInstance(DataStoreOperationElement opElement, IRPSDataStoreOperation iRPSDataStoreOperation) {
		try {
			
			logger.info("begin start data store instance: " + opElement.getDataStoreUUID());

			/***********************************************************************
			 * Step1: check data store instance exist
			 **********************************************************************/

			rpsDataStoreValidator.validateDataStoreOperationElement(opElement);

			if (iRPSDataStoreOperation.getDataStoreOperation() == DataStoreOperation.START || iRPSDataStoreOperation.getDataStoreOperation() == DataStoreOperation.CREATE || iRPSDataStoreOperation.getDataStoreOperation() == DataStoreOperation.IMPORT){
				RPSDataStoreSerializedInfo dsSerializeInfo = new RPSDataStoreSerializedInfo();
				dsSerializeInfo.dsState = DataStoreRunningState.STARTING;
				dsSerializeInfo.dsOperation = iRPSDataStoreOperation.getDataStoreOperation();
				serializedToDisk(opElement.getDataStoreUUID(), dsSerializeInfo);
			}
			
			DataStoreRunningState state = DataStoreRunningState.UNKNOWN;
			DataStoreStatus dataStoreStatus = null;
			String dsName = opElement.getDataStoreUUID();
		
			DataStoreStatusListElem[] dssl = getDataStoreStatusInternal(opElement.getDataStoreUUID());
			
			// No status element means the service could not report this store, so the start fails
			// with service inactive. The catch then removes the STARTING entry for the three
			// starting operations.
			if(null == dssl || 0 == dssl.length || null == dssl[0])	{
				throw new ServiceException(FlashServiceErrorCode.RPS_DATASTORE_SERVICE_INACTIVE, new Object[0]);
			}
			
			dataStoreStatus = dssl[0].getDataStoreStatus();
			if(dataStoreStatus != null){
				long status = dataStoreStatus.getOverallStatus();
				state = DataStoreRunningState.parseInt((int)status);
				// The corruption check runs only when a status is present, before any start is
				// attempted.
				RPSDataStoreUtil.checkDataStoreCorrupt(opElement.getDataStoreUUID(), dataStoreStatus);
			}

			// The display name is used in activity and status messages when the setting is
			// available. Otherwise the UUID is used.
			DataStoreSettingInfo dataStoreSetting = dssl[0].getDataStoreSetting();
			if( dataStoreSetting != null){
				dsName = dataStoreSetting.getDisplayName();
			}

			getInstance().AddActivity(0, MessageIDEnum.MsgID_datastorestartbegin, "DataStoreStartBegin", dsName);
			/***********************************************************************
			 * Step2: start data store instance
			 **********************************************************************/
			if (RPSDataStoreUtil.isDataStoreRunningStatus(state))
			{
				logger.info("RPSDataStoreManager. current data store have at running state");
				RPSDataStoreSerializedInfo rpsDSSerializedInfo = getInstance().getCachedDataStoreSerializedInfo(opElement.getDataStoreUUID());
				DataStoreStatusMonitorElement statusEle = new DataStoreStatusMonitorElement();
				statusEle.setDataStoreId(opElement.getDataStoreUUID());
				statusEle.setState(state);
				statusEle.setErrorCode(dataStoreStatus.getStatusErrorCode());
				statusEle.setErrorMessage(dataStoreStatus.getStatusErrorMessage());
				RPSDataStoreStartHandler.getInstance().DataStoreStartDispatch(rpsDSSerializedInfo,statusEle,dssl[0].getDataStoreSetting(), dataStoreStatus);
			}
			else
			{
				RPSCommonService.getInstance().getRPSNativeFacade().DataStoreStartInstance( opElement.getDataStoreUUID());
				EdgeServiceFaultBean fault = new EdgeServiceFaultBean();
				// Reports STARTING with zero elapsed and remaining time, the modified flag set and
				// an empty fault. The name passed is dsName, which is the display name when one
				// was found, not the UUID.
				reportDataStoreStatus_Modify(dsName, DataStoreRunningState.STARTING, 0L, 0L, dataStoreStatus, fault);
			}

			logger.info("end start data store instance: " + opElement.getDataStoreUUID());
		} catch (Throwable e) {
			reportNeededExceptionToListener(e, opElement.getDataStoreUUID());
			if (iRPSDataStoreOperation.getDataStoreOperation() == DataStoreOperation.START || iRPSDataStoreOperation.getDataStoreOperation() == DataStoreOperation.CREATE || iRPSDataStoreOperation.getDataStoreOperation() == DataStoreOperation.IMPORT) {
				deleteEntryFromSerializedDataStoreFile(opElement.getDataStoreUUID());
			}
			logger.error("RPSDataStoreManager.startDataStoreInstance() got exception:" + e.getMessage(), e);
			throw RPSCommonUtil.processServerException(e);
		}
	}

	
	/**
	 * Entry point for a user stop. It validates the request, refuses a store with a pending
	 * operation in the reloaded file, and then stops with the STOP operation.
	 */
	public void stopDataStore(DataStoreOperationElement opElement) {
		
		logger.info("begin RPSDataStoreManager.stopDataStore");
		
			try {
				RPSDataStoreValidator.getInstance().validateDataStoreOperationElement(opElement);
			}
			catch(ServiceException e){
				logger.error("RPSDataStoreManager.stopDataStore() got exception:" + e.getMessage(), e);
				throw RPSCommonUtil.processServerException(e);
			}
			
			getInstance().checkSerializedDataStoreFile(opElement.getDataStoreUUID());
			
		    IRPSDataStoreOperation iRPSDataStoreOperation = new RPSDataStoreOperationImpl(DataStoreOperation.STOP);
		    stopDataStoreInstance(opElement,iRPSDataStoreOperation);
			
		    logger.info("end RPSDataStoreManager.stopDataStore");
	}
	
	/**
	 * Common stop step for stop, modify and delete. Only STOP writes a STOPPING entry, since
	 * modify and delete have already written their own. For a running store it checks for a
	 * blocking job, adjusts schedules and waiting jobs, and starts RPSDataStoreCancelJobMonitor.
	 * For a store that is not running it passes the cached entry to RPSDataStoreStopHandler. On
	 * failure only a STOP removes the entry.
	 */
	public void stopDataStoreInstance(DataStoreOperationElement opElement, IRPSDataStoreOperation iRPSDataStoreOperation) {
		try {
			logger.info("begin stop, data store: " + opElement.getDataStoreUUID() + ", operation:" + iRPSDataStoreOperation.getDataStoreOperation() );
			/***********************************************************************
			 * Step1: check data store instance exist
			 **********************************************************************/
			rpsDataStoreValidator.validateDataStoreOperationElement(opElement);

			if (iRPSDataStoreOperation.getDataStoreOperation() == DataStoreOperation.STOP) {
				RPSDataStoreSerializedInfo dsSerializeInfo = new RPSDataStoreSerializedInfo();
				
				dsSerializeInfo.dsState = DataStoreRunningState.STOPPING;
				dsSerializeInfo.dsOperation = DataStoreOperation.STOP;
				serializedToDisk(opElement.getDataStoreUUID(), dsSerializeInfo);
			}
			
			DataStoreRunningState state = DataStoreRunningState.UNKNOWN;
			String dsName = opElement.getDataStoreUUID();		
		
			DataStoreStatusListElem[] dssl = getDataStoreStatusInternal(opElement.getDataStoreUUID());
			
			if(null == dssl || 0 == dssl.length || null == dssl[0]) {
				throw new ServiceException(FlashServiceErrorCode.RPS_DATASTORE_SERVICE_INACTIVE, new Object[0]);
			}
			
			DataStoreStatus dataStoreStatus = dssl[0].getDataStoreStatus();
			if(dataStoreStatus != null){
				long status = dataStoreStatus.getOverallStatus();
				state = DataStoreRunningState.parseInt((int)status);				
				
				// The operation object carries the state seen here, for whoever reads it later,
				// such as RPSDataStoreCancelJobMonitor.
				iRPSDataStoreOperation.setDataStoreStatus(state);
			}
			
			// For MODIFY the setting is not replaced with the registered one, so the operation
			// keeps the setting it already holds.
			if ((iRPSDataStoreOperation.getDataStoreOperation() != DataStoreOperation.MODIFY)){
				iRPSDataStoreOperation.setDataStoreSetting(dssl[0].getDataStoreSetting());
			}
			
			DataStoreSettingInfo dataStoreSetting = dssl[0].getDataStoreSetting();
			if( dataStoreSetting != null){
				dsName = dataStoreSetting.getDisplayName();
			}			

			getInstance().AddActivity(0, MessageIDEnum.MsgID_datastorestopbegin, "DataStoreStopBegin", dsName);
			/***********************************************************************
			 * Step2: stop data store instance
			 **********************************************************************/
			if (RPSDataStoreUtil.isDataStoreRunningStatus(state))
			{
				logger.info("data store("+opElement.getDataStoreUUID()+") name("+dsName+") current status:"+state);
				//A running BMR job (job type 42) on this data store blocks the stop
				FlashJobMonitor[] jms = RPSJobMonitorService.getInstance().getJobMonitorByDataStoreID(opElement.getDataStoreUUID());
				if(jms != null && jms.length > 0){
					for(int i=0; i<jms.length; i++){
						if(jms[i] != null && jms[i].getJobType()==42){
							logger.error("RPSDataStoreManager.stopDataStoreInstance("+opElement.getDataStoreUUID()+") failed - There is BMR job is running.");
							throw new ServiceException(FlashServiceErrorCode.RPS_DATASTORE_ERROR_BMRJOB_RUNNING, new Object[0]);
						}
					}
				}				

				// DELETE stops the job schedule, while MODIFY and other operations pause it. Each
				// case passes its own numeric argument when cancelling waiting jobs.
				if(iRPSDataStoreOperation.getDataStoreOperation() == DataStoreOperation.DELETE)
				{
					RPSJobMonitorService.getInstance().stopJobScheduleByDataStoreID(opElement.getDataStoreUUID());
					RPSJobMonitorService.getInstance().cancelWaitingJobsByDataStoreID(opElement.getDataStoreUUID(),1);
				}
				else if(iRPSDataStoreOperation.getDataStoreOperation() == DataStoreOperation.MODIFY)
				{
					RPSJobMonitorService.getInstance().pauseJobScheduleByDataStoreID(opElement.getDataStoreUUID());
					RPSJobMonitorService.getInstance().cancelWaitingJobsByDataStoreID(opElement.getDataStoreUUID(),2);
				}
				else
				{
					RPSJobMonitorService.getInstance().pauseJobScheduleByDataStoreID(opElement.getDataStoreUUID());
					RPSJobMonitorService.getInstance().cancelWaitingJobsByDataStoreID(opElement.getDataStoreUUID(),3);
				}
				// Reads the display name straight from the status element, so this path expects a
				// setting to be present.
				AddActivity(0, MessageIDEnum.MsgID_datastorepausejobschedulesuccess, "DataStorePauseJobScheduleSuccess", dssl[0].getDataStoreSetting().getDisplayName());				
				
				RPSDataStoreCancelJobMonitor.getInstance().CancelJobMonitor(iRPSDataStoreOperation);
			}
			else
			{
				logger.info("data store("+opElement.getDataStoreUUID()+") name("+dsName+") current status:" + state +", isNOT[running, restoreOnly, blockAll]");
				RPSDataStoreSerializedInfo rpsDSSerializedInfo = getInstance().getCachedDataStoreSerializedInfo(opElement.getDataStoreUUID());
				RPSDataStoreStopHandler.getInstance().DataStoreStopDispatch(rpsDSSerializedInfo,dssl[0].getDataStoreSetting());
			}
			logger.info("end stop, data store:" + opElement.getDataStoreUUID() + ", operation:" + iRPSDataStoreOperation.getDataStoreOperation());
			
		} 
		catch (Throwable e) {
			reportNeededExceptionToListener(e, opElement.getDataStoreUUID());
			if (iRPSDataStoreOperation.getDataStoreOperation() == DataStoreOperation.STOP) {
				deleteEntryFromSerializedDataStoreFile(opElement.getDataStoreUUID());
			}
			logger.error("RPSDataStoreManager.stopDataStoreInstance() got exception:" + e.getMessage(), e);
			throw RPSCommonUtil.processServerException(e);
		}
	}
	
	/**
	 * Formats the message from the resource key and parameters, and writes it at error level for
	 * 2, warning level for 1, and info level for any other value. It returns the formatted text.
	 * Every call in this class passes 0.
	 */
	public String AddActivity(long level,MessageIDEnum messageIDEnum, String key, String... params)
	{
		String msg = WebServiceMessages.getResource(key, params);
		if(2 == level) {			
			RPSActivityLogUtil.writeErrALog(0, messageIDEnum, msg);
		}
		else if(1 == level) {			
			RPSActivityLogUtil.writeWarnALog(0, messageIDEnum, msg);
		}
		else {			
			RPSActivityLogUtil.writeInfoALog(0, messageIDEnum, msg);
		}
		
		return msg;
	}
	
	public void addDataStoreEventListener(DataStoreEventListener listener){
		listeners.add(listener);
	}
	
	/**
	 * Calls the callback matching the event on each listener, in the order they were registered.
	 * An exception from one listener stops the rest.
	 */
	private void fireDataStoreEvent(DataStoreEvent event, DataStoreSettingInfo datastore){
		for(DataStoreEventListener listener : listeners){
			switch(event){
			case Add:
				listener.onDataStoreAdded(datastore);
				break;			
			case Remove:
				listener.onDataStoreRemoved(datastore);
				break;
			case Modify:
				listener.onDataStoreModfied(datastore);
				break;
			}
		}		
	}

	
	/**
	 * Rebuilt on every call from the configured path plus configFile.
	 */
	protected static String GetConfigurationFile(){		
		return RPSDataStoreUtil.GetConfigurationPath() + configFile;
	}
	
	/**
	 * Looks up the pending entry by the lower-case ID and then by the upper-case ID. An entry
	 * stored under a mixed-case ID is found only if one of those forms matches. It reads the
	 * in-memory map only and does not reload from disk.
	 */
	public RPSDataStoreSerializedInfo getCachedDataStoreSerializedInfo(String storeUUID)
	{
		RPSDataStoreSerializedInfo rpsDataStoreSerializeInfo = null;
		if(dsMap != null){
			String lowerUUID = storeUUID.toLowerCase();
			String upperUUID = storeUUID.toUpperCase();
			
			rpsDataStoreSerializeInfo = dsMap.getRPSDataStoreSerializedMap().get(lowerUUID);
			if(rpsDataStoreSerializeInfo == null){
				rpsDataStoreSerializeInfo = dsMap.getRPSDataStoreSerializedMap().get(upperUUID);
			}
		}
		return rpsDataStoreSerializeInfo;
	}
	
	/**
	 * Returns the numeric value of the pending state, or -1 when there is no entry.
	 * getDataStoreStatus relies on -1 to mean the native status should be kept.
	 */
	public long getCachedDataStoreStatus(String storeUUID)
	{
		long status = -1;
		if(dsMap != null){
			RPSDataStoreSerializedInfo rpsDataStoreSerializeInfo = getCachedDataStoreSerializedInfo(storeUUID);

			if(rpsDataStoreSerializeInfo != null){
				DataStoreRunningState state = rpsDataStoreSerializeInfo.dsState;
				status = state.getValue();
			}
		}
		return status;
	}
	
	/**
	 * Replaces dsMap with a clone of the map read from the configuration file. If the file does
	 * not exist, dsMap becomes an empty map and null is returned. A JAXB read failure is printed
	 * and leaves dsMap as it was. Callers that need fresh data, such as
	 * checkSerializedDataStoreFile, call this before reading dsMap.
	 */
	public RPSDataStoreSerializedMap getSerializedDataStoreFile() {
		synchronized (RPSDataStoreManager.class) {
			RPSDataStoreSerializedMap tempMap = null;
			RPSContext rpsContext = null;
			try {
				rpsContext = RPSContext.newInstance(dsMap.getClass());
			} catch (JAXBException e1) {
				e1.printStackTrace();
			}
			try {
				tempMap = (RPSDataStoreSerializedMap) rpsContext.deserializedFromDisk(RPSDataStoreManager.GetConfigurationFile());
				if(tempMap != null){
					dsMap = tempMap.cloneMap();
				}
			} catch (FileNotFoundException fe) {
				dsMap = new RPSDataStoreSerializedMap();
				logger.info("RPSDataStoreManager.serializedToDisk() currently not data store serialized file");
				
			} 
			catch (JAXBException e) {
				e.printStackTrace();
			}
			
			return tempMap;
		}
	}
	
	/**
	 * Throws if the reloaded map holds any entry for this ID. The fault code names the pending
	 * operation: modify, delete, start or stop. For any other state the code is left empty, but
	 * the call still throws.
	 */
	public void checkSerializedDataStoreFile(String dsId) {
		
		getSerializedDataStoreFile();
		
		if(dsMap != null)
		{
			String lowerUUID = dsId.toLowerCase();
			String upperUUID = dsId.toUpperCase();
			
			RPSDataStoreSerializedInfo rpsDataStoreSerializeInfo = dsMap.getRPSDataStoreSerializedMap().get(lowerUUID);
			if(rpsDataStoreSerializeInfo == null){
				rpsDataStoreSerializeInfo = dsMap.getRPSDataStoreSerializedMap().get(upperUUID);
			}
			if(rpsDataStoreSerializeInfo != null){
				
				String msg = "";
				if(rpsDataStoreSerializeInfo.dsState == DataStoreRunningState.MODIFYING){					
					msg = FlashServiceErrorCode.RPS_DATASTORE_MODIFY_ON_PROGRESS;
				}
				else if(rpsDataStoreSerializeInfo.dsState == DataStoreRunningState.DELETING){
					msg = FlashServiceErrorCode.RPS_DATASTORE_DELETE_ON_PROGRESS;
				}
				else if(rpsDataStoreSerializeInfo.dsState == DataStoreRunningState.STARTING){
					msg = FlashServiceErrorCode.RPS_DATASTORE_START_ON_PROGRESS;
				}
				else if(rpsDataStoreSerializeInfo.dsState == DataStoreRunningState.STOPPING){
					msg = FlashServiceErrorCode.RPS_DATASTORE_STOP_ON_PROGRESS;
				}
				
				throw RPSCommonUtil.processServerException(new ServiceException(msg, new Object[0]));
			}
		}		
	}
	
	/**
	 * Reloads from disk, removes the entry for this ID, and writes the map back, all under the
	 * class lock. Both the lower-case and upper-case keys are removed. A null or empty ID clears
	 * every entry, which reportDataStoreStatusInternal uses when the management service itself
	 * reports.
	 */
	public void deleteEntryFromSerializedDataStoreFile(String dsId) {
		synchronized (RPSDataStoreManager.class) {
			getSerializedDataStoreFile();
			if(dsMap != null)
			{
				RPSContext rpsContext = null;
				try {
					rpsContext = RPSContext.newInstance(dsMap.getClass());
					if (StringUtil.isEmptyOrNull(dsId)) {
						dsMap.getRPSDataStoreSerializedMap().clear();
					} 
					else 
					{
						String lowerUUID = dsId.toLowerCase();
						String upperUUID = dsId.toUpperCase();

						dsMap.getRPSDataStoreSerializedMap().remove(lowerUUID);
						dsMap.getRPSDataStoreSerializedMap().remove(upperUUID);
					}

				} catch (JAXBException e) {
					e.printStackTrace();
				}

				// The map is written back only when the JAXB context was created. Write failures
				// are printed, and dsMap in memory keeps the removal.
				if (null != rpsContext) {
					try {
						rpsContext.serializedToDisk(dsMap,
								RPSDataStoreManager.GetConfigurationFile());
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (JAXBException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Adds or replaces the pending entry under dsId exactly as given, with no case change, and
	 * writes the whole map to the configuration file under the class lock. The file is written
	 * from a clone of the map, and the entry's setting is encrypted in that clone before writing.
	 * The setting is first replaced with the result of copyDataStoreSettingInfo.
	 */
	private void serializedToDisk(String dsId, RPSDataStoreSerializedInfo dsSerializeInfo) throws ClassNotFoundException, FileNotFoundException, JAXBException {
		synchronized (RPSDataStoreManager.class) {
			RPSContext rpsContext = RPSContext.newInstance(dsMap.getClass());
			if (dsSerializeInfo.dsSetting != null) {
				dsSerializeInfo.dsSetting = RPSDataStoreUtil
						.copyDataStoreSettingInfo(dsSerializeInfo.dsSetting);
			}

			dsMap.getRPSDataStoreSerializedMap().put(dsId, dsSerializeInfo);
			RPSDataStoreSerializedMap rpsDataStoreSerializedMap = dsMap.cloneMap();
			
			Map<String,RPSDataStoreSerializedInfo>  map = rpsDataStoreSerializedMap.getRPSDataStoreSerializedMap();
			if(null !=map)
			{
				RPSDataStoreSerializedInfo info = map.get(dsId);
				if(null != info)
				{
					DataStoreSettingInfo dsInfo = info.dsSetting;
					if(null != dsInfo)
					{
						//To encrpt the configuration
						RPSDataStoreUtil.encryptDataStoreSetting(dsInfo);
					}
				}
			}
			
			rpsContext.serializedToDisk(rpsDataStoreSerializedMap,
					RPSDataStoreManager.GetConfigurationFile());
		}
	}
	

	/**
	 * Decides whether a modify must stop and restart the store. It does when the common path or
	 * share name changes (ignoring case), when encryption is on and its password differs, or when
	 * credentials change. Among dedupe stores it also does when the hash role mode changes, or
	 * when only the hash path moves. A null registered setting returns false.
	 */
	private boolean modifyNeedRestart(DataStoreSettingInfo registryStoreSetting, DataStoreSettingInfo newStoreSetting) throws ServiceException
	{
		boolean bRestart = false;
		if (registryStoreSetting != null)
		{
			DataStoreCommonInfo oldDataStoreCommonInfo = registryStoreSetting.getDSCommSetting();
			DataStoreCommonInfo newDataStoreCommonInfo = newStoreSetting.getDSCommSetting();
			
			// For example, old path D:\ds and new path d:\DS count as the same. A restart is then
			// needed only if encryption is enabled and the new encryption password differs, again
			// ignoring case.
			if (oldDataStoreCommonInfo.getStorePath().equalsIgnoreCase(newDataStoreCommonInfo.getStorePath()) && oldDataStoreCommonInfo.getStoreSharedName().equalsIgnoreCase(newDataStoreCommonInfo.getStoreSharedName()))
			{ 												
				if(newStoreSetting.getEnableEncryption()>0 && (!newStoreSetting.getEncryptionPwd().equalsIgnoreCase(registryStoreSetting.getEncryptionPwd()))){
					bRestart = true;
				}
			}
			else 
			{
				bRestart  = true;		
			}
			
			if (RPSDataStoreUtil.hasCredentialChanged(registryStoreSetting, newStoreSetting))
			{
				bRestart  = true;
			}
			else
			{
				// Both stores need GDD exactly 1. Example: if the common, index and data paths are
				// unchanged and the hash path moves from X to Y, a restart is needed. If the index
				// path changes as well, this branch does not set a restart.
				if(newStoreSetting != null && newStoreSetting.getEnableGDD() == 1 && registryStoreSetting.getEnableGDD() == 1 ){
					if(	registryStoreSetting.getGDDSetting().getHashRoleMode() != newStoreSetting.getGDDSetting().getHashRoleMode()){
						bRestart = true;
					}
					else if( newStoreSetting.getDSCommSetting().getStorePath().equalsIgnoreCase(registryStoreSetting.getDSCommSetting().getStorePath()) 
						&& newStoreSetting.getGDDSetting().getIndexStorePath().equalsIgnoreCase(registryStoreSetting.getGDDSetting().getIndexStorePath())
						&& newStoreSetting.getGDDSetting().getDataStorePath().equalsIgnoreCase(registryStoreSetting.getGDDSetting().getDataStorePath())
						&& !newStoreSetting.getGDDSetting().getHashStorePath().equalsIgnoreCase(registryStoreSetting.getGDDSetting().getHashStorePath()))	{
						bRestart = true;
					}					
				}
			}
		}
		return bRestart;
	}
	
	/**
	 * True only when both settings are present and the common store path differs, ignoring case.
	 * modifyDataStoreInstance then removes the catalog job script before stopping.
	 */
	private boolean modifyNeedDeleteCatalogJS(DataStoreSettingInfo registryStoreSetting, DataStoreSettingInfo newStoreSetting) throws ServiceException
	{
		boolean bNeedDelete = false;
		if (registryStoreSetting != null && newStoreSetting!=null)
		{
			DataStoreCommonInfo oldDataStoreCommonInfo = registryStoreSetting.getDSCommSetting();
			DataStoreCommonInfo newDataStoreCommonInfo = newStoreSetting.getDSCommSetting();
			
			if (!oldDataStoreCommonInfo.getStorePath().equalsIgnoreCase(newDataStoreCommonInfo.getStorePath()))
			{
				bNeedDelete = true;
			}
		}
		return bNeedDelete;
	}
	
	/**
	 * Turns a failure into a status report for this store. For SOAP and ServiceException faults
	 * the processed fault code and string are used. Any other Throwable uses the supplied error
	 * code and its service error message. The store's current state is reported as UNKNOWN if the
	 * lookup fails. The pending entry is removed last.
	 */
	public void NotifyCPM(Throwable e, String errorCode, String dataStoreId)
	{
		logger.info("RPSDataStoreManager.NotifyCPM - Begin");
		
		String errorMsg = e.getMessage();
		EdgeServiceFaultBean exception = new EdgeServiceFaultBean();		
		
		if(e instanceof SOAPFaultException || e instanceof ServiceException ) {
			SOAPFaultException sex = RPSCommonUtil.processServerException(e);
			exception.setCode(sex.getFault().getFaultCode());
			exception.setMessage(sex.getFault().getFaultString());
			errorMsg = sex.getFault().getFaultString();
		}
		else {
			exception.setCode(errorCode);
			exception.setMessage(WebServiceErrorMessages.getServiceError(errorCode, null));
		}

		logger.error("Exception Info:" + errorMsg, e);
		
		DataStoreRunningState	state = DataStoreRunningState.UNKNOWN;
		try
		{
			DataStoreStatusListElem[] dssLst = getInstance().getDataStoreStatusInternal(dataStoreId);
			if ((dssLst !=null )&& dssLst.length>0 &&(dssLst[0]!=null) && (dssLst[0].getDataStoreStatus()!=null) )
			{
				long status = dssLst[0].getDataStoreStatus().getOverallStatus();
				state = DataStoreRunningState.parseInt((int)status);				
			}
		}catch(Throwable e1)
		{
			logger.error("RPSDataStoreManager.NotifyCPM - getDataStoreStatus: Got exception: "+e1.getMessage(), e1);			
		}
		
		reportDataStoreStatus(dataStoreId, state, exception);		
		
		deleteEntryFromSerializedDataStoreFile(dataStoreId);
		
		logger.info("RPSDataStoreManager.NotifyCPM - End");
	}
	
	/**
	 * Starts a new thread for the monitor singleton each time it is called. The handle is kept so
	 * that stopDataStoreStatusMonitor can interrupt it.
	 */
	public void startDataStoreStatusMonitor()
	{
		logger.info("RPSDataStoreManager.startDataStoreStatusMonitor - Begin");		
		thread =new Thread(RPSDataStoreStatusMonitor.getInstance());
		thread.start();		
		logger.info("RPSDataStoreManager.startDataStoreStatusMonitor - End");
	}
	
	/**
	 * Sets the monitor's leave flag and interrupts the thread. It then checks isLeaved up to 15
	 * times, sleeping 2 seconds between checks, so it returns as soon as the monitor exits or
	 * after about 30 seconds at most.
	 */
	public void stopDataStoreStatusMonitor()
	{
		logger.info("RPSDataStoreManager.stopDataStoreStatusMonitor - Begin");	
		RPSDataStoreStatusMonitor.leave = true;
		if (thread != null)
		{
			thread.interrupt();
		}
		
		for (int cnt = 0; cnt < 15; cnt ++)
		{
			if (RPSDataStoreStatusMonitor.isLeaved)
			{
				logger.info("RPSDataStoreManager.stopDataStoreStatusMonitor - find data store status monitor thread have exit");
				break;
			}
			try
			{
				Thread.sleep(2 * 1000);
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		logger.info("RPSDataStoreManager.stopDataStoreStatusMonitor - End");
	}
	
	/**
	 * Common sink for every reportDataStoreStatus overload. At debug level it logs the caller's
	 * stack trace and the marshalled status. It rewrites the fault message through
	 * processParameterMessage, stamps the RPS node ID as the server UUID, and hands the event to
	 * ListenerManager. The listener's result is returned, where 0 means success. If reporting
	 * throws, the exception is logged and 0 is returned.
	 */
	private int reportDataStoreStatusInternal(DatastoreStatusChangeEventArg arg)
	{
		StackTraceElement[] sts = Thread.currentThread().getStackTrace();
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement st : sts)
		{
			sb.append(st.toString()+"\n");
		}
		logger.debug(sb.toString());
		String dataStoreUuid = arg.getDatastoreUuid();
		DataStoreRunningState state = arg.getState();
		long elapsedTimeInSec = arg.getElapsedTimeInSec();
		long estRemainTimeInSec = arg.getEstRemainTimeInSec();
		DataStoreStatus dataStoreStatus = arg.getDataStoreStatus();
		EdgeServiceFaultBean exception = arg.getFaultBean();
		
		logger.debug("RPSDataStoreManager.reportDataStoreStatus - Begin");
		logger.debug("dataStoreUuid:" + dataStoreUuid);
		logger.debug("state:" + state);
		// Elapsed and remaining times are logged only for STARTING, the one state in this class
		// that passes progress values.
		if( state.getValue() == DataStoreRunningState.STARTING.getValue())
		{
			logger.debug("elapsedTimeInSec:" + elapsedTimeInSec);
			logger.debug("estRemainTimeInSec:" + estRemainTimeInSec);
		}
		
		if(dataStoreStatus != null){
			logger.debug("dataStoreStatus is included");
			StringWriter writer = new StringWriter();
			JAXB.marshal(dataStoreStatus, writer);	
			logger.debug(writer.toString());	
		}
	
		if(exception != null && exception.getCode() != null){
			logger.debug("exception.code:" + exception.getCode());
			logger.debug("exception.message:" + exception.getMessage());
			
			// The message is rewritten only when the fault has a code. The rewritten message is
			// what listeners receive.
			exception.setMessage( RPSDataStoreUtil.processParameterMessage(exception.getCode(),exception.getMessage()));
		}
		
		// A report for the management service itself, not a single store, clears every pending
		// entry, because the empty ID makes deleteEntryFromSerializedDataStoreFile empty the whole
		// map.
		if(dataStoreUuid.equalsIgnoreCase("DataStoreManagementService")){
			deleteEntryFromSerializedDataStoreFile("");
		}
			
		int iRet = 0;
		try{		
			String serverUuid = RPSConfiguration.getRPSNodeID();
			arg.setServerUuid(serverUuid);
			FlashEvent event = new FlashEvent(FlashEvent.Source.RPS, serverUuid);
			iRet = ListenerManager.getInstance().reportDatastoreStatus(arg, event);
			if (iRet == 0){
				logger.debug("RPSDataStoreManager.reportDataStoreStatus - Success");
			}
			else{
				logger.debug("RPSDataStoreManager.reportDataStoreStatus - failed");
			}
		}catch(Throwable e1){
			logger.error("RPSDataStoreManager.reportDataStoreStatus - Got exception: "+e1.getMessage(), e1);
		}
		
		return iRet;		
	}
	
	/**
	 * This overload and the two below differ only in which DatastoreStatusChangeEventArg
	 * constructor they use. None of them sets the modified flag.
	 */
	public int reportDataStoreStatus(String dataStoreUuid, DataStoreRunningState state, long elapsedTimeInSec, long estRemainTimeInSec, DataStoreStatus dataStoreStatus, EdgeServiceFaultBean exception){
		
		DatastoreStatusChangeEventArg arg = new DatastoreStatusChangeEventArg(dataStoreUuid, state, elapsedTimeInSec, estRemainTimeInSec, dataStoreStatus, exception);	
		
		return reportDataStoreStatusInternal(arg);
	}
	
	/**
	 * Same as the matching reportDataStoreStatus, but the event is marked as coming from a
	 * modified data store.
	 */
	public int reportDataStoreStatus_Modify(String dataStoreUuid, DataStoreRunningState state, long elapsedTimeInSec, long estRemainTimeInSec, DataStoreStatus dataStoreStatus, EdgeServiceFaultBean exception){
		
		DatastoreStatusChangeEventArg arg = new DatastoreStatusChangeEventArg(dataStoreUuid, state, elapsedTimeInSec, estRemainTimeInSec, dataStoreStatus, exception);	
		arg.setDsModified(true);
		return reportDataStoreStatusInternal(arg);
	}
	
	public int reportDataStoreStatus(String dataStoreUuid, DataStoreRunningState state, long elapsedTimeInSec, long estRemainTimeInSec, EdgeServiceFaultBean exception){
		
		DatastoreStatusChangeEventArg arg = new DatastoreStatusChangeEventArg(dataStoreUuid, state, elapsedTimeInSec, estRemainTimeInSec, exception);		
		return reportDataStoreStatusInternal(arg);
	}
	
	public int reportDataStoreStatus(String dataStoreUuid, DataStoreRunningState state, EdgeServiceFaultBean exception){
		
		DatastoreStatusChangeEventArg arg = new DatastoreStatusChangeEventArg(dataStoreUuid, state, exception);	
		return reportDataStoreStatusInternal(arg);
	}
	public int reportDataStoreStatus_Modify(String dataStoreUuid, DataStoreRunningState state, EdgeServiceFaultBean exception){
		
		DatastoreStatusChangeEventArg arg = new DatastoreStatusChangeEventArg(dataStoreUuid, state, exception);	
		arg.setDsModified(true);
		return reportDataStoreStatusInternal(arg);
	}
	
	/**
	 * Validates the UUID, then returns the overall health the status monitor already holds. No
	 * native call is made here.
	 */
	public DataStoreHealthStatus getDataStoreHealthStatus(String storeUUID) throws ServiceException{
		RPSDataStoreValidator.getInstance().validateUUID(storeUUID);
		return RPSDataStoreStatusMonitor.getInstance().getOverallDataStoreHealthStatus(storeUUID);
	}
	
	/**
	 * Returns the native layer's minimum memory requirement for deduplication of this store,
	 * logging it. Failures are wrapped as server exceptions.
	 */
	public long DataStoreGetDedupeRequiredMinMemSizeByte(String dataStoreId)
	{
		try{
			logger.info("RPSDataStoreManager.DataStoreGetDedupeRequiredMinMemSizeByte - Begin");
			long minMemsize = RPSCommonService.getInstance().getRPSNativeFacade().DataStoreGetDedupeRequiredMinMemSize(dataStoreId);
			logger.info("RPSDataStoreManager.DataStoreGetDedupeRequiredMinMemSizeByte - End Ret=" + minMemsize);
			return minMemsize;
			
		}
		catch (Throwable e) {
			logger.error("RPSDataStoreManager.DataStoreGetDedupeRequiredMinMemSizeByte() got exception:" + e.getMessage(), e);
			throw RPSCommonUtil.processServerException(e);
		}

	}
	
	/**
	 * An empty or null ID refreshes path status for every instance, listed with an empty filter
	 * and skipping null entries. Any other ID refreshes that store only. The first failure stops
	 * the loop and is rethrown wrapped.
	 */
	public void DataStoreUpdateDSPathStatus(String dataStoreId)
	{
		try{
			logger.info("RPSDataStoreManager.DataStoreUpdateDSPathStatus - Begin");	
			if(StringUtil.isEmptyOrNull(dataStoreId))
			{
				DataStoreSettingInfo[] infos = RPSCommonService.getInstance().getRPSNativeFacade().DataStoreGetInstance("");		
				if(infos != null && infos.length > 0)
				{
					for(int i=0; i<infos.length; i++){
						if(infos[i] != null)
						{
							RPSCommonService.getInstance().getRPSNativeFacade().DataStoreUpdateDSPathStatus(infos[i].getDatastore_name());
						}					
					}
				}
			}
			else
			{
				RPSCommonService.getInstance().getRPSNativeFacade().DataStoreUpdateDSPathStatus(dataStoreId);
			}
			
			logger.info("RPSDataStoreManager.DataStoreUpdateDSPathStatus - End");
			
		}
		catch (Throwable e) {
			logger.error("RPSDataStoreManager.DataStoreUpdateDSPathStatus() got exception:" + e.getMessage(), e);
			throw RPSCommonUtil.processServerException(e);
		}		
		
	}
	
	/**
	 * get the proxy node list by datastore id
	 * 
	 * @param datastoreuuid
	 * @return
	 */
	public List<RPSD2DServerInfo> getHBBUProxyNodeByDataStore(String datastoreuuid) {
		RPSD2DServerInfo[] proxyArray = RPSCommonFunction.getInstance().GetRPSRole().getHBBUProxyNodeList();
		List<RPSD2DServerInfo> proxyList = new ArrayList<RPSD2DServerInfo>();
		if(proxyArray == null)
			return proxyList;

		for (RPSD2DServerInfo proxy : proxyArray) {
			String policyId = proxy.GetPolicyUUID();
			if(StringUtil.isEmptyOrNull(policyId)){
				continue;
			}
			else
			{
				DataStoreSettingInfo dsInfo = RPSPolicyManager.getInstance().getDataStore4Policy(policyId);
				if(dsInfo != null && dsInfo.getDatastore_name().equalsIgnoreCase(datastoreuuid))
					proxyList.add(proxy);
			}
		}
		return proxyList;		
	}
	
	@SuppressWarnings("deprecation")
	public void sendEmail(DataStoreSettingInfo datastoreSetting, DataStoreStatus datastoreStatus) {
		DataStoreEmailAlertSettings emailSetting = getDataStoreEmailAlertSettings(datastoreSetting.getDatastore_name());
		DataStoreThresholdStatus currStatus = null;
		
		if (datastoreStatus.getOverallStatus() == DataStoreRunningState.STOPPED.getValue()) {
			logger.debug("The current status of data store ["+datastoreSetting.getDisplayName()+" is stopped, no need to send mail");
			return;
		}
		
		boolean needSend = false;
		if (emailSetting != null && emailSetting.isEnableSettings()) {
			currStatus = checkThreshold(emailSetting, datastoreSetting, datastoreStatus);
			DataStoreThresholdStatus prevStatus = mailStatus.get(datastoreSetting.getDatastore_name());
			// With currStatus set and prevStatus null (no alert sent yet), any reached threshold
			// sends. A status that was already at error level never sends again until it drops
			// below all thresholds.
			if (currStatus.hasReachedThreshold()) {
				needSend = prevStatus == null 
						||  !prevStatus.hasReachedThreshold()
						|| (prevStatus.hasReachedWarningThreshold() && !prevStatus.hasReachedErrorThreshold() && currStatus.hasReachedErrorThreshold());
			} else {
				needSend = prevStatus != null && prevStatus.hasReachedThreshold();
			}
		}
		if (needSend) {
			logger.info("Send Data Store email alert start.");
			EmailHelper emailHelper = new EmailHelper(emailSetting, new RPSDataStoreEmailGenerator(emailSetting, datastoreSetting, datastoreStatus, currStatus));
			try {
				emailHelper.sendEmail();
				// The state is recorded only after the mail is sent. If promoting the alert then
				// fails, the state is still kept.
				mailStatus.put(datastoreSetting.getDatastore_name(), currStatus);
				// 1 = info, 2 = warning, 4 = error
				long jobStatus = 1L;
				if (currStatus.hasReachedErrorThreshold()) {
					jobStatus = 4L;
				} else if (currStatus.hasReachedWarningThreshold()) {
					jobStatus = 2L;
				}
				
				// the alert's protected node is "<data store name>@<local machine name>"
				String protectedNode = datastoreSetting.getDisplayName() + "@" +  ServiceContext.getInstance().getLocalMachineName();
				emailHelper.promoteAlertMessageToEdgeServer(jobStatus, CommonEmailInformation.PRODUCT_TYPE.ARCFlash.getValue(), 3000L, protectedNode);
				logger.info("Send Data Store email alert end.");
			} catch (MessagingException e) {
				logger.error(String.format("Failed to send email for Data Store[%s].", datastoreSetting.getDisplayName()), e);
			}
		}
	}

	/**
	 * Fills a new status by comparing each role's free space against its warning and error
	 * thresholds. The two levels are checked separately and only when the email settings enable
	 * them. The common path is always checked. The hash, hash memory, index and data roles are
	 * checked only when GDD is exactly 1, using the first hash role and the first data role.
	 */
	private DataStoreThresholdStatus checkThreshold(DataStoreEmailAlertSettings emailSetting,
			DataStoreSettingInfo datastoreSetting, DataStoreStatus datastoreStatus) {
		DataStoreThresholdStatus status = new DataStoreThresholdStatus();
		long commonPathTotalSize = datastoreStatus.getCommonStoreStatus().getDataVolumeTotalSize();
		long commonPathFreeSize = datastoreStatus.getCommonStoreStatus().getDataVolumeFreeSize();
		
		double commonPathWarningThreshold = datastoreSetting.getDSCommSetting().getWarnThreshold();
		double commonPathErrorThreshold = datastoreSetting.getDSCommSetting().getErrorThreshold();
		
		if (emailSetting.isWarningStatusEnabled() && reachThreshold(commonPathWarningThreshold, commonPathTotalSize, commonPathFreeSize)) {
			status.setCommonPathWarningThresholdReached(true);
		}
		if (emailSetting.isErrorStatusEnabled() && reachThreshold(commonPathErrorThreshold, commonPathTotalSize, commonPathFreeSize)) {
			status.setCommonPathErrorThresholdReached(true);
		}
		
		if (datastoreSetting.getEnableGDD() == 1) {
			long hashPathTotalSize = datastoreStatus.getGDDStoreStatus().getHashRoleStatusArray()[0].getHashVolumeTotalSize();
			long hashPathFreeSize = datastoreStatus.getGDDStoreStatus().getHashRoleStatusArray()[0].getHashVolumeFreeSize();
			double hashPathWarningThreshold = datastoreSetting.getGDDSetting().getHashStoreWarnThreshold();
			double hashPathErrorThreshold = datastoreSetting.getGDDSetting().getHashStoreErrorThreshold();
			if (emailSetting.isWarningStatusEnabled() && reachThreshold(hashPathWarningThreshold, hashPathTotalSize, hashPathFreeSize)) {
				status.setHashPathWarningThresholdReached(true);
			}
			if (emailSetting.isErrorStatusEnabled() && reachThreshold(hashPathErrorThreshold, hashPathTotalSize, hashPathFreeSize)) {
				status.setHashPathErrorThresholdReached(true);
			}
			
			long hashMemTotalSize = datastoreStatus.getGDDStoreStatus().getHashRoleStatusArray()[0].getMemTotalSize();
			long hashMemFreeSize = datastoreStatus.getGDDStoreStatus().getHashRoleStatusArray()[0].getMemAvailSize();
			// A non-positive memory total skips the memory checks and leaves both memory flags
			// false. With a total of 0, a fractional threshold would compare free memory against
			// 0.
			if (hashMemTotalSize > 0) {
				double hashMemWarningThreshold = datastoreSetting.getGDDSetting().getMemoryWarnThreshold();
				double hashMemErrorThreshold = datastoreSetting.getGDDSetting().getMemoryErrorThreshold();
				if (emailSetting.isWarningStatusEnabled() && reachThreshold(hashMemWarningThreshold, hashMemTotalSize, hashMemFreeSize)) {
					status.setHashMemWarningThresholdReached(true);
				}
				if (emailSetting.isErrorStatusEnabled() && reachThreshold(hashMemErrorThreshold, hashMemTotalSize, hashMemFreeSize)) {
					status.setHashMemErrorThresholdReached(true);
				}
			} else {
				logger.debug("Invalid hash memory value: " + hashMemTotalSize);
			}
			
			long indexPathTotalSize = datastoreStatus.getGDDStoreStatus().getPrimaryRoleStatus().getIndexVolumeTotalSize();
			long indexPathFreeSize = datastoreStatus.getGDDStoreStatus().getPrimaryRoleStatus().getIndexVolumeFreeSize();
			double indexPathWarningThreshold = datastoreSetting.getGDDSetting().getIndexStoreWarnThreshold();
			double indexPathErrorThreshold = datastoreSetting.getGDDSetting().getIndexStoreErrorThreshold();
			if (emailSetting.isWarningStatusEnabled() && reachThreshold(indexPathWarningThreshold, indexPathTotalSize, indexPathFreeSize)) {
				status.setIndexPathWarningThresholdReached(true);
			}
			if (emailSetting.isErrorStatusEnabled() && reachThreshold(indexPathErrorThreshold, indexPathTotalSize, indexPathFreeSize)) {
				status.setIndexPathErrorThresholdReached(true);
			}
			
			long dataPathTotalSize = datastoreStatus.getGDDStoreStatus().getDataRoleStatusArray()[0].getDataVolumeTotalSize();
			long dataPathFreeSize = datastoreStatus.getGDDStoreStatus().getDataRoleStatusArray()[0].getDataVolumeFreeSize();
			double dataPathWarningThreshold = datastoreSetting.getGDDSetting().getDataStoreWarnThreshold();
			double dataPathErrorThreshold = datastoreSetting.getGDDSetting().getDataStoreErrorThreshold();
			if (emailSetting.isWarningStatusEnabled() && reachThreshold(dataPathWarningThreshold, dataPathTotalSize, dataPathFreeSize)) {
				status.setDataPathWarningThresholdReached(true);
			}
			if (emailSetting.isErrorStatusEnabled() && reachThreshold(dataPathErrorThreshold, dataPathTotalSize, dataPathFreeSize)) {
				status.setDataPathErrorThresholdReached(true);
			}
		}
		return status;
	}

	/**
	 * A threshold above 1 is an absolute limit: free space at or below threshold × 1048576 in
	 * freeSize's units. For example, 500 gives 524288000. A threshold in (0, 1] is a fraction of
	 * the total: 0.2 with total 1000 and free 150 gives 150 ≤ 200, so true. Zero or negative never
	 * triggers.
	 */
	private boolean reachThreshold(double threshold, long totalSize, long freeSize) {
		if (threshold > 1 ) {
			return freeSize <= threshold * 1024 * 1024 ;
		} else if (threshold <= 1  && threshold > 0) {
			return freeSize <= threshold * totalSize ;
		} else {
			return false ;
		}
	}
	
	/**
	 * Without settings, or with alerts disabled, this deletes any saved file for the store.
	 * Otherwise the passwords are decrypted first, then the old file is deleted and the settings
	 * are written with the passwords encrypted, under the per-store lock. This leaves the passed
	 * settings object holding the encrypted passwords.
	 */
	private void saveDataStoreEmailAlertSettings(DataStoreSettingInfo datastoreSetting) {
		DataStoreEmailAlertSettings settings = datastoreSetting.getEmailSettings();
		if (settings == null || !settings.isEnableSettings()) {
			deleteDataStoreEmailAlertSettings(datastoreSetting.getDatastore_name());
			return;
		}
		logger.info("Data store email alert is enabled.");
		
		// Decrypt runs first so that incoming settings are in plaintext before the single encrypt
		// below. This relies on the decrypt handling whichever form the caller supplies.
		decryptDataStoreEmailAlertSetting(settings);
		
		// Creates only the last directory level, using mkdir and not mkdirs. The result is logged
		// at debug level and not checked.
		File directory = new File(RPSConfiguration.getDataStoreSettingPath());
		if (!directory.exists()) {
			boolean ret = directory.mkdir() ;
			if (logger.isDebugEnabled()) {
				logger.debug("Create Data Store setting directory: " +  directory.getParent() + " result: " + ret);
			}
		}
		
		File file = getDataStoreEmailAlertSettingFilePath(datastoreSetting.getDatastore_name());
		
		Lock lock = getLock(datastoreSetting.getDatastore_name());
		try {
			lock.lock();
			if (file.exists()) {
					file.delete();
					logger.info("Delete the old Data Store email alert settings.");
			}
			try {
				encryptDataStoreEmailAlertSetting(settings);
				// A marshal failure is logged without the exception. The old file has already been
				// deleted, so no settings file remains.
				datastoreMarshaller.marshal(settings, file);	
				logger.info(String.format("Email alert settings successfully saved for Data Store[%s].", datastoreSetting.getDisplayName()));
			} catch (JAXBException e) {
				logger.error(String.format("Failed to save email alert settings for Data Store[%s].", datastoreSetting.getDisplayName()));
			}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Removes the store's settings file under the same per-store lock that the save uses.
	 */
	private void deleteDataStoreEmailAlertSettings(String datastoreUUID) {
		File file = getDataStoreEmailAlertSettingFilePath(datastoreUUID);
		Lock lock = getLock(datastoreUUID);
		try {
			lock.lock();
			if (file.exists()) {
				file.delete();
				logger.info("Email alert settings successfully removed.");
			}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Reads the settings file without taking the per-store lock, and decrypts the passwords before
	 * returning. Returns null when the file is missing or cannot be unmarshalled.
	 */
	private DataStoreEmailAlertSettings getDataStoreEmailAlertSettings(String datastoreUUID) {
		File file = getDataStoreEmailAlertSettingFilePath(datastoreUUID);
		
		if (file.exists()) {
			try {
				DataStoreEmailAlertSettings setting =  (DataStoreEmailAlertSettings)datastoreUnmarshaller.unmarshal(file);
				decryptDataStoreEmailAlertSetting(setting);
				return setting;
			} catch (JAXBException e) {
				logger.error(String.format("Failed to get The specified [%s] Data Store setting.", datastoreUUID), e);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("The specified [%s] Data Store setting doesn't exist.", datastoreUUID));
		}
		return null;
	}
	
	/**
	 * Builds <data store setting path>\DataStore_<id>.xml with a backslash separator. The ID is
	 * used as given, so IDs that differ only in case map to different file names.
	 */
	private File getDataStoreEmailAlertSettingFilePath(String datastoreUUID) {
		return new File(RPSConfiguration.getDataStoreSettingPath()
				+ "\\" + setting_prefix
				+ datastoreUUID + ".xml");
	}
	
	/**
	 * Encrypts the mail password only when mail authentication is on and it is non-empty. The
	 * proxy password is encrypted only when proxy use and proxy authentication are both on. The
	 * settings object is changed in place.
	 */
	private void encryptDataStoreEmailAlertSetting(DataStoreEmailAlertSettings datastoreEmailSetting) {
		if (datastoreEmailSetting.isMailAuth() && !StringUtil.isEmptyOrNull(datastoreEmailSetting.getMailPassword())) {
			datastoreEmailSetting.setMailPassword(CommonNativeInstance.getICommonNative().encrypt(datastoreEmailSetting.getMailPassword()));
		}
		
		if (datastoreEmailSetting.isEnableProxy() && datastoreEmailSetting.isProxyAuth() && !StringUtil.isEmptyOrNull(datastoreEmailSetting.getProxyPassword())) {
			datastoreEmailSetting.setProxyPassword(CommonNativeInstance.getICommonNative().encrypt(datastoreEmailSetting.getProxyPassword()));
		}
	}
	
	/**
	 * The mirror of encryptDataStoreEmailAlertSetting under the same conditions, so a round trip
	 * changes only the password fields that were encrypted.
	 */
	private void decryptDataStoreEmailAlertSetting(DataStoreEmailAlertSettings datastoreEmailSetting) {
		if (datastoreEmailSetting.isMailAuth() && !StringUtil.isEmptyOrNull(datastoreEmailSetting.getMailPassword())) {
			datastoreEmailSetting.setMailPassword(CommonNativeInstance.getICommonNative().decrypt(datastoreEmailSetting.getMailPassword()));
		}
		
		if (datastoreEmailSetting.isEnableProxy() && datastoreEmailSetting.isProxyAuth() && !StringUtil.isEmptyOrNull(datastoreEmailSetting.getProxyPassword())) {
			datastoreEmailSetting.setProxyPassword(CommonNativeInstance.getICommonNative().decrypt(datastoreEmailSetting.getProxyPassword()));
		}
	}
	
	/**
	 * Returns the lock for this ID and creates it on first use. The first read is unsynchronized.
	 * The second read, inside synchronized(lockPool), ensures that callers racing on a new ID get
	 * the same lock.
	 */
	private Lock getLock(String datastoreUUID) {
		Lock lock = lockPool.get(datastoreUUID);
		if (lock != null) return lock;
		synchronized (lockPool) {
			if ((lock = lockPool.get(datastoreUUID)) != null) return lock;
			lock = new ReentrantLock();
			lockPool.put(datastoreUUID, lock);
			return lock;
		}
	}
}
