/*
 * Runs a Quartz-scheduled virtual standby job for a node. execute reads the proxy connection
 * details from the job data map, loads the node's recovery points from RPSReplicationService and
 * calls run(). launchJob then passes those details to RPSVirtualStandbyService.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.webservice.data.policy.RpsEmailAlertSettings;
import com.ca.arcflash.rps.webservice.service.RPSReplicationService;
import com.ca.arcflash.rps.webservice.service.RPSVirtualStandbyService;
import com.ca.arcflash.webservice.data.FlashJobMonitor;

import java.util.Observer;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class RPSVirtualStandbyJob extends RPSBaseProxyJob 
{
	public static final Logger logger = Logger.getLogger(RPSVirtualStandbyJob.class);
	
	/**
	 * Holds the proxy details built by fromDataMap in execute and passed to the service in
	 * launchJob.
	 */
	private RPSD2DServerInfo vsbProxyInfo;
	
	@Override
	protected FlashJobMonitor getJobMonitorFromProxy() {
		return null;
	}

	@Override
	protected void afterComplete(FlashJobMonitor monitor) {
		
	}

	@Override
	protected boolean enableEmailAlert(RpsEmailAlertSettings emailAlertSetting,
			FlashJobMonitor monitor, boolean missed) {
		return false;
	}

	/** The Virtual standby job will calls this method by "quartz". */
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException 
	{
		super.execute(context);
		
		try{
			// Any throwable from reading the data map, the lookup or run() is logged here and
			// never reaches Quartz.
			vsbProxyInfo = fromDataMap(context.getJobDetail().getJobDataMap());
			
			sessionGroup = RPSReplicationService.getInstance().getRecoveryPointList(
					rpsuuid, dataStoreID, d2duuid);
			jobPhase = 0;
			run();
		}catch (Throwable e){
			logger.error(e);
		}finally {
			logger.info("RPSVirtualStandby job execute done. ");
		}
	}
	
	private RPSD2DServerInfo fromDataMap(JobDataMap jobDataMap){
		RPSD2DServerInfo serverInfo = new RPSD2DServerInfo();
		// These keys must match the ones the scheduler stores; a missing string gives null, while
		// a missing port makes getLong throw, which execute catches.
		serverInfo.setTaskUUID(jobDataMap.getString("VirtualStandbyTaskUUID"));
		serverInfo.SetD2DName(jobDataMap.getString("VirtualStandbyProxyName"));
		serverInfo.SetD2DProtocol(jobDataMap.getString("VirtualStandbyProxyProtocol"));
		serverInfo.SetD2DPort(jobDataMap.getLong("VirtualStandbyProxyPort"));
		serverInfo.SetLoginUUID(jobDataMap.getString("VirtualStandbyProxyUUID"));
		
		return serverInfo;
	}
	

	@Override
	protected Observer[] getObservers() {
		return null;
	}

	@Override
	public long launchJob() 
	{
		// The standby service is called only after the read-write lock is obtained.
		if(!tryRWLockBetweenDNJobAndOtherJobs()) {
			return ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS;
		}
		return RPSVirtualStandbyService.getInstance()
				.launchVirtualStandbyJob(jobID, d2duuid, d2dServerName, rpsServerName, dataStoreID, jobUUID, vsbProxyInfo);
	}

	@Override
	public void afterLaunchFailed(long errorCode) 
	{
		// Code 0 needs no handling, and 2L counts as a skip that is only logged; every other code
		// gets the base failure handling.
		if (errorCode == 0) 
		{
			return;
		} 
		else if (errorCode == 2L) 
		{
			logger.info("VirtualStandby job was skipped.");
		}
		else 
		{
			super.afterLaunchFailed(errorCode);
		}
	}

	
}
