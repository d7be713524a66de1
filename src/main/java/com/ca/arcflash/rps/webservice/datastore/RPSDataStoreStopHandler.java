/*
 * Finishes a data store stop according to the operation that was saved before the stop began, and
 * publishes the resulting state. DataStoreStopDispatch reads the saved setting, old state,
 * operation and parameters. For MODIFY it applies the saved setting through the native facade, may
 * wait for hash files to be copied, and then either restarts the store or reports it STOPPED. For
 * STOP it reports STOPPED, and for DELETE it removes the store. Every path that reaches a final
 * state also drops the store's entry from the serialized data store file, so a finished operation
 * is not picked up again.
 */
package com.ca.arcflash.rps.webservice.datastore;

import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreStatus;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreOperationParams;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.exception.WSJNIServiceException;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFaultBean;

import org.apache.log4j.Logger;

/**
 * Holds no per-call state; the single shared instance from getInstance is used for every dispatch.
 */
public class RPSDataStoreStopHandler {
	private static final Logger logger = Logger.getLogger(RPSDataStoreStopHandler.class);
		
    private static final RPSDataStoreStopHandler instance = new RPSDataStoreStopHandler();
    public static RPSDataStoreStopHandler getInstance(){
        return instance;
    }

    /**
     * Called once a data store has stopped. rpsDSSerializedInfo carries the saved operation and
     * may be null, while newDSSetting names the store for status reports and activities. Any
     * exception other than ServiceException or WSJNIServiceException is logged and rethrown to the
     * caller.
     */
    public void DataStoreStopDispatch(RPSDataStoreSerializedInfo rpsDSSerializedInfo, DataStoreSettingInfo newDSSetting)
    {
        logger.info("begin to DataStoreStopDispatch for data store: " + newDSSetting.getDatastore_name());
        
        // Starts empty and is passed to the success reports as is; it is only filled from an
        // exception, in the catch blocks.
        EdgeServiceFaultBean fault = new EdgeServiceFaultBean();

        // With nothing saved, the stop is treated as a plain successful stop and no serialized
        // entry is touched.
        if (rpsDSSerializedInfo == null)
        {
            //it is stop success, add activity, and report STOPPED status
            RPSDataStoreManager.getInstance().AddActivity(0, MessageIDEnum.MsgID_datastorestopsuccess, "DataStoreStopSuccess", newDSSetting.getDisplayName());
            RPSDataStoreManager.getInstance().reportDataStoreStatus(
                    newDSSetting.getDatastore_name(),
                    DataStoreRunningState.STOPPED,
                    fault);
            
            return ;
        }
        
        try
        {   
            // dsSetting is the setting the operation should apply; for MODIFY it is the new
            // configuration, while newDSSetting supplies the name and display name.
            DataStoreSettingInfo serializedDSSetting = rpsDSSerializedInfo.dsSetting; 
            DataStoreRunningState oldState = rpsDSSerializedInfo.dsOldState;
            DataStoreOperation operation = rpsDSSerializedInfo.dsOperation;
            DataStoreOperationParams dsOptParams = rpsDSSerializedInfo.dsOperationParams;

            if(operation == DataStoreOperation.STOP)
            {
                // A one-second pause is taken only for STOP when GDD is not enabled (value 0 or
                // less); an interrupt is printed and the flow continues.
                if(newDSSetting.getEnableGDD() <= 0)
                {
                    try {
                        Thread.sleep(1 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // CREATE matches none of the branches below either, so for it nothing is logged as an
            // activity or reported here.
            if(operation != DataStoreOperation.CREATE)
            {
                //it is stop success, add activity
                RPSDataStoreManager.getInstance().AddActivity(0, MessageIDEnum.MsgID_datastorestopsuccess, "DataStoreStopSuccess", newDSSetting.getDisplayName());
            }
            
            if(operation == DataStoreOperation.MODIFY)
            {
                logger.info("DataStoreStopDispatch - TYPE MODIFY - data store:" + newDSSetting.getDatastore_name());
                
                // The saved setting is decrypted before the native call receives it.
                RPSDataStoreUtil.decryptDataStoreSetting(serializedDSSetting);
                
                long ret = RPSCommonService.getInstance().getRPSNativeFacade().DataStoreModifyInstance(serializedDSSetting);
                // Native failure codes are narrowed to two values: 20222 is kept, and any other
                // nonzero code, for example 5, becomes 20223. The code is thrown as a
                // ServiceException and handled as MODIFY_FAILED in the catch below.
                if (ret != 0) {
	            	logger.info("DataStoreModifyInstance return failed,ret: " + ret);
	            	if(ret != 20222L)
	            		ret = 20223L;
	            	String cppCode = String.valueOf(ret);
	                throw new ServiceException(cppCode, new Object[] {});
	            }
                
                boolean bCopy = false;
                // Copy mode is chosen only when GDD is 1 in both settings and the store, index and
                // data paths match ignoring case, but the hash path differs. In that case only the
                // hash files have to move.
                if( newDSSetting.getEnableGDD() == 1L &&
                    serializedDSSetting.getEnableGDD() == 1L &&
                    newDSSetting.getDSCommSetting().getStorePath().equalsIgnoreCase(serializedDSSetting.getDSCommSetting().getStorePath()) &&
                    newDSSetting.getGDDSetting().getIndexStorePath().equalsIgnoreCase(serializedDSSetting.getGDDSetting().getIndexStorePath()) &&
                    newDSSetting.getGDDSetting().getDataStorePath().equalsIgnoreCase(serializedDSSetting.getGDDSetting().getDataStorePath()) &&
                    !newDSSetting.getGDDSetting().getHashStorePath().equalsIgnoreCase(serializedDSSetting.getGDDSetting().getHashStorePath()))
                {
                    RPSDataStoreStatusMonitor.getInstance().putDataStoreStatus(	serializedDSSetting.getDatastore_name(), 	
                    															DataStoreRunningState.MODIFY_COPYING, 
                    															null, 
                    															null);
                    bCopy = true;
                }
                else
                {
                    RPSDataStoreStatusMonitor.getInstance().putDataStoreStatus(	serializedDSSetting.getDatastore_name(), 
                    															DataStoreRunningState.MODIFYING, 
                    															null, 
                    															null);
                }
                
                // The copy is only waited for when the store was running before the stop. Any
                // nonzero result, always 20223, is rethrown as a ServiceException.
                if(bCopy && RPSDataStoreUtil.isDataStoreRunningStatus(oldState)){
                    ret = WaitForCopyHashFiles(serializedDSSetting, newDSSetting); //newDSSetting is not really used
                    if (ret != 0L) {
    	            	logger.info("WaitForCopyHashFiles return failed,ret: " + ret);
    	            	String cppCode = String.valueOf(ret) ;
    	                throw new ServiceException(cppCode, new Object[] {});
    	            }
                }
                
                // The saved setting is post-processed before listeners are told about the change.
                RPSDataStoreUtil.processOutputDataStoreSettings(serializedDSSetting);
                RPSCommonService.getInstance().notifyDataStoreChange(serializedDSSetting);
                
                // A store that was running before the modify is restarted. Its serialized entry is
                // removed first, then it is marked STARTING and started natively.
                if(RPSDataStoreUtil.isDataStoreRunningStatus(oldState)){
                    
                    RPSDataStoreManager.getInstance().deleteEntryFromSerializedDataStoreFile(serializedDSSetting.getDatastore_name());
                    
                    DataStoreRunningState runningState = DataStoreRunningState.STARTING;
                    
                    RPSDataStoreStatusMonitor.getInstance().putDataStoreStatus(	serializedDSSetting.getDatastore_name(), 
                    															runningState, 
                    															null, 
                    															null);
                    
                    RPSDataStoreManager.getInstance().reportDataStoreStatus_Modify(
                            serializedDSSetting.getDatastore_name(),
                            runningState,
                            null /*No fault*/);
                    RPSCommonService.getInstance().getRPSNativeFacade().DataStoreStartInstance(newDSSetting.getDatastore_name());
                    
                }else{
                	// A store that was not running stays stopped; the modify-success activity is
                	// added and STOPPED is reported with the still empty fault.
                	logger.info("DataStoreStopDispatch - modify Successfully");
                	RPSDataStoreManager.getInstance().AddActivity(0, MessageIDEnum.MsgID_datastoremodifysuccess, "DataStoreModifySuccess", newDSSetting.getDisplayName());
                	
                    DataStoreRunningState stoppedState = DataStoreRunningState.STOPPED;
                
                    RPSDataStoreManager.getInstance().reportDataStoreStatus_Modify(
                            newDSSetting.getDatastore_name(),
                            stoppedState,
                            fault);
                }

            }else if(operation == DataStoreOperation.STOP)
            {
            	logger.info("DataStoreStopDispatch - TYPE STOP - data store:" + newDSSetting.getDatastore_name());
            	
                // A plain stop reports STOPPED first and then clears the saved entry.
                RPSDataStoreManager.getInstance().reportDataStoreStatus(
                        newDSSetting.getDatastore_name(),
                        DataStoreRunningState.STOPPED,
                        fault);
                
                RPSDataStoreManager.getInstance().deleteEntryFromSerializedDataStoreFile(newDSSetting.getDatastore_name());
                
                logger.info("DataStoreStopDispatch - TYPE STOP - complete - data store:" + newDSSetting.getDatastore_name());

            }else if(operation == DataStoreOperation.DELETE)
            {
            	logger.info("DataStoreStopDispatch - TYPE DELETE - data store:" + newDSSetting.getDatastore_name());
            	
            	// A catalog removal failure is logged and does not block the instance removal.
            	try{
            		RPSDataStoreUtil.removeCatalogJS(newDSSetting.getDatastore_name());
            	}catch(Throwable scx)
            	{
            		logger.warn("RPSDataStoreStopHandler.removeCatalogJS - got exception:", scx);
            	}
            	
                // dsOptParams is dereferenced here, so a DELETE must carry operation parameters.
                // Its flag tells the native layer whether the stored data is removed too.
                RPSCommonService.getInstance().getRPSNativeFacade().DataStoreRemoveInstance(newDSSetting.getDatastore_name(), dsOptParams.getDeleteDSWithData());
                
                //it is delete success, add activity
                RPSDataStoreManager.getInstance().AddActivity(0, MessageIDEnum.MsgID_datastoredeletesuccess, "DataStoreDeleteSuccess", newDSSetting.getDisplayName());

                RPSDataStoreManager.getInstance().reportDataStoreStatus(
                        newDSSetting.getDatastore_name(),
                        DataStoreRunningState.DELETED,
                        fault);
                
                RPSDataStoreManager.getInstance().deleteEntryFromSerializedDataStoreFile(newDSSetting.getDatastore_name());
                
                logger.info("DataStoreStopDispatch - TYPE DELETE - complete - data store:" + newDSSetting.getDatastore_name());
            }
        }catch(ServiceException sx)
        {
            logger.error("RPSDataStoreStopHandler.DataStoreStopDispatch - got ServiceException:", sx);
            
            // The MODIFY_FAILED report goes out before the fault is filled, which is why it
            // carries no fault.
            if(rpsDSSerializedInfo.dsOperation == DataStoreOperation.MODIFY)
            {
                DataStoreRunningState dsRunningState = DataStoreRunningState.MODIFY_FAILED;
                RPSDataStoreManager.getInstance().reportDataStoreStatus_Modify(
                        newDSSetting.getDatastore_name(),
                        dsRunningState,
                        null /*No fault*/);
            }
            
            // Copies the exception details into fault, so the STOPPED report below carries the
            // error.
            RPSDataStoreUtil.getFaultBeanViaException(sx, fault);
            
            RPSDataStoreStatusMonitor.getInstance().putDataStoreStatus( newDSSetting.getDatastore_name(), 
            															DataStoreRunningState.STOPPED, 
            															null, 
            															null);
            
            RPSDataStoreManager.getInstance().reportDataStoreStatus(
                    newDSSetting.getDatastore_name(),
                    DataStoreRunningState.STOPPED,
                    fault);
            
            RPSDataStoreManager.getInstance().deleteEntryFromSerializedDataStoreFile(newDSSetting.getDatastore_name());
            
        }catch(Throwable scx)
        {
            logger.error("RPSDataStoreStopHandler.DataStoreStopDispatch - got exception:", scx);
            
            // Anything that is not a WSJNIServiceException is rethrown. Such a case skips the
            // STOPPED report and leaves the serialized entry in place.
            if((scx instanceof WSJNIServiceException) == false)throw scx;
            
            RPSDataStoreUtil.getFaultBeanViaException(scx, fault);
            
            RPSDataStoreManager.getInstance().reportDataStoreStatus(
                    newDSSetting.getDatastore_name(),
                    DataStoreRunningState.STOPPED,
                    fault);
            
            RPSDataStoreManager.getInstance().deleteEntryFromSerializedDataStoreFile(newDSSetting.getDatastore_name());
            
        }
        
        logger.info("end DataStoreStopDispatch for data store:" + newDSSetting.getDatastore_name());
    }
    
    /**
     * Polls the store's status once a second until the overall status leaves MODIFY_COPYING,
     * reporting progress on each pass. It returns 0 when copying ends and 20223 on any failure.
     * The loop has no time limit.
     */
    private long WaitForCopyHashFiles(DataStoreSettingInfo serializedDSSetting, DataStoreSettingInfo newDSSetting){
        RPSDataStoreManager.getInstance().reportDataStoreStatus( 
                serializedDSSetting.getDatastore_name(), DataStoreRunningState.MODIFY_COPYING, null /*no fault*/ );
        while(true)
        {
            DataStoreStatusListElem[] copyProgress = RPSDataStoreManager.getInstance().getDataStoreStatusInternal(serializedDSSetting.getDatastore_name());
            // A null status list ends the wait with the generic failure code.
            if (copyProgress == null){
            	logger.info("DataStoreGetCopyHashProgress return failed,copyProgress is null");
            	return 20223L;
            }
            
            // Only the first element of the status list is read.
            DataStoreStatus dataStoreStatus = copyProgress[0].getDataStoreStatus();
            long ec = dataStoreStatus.getStatusErrorCode();
            if (ec != 0) {
            	logger.info("DataStoreGetCopyHashProgress return failed,OverallStatus: " + ec);
            	// Every nonzero status error code is returned as 20223.
            	if(ec != 20223L)
            		ec = 20223L;
            	return ec;
            }
            
            // Elapsed and estimated remaining seconds are forwarded on each poll, so callers see
            // the copy progress.
            DataStoreRunningState runningState = DataStoreRunningState.parseInt((int)dataStoreStatus.getOverallStatus());
            RPSDataStoreManager.getInstance().reportDataStoreStatus( 
                    serializedDSSetting.getDatastore_name(), 
                    runningState, 
                    dataStoreStatus.getElapsedTimeInSec(),
                    dataStoreStatus.getEstRemainTimeInSec(),
                    null /*no fault*/
                    );
            // Any state other than MODIFY_COPYING, such as STOPPED, counts as the end of the copy
            // and returns 0 (success).
            if(dataStoreStatus.getOverallStatus() != DataStoreRunningState.MODIFY_COPYING.getValue())return 0;

            // An interrupt during the one-second wait is printed and polling goes on.
            try {
                Thread.sleep(1 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    

}
