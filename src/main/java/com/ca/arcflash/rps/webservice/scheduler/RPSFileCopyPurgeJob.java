/*
 * Runs a file copy purge job for one node and data store on the RPS server, following the same
 * AbstractRPSJob lifecycle as the file copy job. execute loads recovery points and the job flag
 * and then calls run. launchJob takes the locks, records job history, builds an ArchiveJobScript
 * with empty session and hash key values and submits it through RPSFileCopyPurgeService.
 * afterComplete and afterLaunchFailed manage the makeup schedule directly without reading any
 * retry policy. A failed regular job gets a makeup schedule, while a failed makeup job loses its
 * schedule.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.data.policy.RpsEmailAlertSettings;
import com.ca.arcflash.rps.webservice.filecopy.RPSFileCopyJobConverter;
import com.ca.arcflash.rps.webservice.job.RPSSimpleJobLock;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.service.RPSBaseJobService;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.service.RPSFileCopyPurgeService;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.archive.ArchiveJobScript;

import java.util.Observer;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class RPSFileCopyPurgeJob extends AbstractRPSJob{

	private static final Logger logger = Logger
			.getLogger(RPSFileCopyPurgeJob.class);


	/**
	 * Returned when the script cannot be built. afterLaunchFailed removes the makeup schedule for
	 * it.
	 */
	public static final int ERROR_COMMON = -1;
	
	/**
	 * Returned when the purge lock is held. Like ERROR_COMMON, it clears a makeup schedule rather
	 * than creating one.
	 */
	private static final int ERROR_SKIP = -2;
	
	/**
	 * Returned when another job runs for the node and data store. For a regular job, it leads to a
	 * makeup schedule.
	 */
	private static final int ERROR_SKIP_WITH_ANOTHER_JOB_RUNNING = -3;
	
	private RPSFileCopyJobConverter jobConverter = new RPSFileCopyJobConverter();
	
	public RPSFileCopyPurgeJob() {
		jobType = 9L;
	}

	@Override
	protected void afterComplete(FlashJobMonitor jJM) {
		logger.info("filecopy job complete " + shrmemid);
		if (null != jJM) {
			RPSFileCopyPurgeService service = RPSFileCopyPurgeService.getInstance();
			// Status codes 1, 2 and 11 clear any makeup schedule.
			if(jJM.getJobStatus() == 1L
					|| jJM.getJobStatus() == 2L
					|| jJM.getJobStatus() == 11L) {
				service.removeMakeupJobSchedule(dataStoreID, d2duuid);
			}
			
			// Status codes 7 and 3 give a makeup job no second attempt, because its schedule is
			// removed. A regular job gets a makeup job scheduled instead.
			if(jJM.getJobStatus() == 7L
					|| jJM.getJobStatus() == 3L) {
				if(service.isMakeupJob(jobFlag)) {
					service.removeMakeupJobSchedule(dataStoreID, d2duuid);
				} else {
					service.scheduleMakeupJob(dataStoreID, d2duuid);
				}
			}
		}
		sendEmail(jJM, false);
		
	}

	@Override
	public void afterLaunchFailed(long errorCode) {
		// Every error code, ERROR_COMMON included, marks the job end with status 3 and sends the
		// failure email before the schedule is decided.
		super.afterLaunchFailed(errorCode);
		RPSCommonService.getInstance().getRPSNativeFacade()
		.markRPSJobEnd(jobID, 3L);
		FlashJobMonitor monitor = new FlashJobMonitor();
		monitor.setJobStatus(3L);
		monitor.setStartTime(0);
		sendEmail(monitor, false);
		
		// Example: ERROR_SKIP_WITH_ANOTHER_JOB_RUNNING on a regular job schedules a makeup job,
		// while the same code on a makeup job removes its schedule.
		if(errorCode == ERROR_COMMON || errorCode == ERROR_SKIP || RPSFileCopyPurgeService.getInstance().isMakeupJob(jobFlag)) {
			RPSFileCopyPurgeService.getInstance().removeMakeupJobSchedule(dataStoreID, d2duuid);
		} else {
			RPSFileCopyPurgeService.getInstance().scheduleMakeupJob(dataStoreID, d2duuid);
		}
	}

	@Override
	protected Observer[] getObservers() {
		// No observers are registered for purge jobs.
		return null;
	}

	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		super.execute(context);
		sessionGroup = RPSFileCopyPurgeService.getInstance().
				getRecoveryPointList(rpsuuid, dataStoreID, d2duuid);
		JobDetail jobDetail = context.getJobDetail();
		try {
			// A missing or non-numeric flag makes getLong throw, and the flag then defaults to 0.
			jobFlag = jobDetail.getJobDataMap().getLong(RPSBaseJobService.JOB_FLAG);
		} catch(Exception e) {
			jobFlag = 0;
		}
		jobPhase = 0L;
		run();
	}

	@Override
	public long launchJob() {
		logger.info("executing filecopy purge job");
		if(!tryRWLockBetweenDNJobAndOtherJobs())
		{
			return ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS;
		}
		super.launchJob();
		if(!getJobLock())
		{
			logger.info("Skip filecopy purge job for node "+d2dServerName+"because another job is running for this node");
			return ERROR_SKIP;
		}
		
		// Written before the running-job check, with rpsuuid in both server slots, so a job
		// skipped there still has history.
		RPSFileCopyPurgeService.getInstance()
				.updateJobHistory(jobID, jobType,
				rpsuuid, d2duuid, d2dServerName, rpsuuid, "", dataStoreID,
				getDataStoreVersion(dataStoreID), "", 0, planID, "");

		if(RPSFileCopyPurgeService.getInstance().isAnotherJobRunning(d2duuid, dataStoreID))
		{
			logger.info("There is another job running...");
			return ERROR_SKIP_WITH_ANOTHER_JOB_RUNNING;
		}
		
		ArchiveJobScript jobScript = generateJobScript();
		if(jobScript == null){
			return ERROR_COMMON;
		}
		
		return RPSFileCopyPurgeService.getInstance()
				.submitFileCopyPurgeJob(jobScript);
	}

	@Override
	protected boolean enableEmailAlert(RpsEmailAlertSettings emailAlertSetting,FlashJobMonitor monitor,boolean missed){
		// Uses the same rule as the file copy job: missed jobs follow the missed-job flag, status
		// 1 follows the on-success flag, and other statuses follow the general flag.
		if(emailAlertSetting != null && emailAlertSetting.isEnableSettings())
		{
			boolean send = false;
			if(missed)
			{
				if(emailAlertSetting.isEnableEmailOnMissedJob())
				{
					send = true;
				}

			}else{
				if((emailAlertSetting.isEnableEmail()&&(monitor.getJobStatus()!=1L))||(emailAlertSetting.isEnableEmailOnSuccess()&&(monitor.getJobStatus()==1L)))
				{
					send = true;	
				}
			}
			return send;
		}
		return false;
	}

	private ArchiveJobScript generateJobScript() {
		try {
			RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(this.policyID);
			RPSD2DServerInfo clientInfo = 
					RPSCommonFunction.getInstance().GetRPSRole().getD2D(dataStoreID, d2duuid);
			// Session path, session id and hash key are passed as empty strings. A failure logs
			// only the exception message and returns null, which launchJob maps to ERROR_COMMON.
			return jobConverter.convert(policy, jobType,
					shrmemid,d2dServerName, sessionGroup,
					"","", "", clientInfo, RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo().GetD2DName(), dataStoreName);
			
		} catch(Exception ex) {
			logger.error("Generate filecopy purge job script failed with message : " + ex.getMessage());
			return null;
		}
	}

	@Override
	protected boolean getJobLock() {
		logger.info("Get filecopy purge job lock for client: "+d2dServerName);
		// Uses a purge-specific lock keyed by node, data store and job UUID.
		return RPSSimpleJobLock.requestRPSFileCopyPurgeJobLock(d2duuid, dataStoreID,jobUUID);
	}

	@Override
	protected void releaseJobLock() {
		logger.info("Release filecopy purge job lock for client: "+d2dServerName);
		RPSSimpleJobLock.releaseRPSFileCopyPurgeJobLock(d2duuid, dataStoreID,jobUUID);

	}

}
