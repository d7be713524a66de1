/*
 * Reacts to a data store having started by logging activities, resuming job schedules and
 * reporting the new status. DataStoreStartDispatch checks whether a serialized entry is present.
 * With one, it records the start and a per-operation success, resumes schedules for MODIFY and for
 * a running START, deletes the entry from the serialized file and reports. Without one, it logs an
 * activity for abnormal overall states and still reports. The eager singleton has no instance
 * fields.
 */
package com.ca.arcflash.rps.webservice.datastore;

import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreStatus;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.service.RPSJobMonitorService;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFaultBean;

import org.apache.log4j.Logger;

public class RPSDataStoreStartHandler {
	
	private static final Logger logger = Logger.getLogger(RPSDataStoreStartHandler.class); // logger
	private static final RPSDataStoreStartHandler instance = new RPSDataStoreStartHandler();
	
	public static RPSDataStoreStartHandler getInstance() {
		return instance;
	}
	
	/**
	 * newDSSetting and newState are dereferenced on every path, so neither may be null;
	 * dataStoreStatus is checked for null and matters only when no serialized entry is given.
	 */
	public void DataStoreStartDispatch(RPSDataStoreSerializedInfo rpsDataStoreSerializedInfo, DataStoreStatusMonitorElement newState, DataStoreSettingInfo newDSSetting, DataStoreStatus dataStoreStatus) {
		logger.info("DataStoreStartDispatch - start");
		
		logger.info("RPSDataStoreStartMonitor. data store have started.");
		
		// Filled in and used only when the status is reported.
		EdgeServiceFaultBean fault = new EdgeServiceFaultBean();
		
		// whether the new status is reported at the end
		boolean bReport = false;
		
		if(rpsDataStoreSerializedInfo != null ) {
			RPSDataStoreManager.getInstance().AddActivity(
					0,MessageIDEnum.MsgID_datastorestartsuccess, 
					"DataStoreStartSuccess",
					newDSSetting.getDisplayName());
			// The entry's operation decides which activities follow and whether the status is
			// reported.
			DataStoreOperation operation = rpsDataStoreSerializedInfo.dsOperation;
			// Taken from the entry rather than from newDSSetting; only the MODIFY notification
			// below uses it.
			DataStoreSettingInfo serializedDSSetting = rpsDataStoreSerializedInfo.dsSetting;
			// after create, import or start without GDD enabled, wait 1s before going on
			if( operation == DataStoreOperation.CREATE || operation == DataStoreOperation.IMPORT || operation == DataStoreOperation.START) {
				if (newDSSetting.getEnableGDD() <= 0) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
				}
			  }
			}
			// For MODIFY the schedule is resumed before either success activity is added, and the
			// GDD wait above does not apply.
			if( operation ==  DataStoreOperation.MODIFY) {
				logger.info("DataStoreStartDispatch - TYPE MODIFY");
				RPSJobMonitorService.getInstance().resumeJobScheduleByDataStoreID(newDSSetting.getDatastore_name());
				RPSDataStoreManager.getInstance().AddActivity(
						0,MessageIDEnum.MsgID_datastoreresumejobschedulesuccess, 
						"DataStoreResumeJobScheduleSuccess",
						newDSSetting.getDisplayName());
				RPSDataStoreManager.getInstance().AddActivity(
						0,MessageIDEnum.MsgID_datastoremodifysuccess, 
						"DataStoreModifySuccess",
						newDSSetting.getDisplayName());
			} else if( operation ==  DataStoreOperation.START) {
				logger.info("DataStoreStartDispatch - TYPE START");
				// resume the job schedule only when the new state is a running one
				if(RPSDataStoreUtil.isDataStoreRunningStatus(newState.getState()))
				{
					RPSJobMonitorService.getInstance().resumeJobScheduleByDataStoreID(newDSSetting.getDatastore_name());
					RPSDataStoreManager.getInstance().AddActivity(
							0,MessageIDEnum.MsgID_datastoreresumejobschedulesuccess, 
							"DataStoreResumeJobScheduleSuccess",
							newDSSetting.getDisplayName());
				}		
			} else if( operation ==  DataStoreOperation.CREATE ) {
				logger.info("DataStoreStartDispatch - TYPE CREATE");
				RPSDataStoreManager.getInstance().AddActivity(
						0,MessageIDEnum.MsgID_datastorecreatesuccess, 
						"DataStoreCreateSuccess",
						newDSSetting.getDisplayName());
			} else if( operation ==  DataStoreOperation.IMPORT ) {
				logger.info("DataStoreStartDispatch - TYPE IMPORT");
				RPSDataStoreManager.getInstance().AddActivity(
						0,MessageIDEnum.MsgID_datastoreimportsuccess, 
						"DataStoreImportSuccess",
						newDSSetting.getDisplayName());
			}
			
			// These four operations delete the entry from the serialized file and trigger the
			// report; any other operation only logs, leaves the entry in the file and skips the
			// report.
			if(operation ==  DataStoreOperation.MODIFY ||
					operation == DataStoreOperation.START ||
					operation == DataStoreOperation.CREATE ||
					operation == DataStoreOperation.IMPORT)
			{				
				RPSDataStoreManager.getInstance().deleteEntryFromSerializedDataStoreFile(newDSSetting.getDatastore_name());
				bReport = true;
			}
			else
			{
				logger.info("DataStoreStartDispatch - find an unexpect status switch. Id:" 
						+ newDSSetting.getDatastore_name() + "Status is:" + newState.getState());
			}
			// Runs after the entry has been deleted from the file, so the job queue is notified
			// with the setting still held in memory from the entry.
			if(operation ==  DataStoreOperation.MODIFY)
			{
				RPSCommonService.getInstance().notifyJobQueueDataStoreChange(serializedDSSetting);
			}
		}
		else
		{
			// add an activity when the data store is in an abnormal status
			if(dataStoreStatus != null && (dataStoreStatus.getOverallStatus() == DataStoreRunningState.ABNORMAL_BLOCK_ALL.getValue() 
					|| dataStoreStatus.getOverallStatus() == DataStoreRunningState.ABNORMAL_RESTORE_ONLY.getValue()))
			{
				String errMsg = RPSDataStoreUtil.convertAbnormalStoppedStatus2String(dataStoreStatus.getOverallStatus(), dataStoreStatus.getStatusErrorCode(), newDSSetting.getDisplayName());
				RPSDataStoreManager.getInstance().AddActivity(
						2, MessageIDEnum.MsgID_datastoreabnormalstatusreport, 
						"DataStoreAbnormalStatusReport",
						newDSSetting.getDisplayName(), 
						RPSDataStoreUtil.convertDataStoreStatus2String(dataStoreStatus.getOverallStatus()),
						errMsg);
			}
			bReport = true;
		}
		
		// The fault carries newState's error code as a string and its message, and dataStoreStatus
		// is forwarded even when null.
		if (bReport) {
			fault.setCode(String.valueOf(newState.getErrorCode()));
			fault.setMessage(newState.getErrorMessage());
			RPSDataStoreManager.getInstance().reportDataStoreStatus(
				newDSSetting.getDatastore_name(), newState.getState(), 0, 0,
				dataStoreStatus, fault);
		}
		
		logger.info("DataStoreStartDispatch - end");
	}
}
