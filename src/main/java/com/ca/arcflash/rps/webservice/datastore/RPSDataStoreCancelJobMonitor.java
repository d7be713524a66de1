/*
 * Starts a background thread that keeps cancelling the running jobs of one data store until none
 * are left, then calls DataStoreCancelJobDispatch on the operation it was given. The cancel reason
 * is worked out once, from the operation recorded in the cached serialized info for the store.
 * Each pass checks the store's overall status, lists the running jobs, cancels each executing job
 * monitor not yet cancelled, and then sleeps one second. If the store leaves its stopping,
 * modifying, deleting or modify-copying state, the thread deletes the store's serialized entry and
 * ends without dispatching. Any throwable is logged, added as an activity and reported through
 * NotifyCPM.
 */
package com.ca.arcflash.rps.webservice.datastore;

import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.webservice.data.RPSJobInfo;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.scheduler.RPSJobQueue;
import com.ca.arcflash.rps.webservice.service.RPSJobMonitorService;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.FlashJobMonitor;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RPSDataStoreCancelJobMonitor {
	private static final Logger logger = Logger.getLogger(RPSDataStoreCancelJobMonitor.class);
	/**
	 * Eagerly built singleton; the class has no instance state, so every caller shares this one
	 * object.
	 */
	private final static RPSDataStoreCancelJobMonitor instance = new RPSDataStoreCancelJobMonitor();
	public static RPSDataStoreCancelJobMonitor getInstance()
	{
		return instance;
	}
	/**
	 * Returns as soon as the thread is started; the polling, cancelling and final dispatch all
	 * happen on that thread.
	 */
	void CancelJobMonitor(final IRPSDataStoreOperation dataStoreOperation)
	{
		final DataStoreSettingInfo dsSetting = dataStoreOperation.getDataStoreSetting();
		Thread thread = new Thread()
		{
			public void run() 
			{	
				try
				{
					logger.info("begin to check whether all the jobs have been canceled in data store:" + dsSetting.getDatastore_name() + ", name: " + dsSetting.getDisplayName());
					
					int reason = 0;
					// Keys of job monitors already sent a cancel, so that a job still running on
					// later passes is not cancelled again.
					List<String> jobIds = new ArrayList<String>();
					RPSDataStoreSerializedInfo rpsDSSerializedInfo = RPSDataStoreManager.getInstance().getCachedDataStoreSerializedInfo(dsSetting.getDatastore_name());
					// Read once before the loop, so every cancel sent by this thread carries the
					// same reason.
					reason = RPSDataStoreUtil.convertOperation2Reason(rpsDSSerializedInfo.dsOperation);
					while(true) 
				    {
						DataStoreStatusListElem[] statusList = RPSDataStoreManager.getInstance().getDataStoreStatus(dsSetting.getDatastore_name());
						// A null or empty status list skips this check, and polling goes on.
						if (statusList != null && statusList.length != 0) {
							long currentStatus = statusList[0].getDataStoreStatus().getOverallStatus();
							if (currentStatus != DataStoreRunningState.STOPPING.getValue() 
										&& currentStatus != DataStoreRunningState.MODIFYING.getValue()
										&& currentStatus != DataStoreRunningState.DELETING.getValue()
										&& currentStatus != DataStoreRunningState.MODIFY_COPYING.getValue()) {
								logger.warn("Data store : " + dsSetting.getDisplayName() + "( " + dsSetting.getDatastore_name() +
										" ) is not in stopping status. (" + currentStatus + ") Force cancel job thread stop ");
								// The loop is left through this return, so
								// DataStoreCancelJobDispatch is not called on this path.
								RPSDataStoreManager.getInstance().deleteEntryFromSerializedDataStoreFile(dsSetting.getDatastore_name());
								return;
							}
						}
						RPSJobInfo[] jobs = RPSJobQueue.getRunningJobs(dsSetting.getDatastore_name());
						// The normal exit: an empty or null running-job list ends the loop and
						// leads to the dispatch below.
						if (jobs == null || jobs.length == 0) {
							break;
						}
						logger.info("in running jobs :");
						for(RPSJobInfo info : jobs)
						{
							logger.info(info.toString());
						}
						FlashJobMonitor[] jms =	RPSJobMonitorService.getInstance().getJobMonitorByDataStoreID(dsSetting.getDatastore_name());
								
						String fullJobId = "";
						for(FlashJobMonitor m : jms)
						{
							// Key built from D2D UUID, job type and job ID, e.g. "abc+3+17".
							fullJobId = m.getD2dUuid()+"+"+m.getJobType()+"+"+ m.getJobId();
							if (!jobIds.contains(fullJobId)) {
								// Monitors with neither a VM instance UUID nor a D2D UUID have no
								// target to cancel, so they are skipped.
								if (StringUtil.isEmptyOrNull(m.getVmInstanceUUID()) && 
										StringUtil.isEmptyOrNull(m.getD2dUuid()))
								{
									continue;
								}
								//only cancel executing job
								if (m.getJobPhase() <=0 ) {
									// Skipped monitors are not added to jobIds, so they are
									// checked again on the next pass.
									continue;
								}
								// These five job types are cancelled with the whole monitor. Every
								// other type goes through cancelJobs, which uses the VM instance
								// UUID when there is one and the D2D UUID otherwise.
								if (	m.getJobType() == 60 || 
										m.getJobType() == 61 ||
										m.getJobType() == 80  ||
										m.getJobType() == 28 ||
										m.getJobType() == 62) {
									RPSJobMonitorService.getInstance().cancelJob(m, reason);
								} else {
									RPSJobMonitorService.getInstance().cancelJobs(m.getJobId(), 
											m.getJobType(), StringUtil.isEmptyOrNull(m.getVmInstanceUUID()) 
											? m.getD2dUuid() : m.getVmInstanceUUID(), reason, m.getDataStoreUUID());
								}
								// Recorded only after a cancel call has been made.
								jobIds.add(fullJobId);
							
								logger.info("RPSDataStoreCancelJobMonitor. cancelJobs--DataStoreID:"+dsSetting.getDatastore_name()
								+" JobId:"+m.getJobId()+" JobType:"+m.getJobType()+" JobPhase:"+m.getJobPhase()+" VmInstanceUUID:"+m.getVmInstanceUUID()+" D2dUuid:"+m.getD2dUuid()
								+" JobUUID:"+m.getJobUUID()+" Reason:"+reason);
							}
						}
						try {
							// One-second poll interval between passes; an interrupt is logged and
							// the loop goes on.
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
							logger.error("RPSDataStoreCancelJobMonitor.sleep() got exception:" + e.toString());
						}
				    }
					logger.info("No jobs is running in data store:" + dsSetting.getDatastore_name());
					dataStoreOperation.DataStoreCancelJobDispatch();
				}
				catch(Throwable e)
				{
					logger.error("RPSDataStoreCancelJobMonitor.JobMonitorThread() got exception:" + e.getMessage(), e);
			
					RPSDataStoreManager.getInstance().AddActivity(
								2L,
								MessageIDEnum.MsgID_datastoregetjobmonitorfailed,
								"DataStoreGetJobMonitorFailed",
								dsSetting.getDisplayName());
							
					RPSDataStoreManager.getInstance().NotifyCPM(
								e,
								FlashServiceErrorCode.RPS_DATASTORE_GET_JOBMONITOR_FAILED,
								dsSetting.getDatastore_name());
							
					return;
				}
			}
		};
		thread.start();
	}
}
