/*
 * Holds one data store's setting, its operation and its last known running state, and cancels its
 * jobs on request. DataStoreCancelJobDispatch records a cancel-success activity. It then either
 * stops the running instance through the native facade or, when the store is not running, passes
 * the cached serialized entry to the stop handler. The setting and the state must be supplied
 * through their setters before a cancel, since the dispatch reads both.
 */
package com.ca.arcflash.rps.webservice.datastore;

import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;

import org.apache.log4j.Logger;

public class RPSDataStoreOperationImpl implements IRPSDataStoreOperation {		
	
	private static final Logger logger = Logger.getLogger(RPSDataStoreOperationImpl.class); //logger
	private DataStoreSettingInfo m_DataStoreSettingInfo; //current setting
	private DataStoreOperation m_Operation; //current operation
	private DataStoreRunningState state;

	public RPSDataStoreOperationImpl(final DataStoreOperation operation) {
		m_Operation = operation;
	}
	
	@Override
	public void setDataStoreSetting(final DataStoreSettingInfo dataStoreSettingInfo) {
		m_DataStoreSettingInfo = dataStoreSettingInfo;
	}
	
	@Override
	public void DataStoreCancelJobDispatch() {
		logger.debug("begin DataStoreCancelJobDispatch");
		// The success activity is added before the stop is attempted, so it is already recorded
		// even if the stop step throws.
		RPSDataStoreManager.getInstance().AddActivity(
				0, MessageIDEnum.MsgID_datastorecanceljobssuccess, 
				"DataStoreCancelJobsSuccess",
				m_DataStoreSettingInfo.getDisplayName());
		
		// state is whatever setDataStoreStatus stored last; this branch chooses between a direct
		// native stop and the stop handler.
		if(RPSDataStoreUtil.isDataStoreRunningStatus(state)){
			logger.info("data store(" + this.m_DataStoreSettingInfo.getDatastore_name() +
					") is in running status[RRB], should stop it.");
			RPSCommonService.getInstance().getRPSNativeFacade().DataStoreStopInstance(this.m_DataStoreSettingInfo.getDatastore_name());			
		}else{
			logger.info("data store(" + this.m_DataStoreSettingInfo.getDatastore_name() +
					") is not in running status[RRB].");			
			// Looked up by data store name; the stop handler receives this entry together with the
			// current setting.
			RPSDataStoreSerializedInfo rpsDSSerializedInfo = RPSDataStoreManager.getInstance().getCachedDataStoreSerializedInfo(this.m_DataStoreSettingInfo.getDatastore_name());			
			RPSDataStoreStopHandler.getInstance().DataStoreStopDispatch(rpsDSSerializedInfo, m_DataStoreSettingInfo);
		}
		logger.debug("end DataStoreCancelJobDispatch");
	}

	@Override
	public void setDataStoreStatus(final DataStoreRunningState state) {
		this.state = state;
	}

	@Override
	public DataStoreRunningState getDataStoreStatus() {
		return this.state;
	}

	@Override
	public DataStoreSettingInfo getDataStoreSetting() {
		return this.m_DataStoreSettingInfo;
	}

	@Override
	public DataStoreOperation getDataStoreOperation() {
		return this.m_Operation;
	}
	
}
