/*
 * Runs as a daemon singleton that publishes a "pending" job-monitor entry for each job waiting in
 * the job queue, repeating every 30 seconds. reportPendingJobMonitor fetches the waiting jobs and
 * passes each one to reportJobMonitor. That method converts the job into a monitor, files VM nodes
 * under their proxy client's UUID, and hands the result to the job monitor service. The loop stops
 * after a full pass once shutDown has cleared the run flag.
 */
package com.ca.arcflash.rps.webservice.job;

import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.webservice.data.RPSJobInfo;
import com.ca.arcflash.rps.webservice.scheduler.RPSJobQueue;
import com.ca.arcflash.rps.webservice.service.RPSJobMonitorService;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.JobMonitor;

import java.util.Calendar;

import org.apache.log4j.Logger;

public class RPSPendingJobThread extends Thread {
	private static final Logger logger = Logger.getLogger(RPSPendingJobThread.class);
	/**
	 * Pause between passes, in milliseconds (30 000 ms).
	 */
	private static final int interval = 1000*30;
	private static RPSPendingJobThread instance = null;
	/**
	 * The loop runs while this is true; shutDown sets it to false.
	 */
	private boolean threadStopFlag = true;
	
	/**
	 * Created lazily under the class lock so all callers share one thread. It is marked daemon
	 * before it can be started, as Thread requires, so it will not keep the JVM alive; callers
	 * still have to start it.
	 */
	public static synchronized RPSPendingJobThread getInstance() {
		if(instance == null) {
			instance = new RPSPendingJobThread();
			instance.setDaemon(true);
		}
		return instance;
	}
	
	/**
	 * Only clears the flag and does not interrupt. The loop sees the flag after its current sleep
	 * ends, so stopping can take up to 30 seconds.
	 */
	public void shutDown() {
		this.threadStopFlag = false;
	}
	
	@Override
	public void run() {
		while(true) {
			// The report runs before the first sleep, so a pass happens as soon as the thread
			// starts.
			reportPendingJobMonitor();
			try {
				this.sleep(interval);
			}
			catch(InterruptedException e) {
				logger.error(e);
			}
			finally {
				// Checked in finally so that an interrupted sleep still reaches the stop test;
				// otherwise the interrupt is logged and the loop goes on.
				if(threadStopFlag == false)
					break;
			}
		}
	}
	
	public void reportPendingJobMonitor() {
		try {
			RPSJobInfo[] infos = RPSJobQueue.getWaitingJobs(null);
			// A null result means there is nothing to report. Exceptions are caught below so that
			// one failed pass does not end the thread.
			if(infos == null) {
				return;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("report pending job monitor -- start : " + infos.length);
			}
			for(RPSJobInfo info :infos) {
				this.reportJobMonitor(info, false);
			}
			logger.debug("report pending job monitor -- end");
		}
		catch(Exception e) {
			logger.error(e);
		}
	}
	
	
	/**
	 * Returns without an update when the job is not in the ToRun state. If the D2D lookup fails,
	 * that is only logged at debug level and the node is treated as not a VM.
	 */
	public void reportJobMonitor(RPSJobInfo info, boolean isFinished) {
		FlashJobMonitor monitor = this.convertRPSJobInfo2FlashJobMonitor(info);
		if(monitor == null) {
			return;
		}
		
		RPSD2DServerInfo d2dInfo = null;
		try{
			d2dInfo = RPSCommonFunction.getInstance().GetRPSRole().getD2D(info.getDataStoreUUID(), info.getD2duuid());
		}
		catch(Exception e) {
			logger.debug(e.getMessage(), e);
		}
		
		String d2duuid = info.getD2duuid();
		// A VM job is reported under its proxy client's UUID, and the VM's own UUID is kept as the
		// instance UUID.
		if (d2dInfo != null && d2dInfo.isVM()){
			monitor.setVmInstanceUUID(info.getD2duuid());
			d2duuid = d2dInfo.getProxyClientUUID();
		}
		
		// The finished flag is set only when true; otherwise the monitor keeps its default.
		if(isFinished == true )
			monitor.setFinished(isFinished);
		
		monitor.setJobUUID(info.getJobIdentity());
		RPSJobMonitorService.getInstance().updateJobMonitor(info.getPolicyUUID(),
				d2duuid, monitor, 
				RPSCommonUtil.isJobRunningOnServer(monitor.getJobType()));
	}
	
	private FlashJobMonitor convertRPSJobInfo2FlashJobMonitor(RPSJobInfo info)
	{
		// Only jobs still queued to run produce a monitor; any other status gives null. Elapsed
		// time is now minus the start time, e.g. a job queued 90 000 ms ago reports 90 000.
		if(info.getJobStatus() != RPSJobInfo.RPSJobStatus.ToRun)
			return null;
		
		FlashJobMonitor monitor = new JobMonitor();
		monitor.setD2dServerName(info.getD2dServerName());
		monitor.setAgentNodeName(info.getD2dServerName());
		monitor.setServerNodeName(info.getRpsServerName());
		monitor.setD2dUuid(info.getD2duuid());
		monitor.setDataStoreUUID(info.getDataStoreUUID());
		monitor.setJobId(info.getJobId());
		monitor.setJobMethod(info.getJobMethod());
		// pending status
		monitor.setJobStatus(6L);
		monitor.setJobType(info.getJobType());
		monitor.setRpsPolicyUUID(info.getPolicyUUID());
		monitor.setElapsedTime(Calendar.getInstance().getTimeInMillis() - info.getStartTime().getTime());
		
		monitor.setStartTime(info.getStartTime().getTime());
		monitor.setPlanUUID(info.getPlanUUID());
		monitor.setTargetPlanUUID(info.getTargetPlanUUID());
		return monitor;
	}
}
