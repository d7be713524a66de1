/*
 * Runs a scheduled file copy job on the RPS server for one node and data store, built on
 * AbstractRPSJob's lifecycle. execute collects the node's recovery points and the job flag from
 * the Quartz context and then calls run. launchJob takes the locks, picks a backup session,
 * records job history, builds an ArchiveJobScript and submits it through RPSFileCopyService.
 * afterComplete and afterLaunchFailed react to the outcome. They clear a makeup-job schedule or
 * pass to retry, which creates, keeps or removes one, and they send email alerts. The session id
 * and path, the data store hash key and the trigger count are kept in fields, set by execute and
 * launchJob and read later by script generation and retry.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.data.policy.RpsEmailAlertSettings;
import com.ca.arcflash.rps.webservice.filecopy.RPSFileCopyJobConverter;
import com.ca.arcflash.rps.webservice.job.RPSSimpleJobLock;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.service.RPSBaseJobService;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.service.RPSFileCopyService;
import com.ca.arcflash.rps.webservice.util.RPSActivityLogUtil;
import com.ca.arcflash.rps.webservice.util.RetryPolicyParser;
import com.ca.arcflash.service.jni.model.JJobContext;
import com.ca.arcflash.service.util.WebServiceMessages;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.archive.ArchiveJobScript;
import com.ca.arcflash.webservice.data.archive.JArchiveJob;
import com.ca.arcflash.webservice.data.backup.RetryPolicy;

import java.util.Observer;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SimpleTrigger;

public class RPSFileCopyJob extends AbstractRPSJob
{
	private static final Logger logger = Logger
			.getLogger(RPSFileCopyJob.class);

	/**
	 * Returned when no session needs copying or the script cannot be built. afterLaunchFailed
	 * returns at once for this code, so no job end is marked, no email is sent and no retry
	 * happens.
	 */
	public static final int ERROR_COMMON = -1;
	
	/**
	 * Returned when the per-node file copy lock is already held. afterLaunchFailed still marks the
	 * end and sends email for it, but does not call retry.
	 */
	private static final int ERROR_SKIP = -2;
	
	/**
	 * Returned when the service reports another job for the same node and data store. Unlike
	 * ERROR_SKIP, it leads to retry in afterLaunchFailed.
	 */
	private static final int ERROR_SKIP_WITH_ANOTHER_JOB_RUNNING = -3;
	
	private RPSFileCopyJobConverter jobConverter = new RPSFileCopyJobConverter();
	
	/**
	 * Session id and path chosen by canFileCopyJobBeSubmitted in launchJob and later handed to the
	 * converter in generateJobScript.
	 */
	private String backupSessionId;
	private String backupSessionPath;
	/**
	 * Fire count of the makeup trigger, read in execute. It stays 0 for regular jobs and for
	 * non-simple triggers, and retry compares it with the policy's maximum.
	 */
	private int triggerTimes;


        /**
         * Set in launchJob just before generateJobScript, which reads it.
         */
        private String dataStoreHashKey;
	
	/**
	 * Assigned by generateJobScript and read by setJobRelevantInfo. The local variable of the same
	 * name in launchJob shadows it.
	 */
	ArchiveJobScript jobScript;
	
	/**
	 * Shared by all instances and handed to the base class through getObservers.
	 */
	static final Observer[] observers = new Observer[]
	{
		RPSFileCopyService.getInstance()
	};
	
	public RPSFileCopyJob() {
		jobType = 8L;
	}

	@Override
	protected void afterComplete(FlashJobMonitor jJM) {
		logger.info("File Copy job complete " + shrmemid);

		if (null != jJM) {
			RPSFileCopyService service = RPSFileCopyService.getInstance();
			// Status codes 1, 2 and 11 end any pending makeup schedule for this node and data
			// store.
			if(jJM.getJobStatus() == 1L
					|| jJM.getJobStatus() == 2L
					|| jJM.getJobStatus() == 11L) {
				service.removeMakeupJobSchedule(dataStoreID, d2duuid);
			}
			
			// Status codes 7 and 3 go to retry, which consults the retry policy.
			if(jJM.getJobStatus() == 7L
					|| jJM.getJobStatus() == 3L) {
				retry();
			}
		}

		sendEmail(jJM, false);
	}
	
	@Override
	public void afterLaunchFailed(long errorCode) {
		if(errorCode == ERROR_COMMON){
			return;
		}
		super.afterLaunchFailed(errorCode);
		RPSCommonService.getInstance().getRPSNativeFacade()
		.markRPSJobEnd(jobID, 3L);
		// A fresh monitor with status 3 and start time 0 describes the failed launch for
		// sendEmail.
		FlashJobMonitor monitor = new FlashJobMonitor();
		monitor.setJobStatus(3L);
		monitor.setStartTime(0);
		sendEmail(monitor, false);
		
		// ERROR_COMMON has already returned above, so every other code except ERROR_SKIP reaches
		// retry, for example ERROR_SKIP_WITH_ANOTHER_JOB_RUNNING or
		// ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS.
		if(errorCode != ERROR_SKIP && errorCode != ERROR_COMMON) {
			retry();
		}
	}

	@Override
	protected Observer[] getObservers() {
		return observers;
	}

	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		super.execute(context);
		RPSFileCopyService service = RPSFileCopyService.getInstance();
		// Recovery points are loaded before the launch so that launchJob and generateJobScript can
		// use sessionGroup.
		sessionGroup = service.getRecoveryPointList(rpsuuid, dataStoreID,
				d2duuid);
		
		JobDetail jobDetail = context.getJobDetail();
		try {
			// A missing or non-numeric JOB_FLAG entry makes getLong throw, and the flag then
			// defaults to 0.
			jobFlag = jobDetail.getJobDataMap().getLong(RPSBaseJobService.JOB_FLAG);
		} catch(Exception e) {
			jobFlag = 0;
		}
		
		if(service.isMakeupJob(jobFlag)) {
			// Only a SimpleTrigger exposes the fire count used as the makeup retry counter.
			if(context.getTrigger() instanceof SimpleTrigger) {
				SimpleTrigger trigger = (SimpleTrigger)context.getTrigger();
				triggerTimes = trigger.getTimesTriggered();
				logger.info("This is a makeup job, current trigger time is " + triggerTimes);
			}
		}
		jobPhase = 0L;
		run();
	}

	@Override
	public long launchJob() {
		logger.info("executing filecopy job");
		// The read-write lock between DN jobs and other jobs is tried first. Failing it returns
		// before super.launchJob runs or the job lock is taken.
		if(!tryRWLockBetweenDNJobAndOtherJobs())
		{
			return ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS;
		}
		super.launchJob();
		// The lock is keyed by node, data store and this job's UUID.
		if(!getJobLock())
		{
			logger.info("Skip filecopy job for node "+d2dServerName+"because another job is running for this node");
			return ERROR_SKIP;
		}

                // canFileCopyJobBeSubmitted fills this empty object with the chosen session. When
                // it returns false, a warning goes to the activity log and ERROR_COMMON is
                // returned.
                JArchiveJob archiveJobDetails = new JArchiveJob();
		if(!RPSFileCopyService.getInstance().
				canFileCopyJobBeSubmitted(archiveJobDetails,sessionGroup))
		{
			logger.info("There is no session need to start file copy");
			String msg = com.ca.arcflash.rps.webservice.util.WebServiceMessages
					.getResource("fcNoNeedToRun");
			RPSActivityLogUtil.writeWarnALog(
					msg,
					MessageIDEnum.MsgID_fcnoneedtorun,
					d2duuid, jobType);
			return ERROR_COMMON;
		}
                this.backupSessionId = archiveJobDetails.getbackupSessionId();
		this.backupSessionPath = archiveJobDetails.getbackupSessionPath();
		logger.info("File Copy job can be submitted for the session : " + archiveJobDetails.getbackupSessionId());
                // History is written before the running-job check, so a job skipped there still
                // has a history entry. The RPS node id fills both server slots.
                RPSFileCopyService.getInstance().updateJobHistory(jobID, jobType,
		RPSConfiguration.getRPSNodeID(), d2duuid, d2dServerName, 
                RPSConfiguration.getRPSNodeID(), "", dataStoreID, getDataStoreVersion(dataStoreID),"", 0, planID, "");
				
		if(RPSFileCopyService.getInstance().isAnotherJobRunning(d2duuid, dataStoreID))
		{
			logger.info("There is another job is running...");
			return ERROR_SKIP_WITH_ANOTHER_JOB_RUNNING;
		}
		
                // Must be set before generateJobScript, which passes the field to the converter.
                dataStoreHashKey = RPSFileCopyService.getInstance().getRPSDataStoreHashKey(dataStoreID);
				
		ArchiveJobScript jobScript = generateJobScript();
		if(jobScript == null){
			return ERROR_COMMON;
		}
		
		// For makeup jobs, the activity log records the trigger count gathered in execute.
		if(RPSFileCopyService.getInstance().isMakeupJob(jobFlag)) {
			RPSActivityLogUtil.writeInfoALog(shrmemid,
					MessageIDEnum.MsgID_makeupjobdetails,
					WebServiceMessages.getResource("makeupJobDetails",
							new String[] {String.valueOf(triggerTimes)}));
		}

		return RPSFileCopyService.getInstance()
				.submitFileCopyJob(jobScript);
				
	}

	@Override
	protected boolean getJobLock() {
		logger.info("Get filecopy job lock for client: "+d2dServerName);
		return RPSSimpleJobLock.requestRPSFileCopyJobLock(d2duuid, dataStoreID,jobUUID);
	}

	@Override
	protected void releaseJobLock() {
		logger.info("Release filecopy job lock for client: "+d2dServerName);
		RPSSimpleJobLock.releaseRPSFileCopyJobLock(d2duuid, dataStoreID,jobUUID);
	}

	/**
	 * Builds the script from the policy, this node's client info and the local server name. Any
	 * exception is logged and yields null, which launchJob turns into ERROR_COMMON.
	 */
	private ArchiveJobScript generateJobScript() {
		try {
			RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(
					this.policyID);
			
			RPSD2DServerInfo clientInfo = 
					RPSCommonFunction.getInstance().GetRPSRole().getD2D(dataStoreID, d2duuid);
			
			jobScript = jobConverter.convert(policy, jobType,
					shrmemid,d2dServerName, sessionGroup,
					backupSessionPath,backupSessionId, dataStoreHashKey, 
					clientInfo, RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo().GetD2DName(), dataStoreName);
			
			return jobScript;
		} catch (Exception ex) {
			logger.error("Generate filecopy job script failed with message : ",ex);
			return null;
		}
	}
	
	@Override
	protected boolean enableEmailAlert(RpsEmailAlertSettings emailAlertSetting,FlashJobMonitor monitor,boolean missed){
		// Nothing is sent when the settings are null or disabled. A missed job depends only on the
		// missed-job flag. Otherwise status 1 uses the on-success flag and any other status uses
		// the general flag, so status 3 with general email on and success email off sends.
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
	
	@Override
	protected void setJobContext(JJobContext context) {
		super.setJobContext(context);
		// The policy GUID is resolved to its data store. dataStoreID takes the store's name field
		// and dataStoreName takes its display name. A lookup failure is only logged, leaving both
		// fields as they were.
		this.policyID = context.getPolicyGUID();
		rpsuuid = context.getRpsUUID();
		try {
			if (!StringUtil.isEmptyOrNull(policyID)) {
				DataStoreSettingInfo datastore = RPSPolicyManager.getInstance().
						getDataStore4Policy(policyID);
				if (null != datastore) {
					dataStoreID = datastore.getDatastore_name();
					dataStoreName = datastore.getDisplayName();
				}
			}
		} catch (Exception e) {
			logger.error("set job context failed : " + e.getMessage());
		}
	}
	

	@Override
	protected void setJobValueByContext(RPSJobContext context) {
		if (context == null) {
			logger.error("Resume filecopy job context is null");
		}
		
		super.setJobValueByContext(context);
		// Restores the recovery point list that getRPSJobContext saved, so a resumed job works on
		// the same sessions.
		this.sessionGroup = context.getRpsSessionGroup();

	}
	
	@Override
	protected RPSJobContext getRPSJobContext() {
		RPSJobContext context = super.getRPSJobContext();
		// Saves sessionGroup with the base context for a later resume.
		context.setRpsSessionGroup(sessionGroup);
		return context;
	}
	
	@Override
	protected void setJobRelevantInfo(FlashJobMonitor jJM) {
		super.setJobRelevantInfo(jJM);
		jJM.setServerNodeName(RPSCommonFunction.getInstance().
				GetRPSRole().getLocalServerInfo().GetD2DName());
		try {
			String filecopyTargetPath = null;
			String filecopyTargetType = null;
			String machineName = null;
			String cloudVendorName = null;
			// A cloud destination reports the vendor subtype as machine name and the bucket as
			// path. Otherwise the disk path is used and getMachineName derives the host. Any
			// exception here, including one from a null jobScript, is caught below and only
			// logged.
			if (jobScript.getCloudDestInfo() != null) {
				filecopyTargetType = "CLOUD";
				machineName = String.valueOf(jobScript.getCloudDestInfo().getCloudSubVendorType());
				cloudVendorName = String.valueOf(jobScript.getCloudDestInfo().getCloudVendorName());
				filecopyTargetPath = String.valueOf(jobScript.getCloudDestInfo().getcloudBucketName());
			} else {
				filecopyTargetType = "LOCAL_OR_NETWORKSHARE";
				filecopyTargetPath = jobScript.getDiskDestInfo().getArchiveDiskDestPath();
				machineName = getMachineName(filecopyTargetPath, jJM);
			}
			
			if (null != jJM) {
				// Target fields are set only on a JobMonitor. A plain FlashJobMonitor keeps just
				// the server node name.
				if (jJM instanceof JobMonitor) {
					((JobMonitor)jJM).setFileCopyTargetPath(filecopyTargetPath);
					((JobMonitor)jJM).setFilecopyTargetMachineName(machineName);
					((JobMonitor)jJM).setFilecopyTargetType(filecopyTargetType);
					((JobMonitor)jJM).setSrcRPS(getRpsServerName());
					((JobMonitor)jJM).setSrcDataStore(getDataStoreName());
					((JobMonitor)jJM).setCloudVendorName(cloudVendorName);
				}
			}
		} catch (Exception ex) {
			logger.error("Failed to update archive job monitor ",ex);
		}
		
	}
	
	private String getMachineName(String path, FlashJobMonitor jJM) {
		// A UNC path yields its host. Any other path falls back to the node's own server name from
		// the monitor.
		if(path.startsWith("\\\\")) {
			return getMachineNameFromSharePath(path);
		}else {
			return jJM.getD2dServerName();
		}
	}
	
	private String getMachineNameFromSharePath(String path) {
		// Drops the leading two backslashes and takes the first segment, so \\host1\share\fc gives
		// host1.
		String[] list = path.substring(2).split("\\\\");
		
		return list[0];
	}
	
	private void retry() {
		logger.info("current job id: " + shrmemid +", job flag: " + jobFlag
				+ ", trigger time: " + triggerTimes);
		RPSFileCopyService service = RPSFileCopyService.getInstance();
		// The policy is re-read from the configured file on every call.
		RetryPolicy retryPolicy = RetryPolicyParser.getRetryPolicy(RetryPolicyParser.RETRY_FILECOPY,
				RPSConfiguration.getRetryPolicyPath());
		String msg = "";
		MessageIDEnum msgIDEnum = MessageIDEnum.MsgID_UninitResKey;
		if(retryPolicy.isEnabled()) {
			if(service.isMakeupJob(jobFlag)) {
				// makeup jobs keep their schedule until the retry limit is reached
				if(triggerTimes >= retryPolicy.getMaxTimes()) {
					service.removeMakeupJobSchedule(dataStoreID, d2duuid);
					msg = WebServiceMessages
							.getResource("deleteMakeupJobMaxTime");
					msgIDEnum = MessageIDEnum.MsgID_deletemakeupjobmaxtime;
				}
			}else {
				// A failed regular job creates a makeup schedule, and the message quotes the
				// policy's wait time.
				service.scheduleMakeupJob(dataStoreID, d2duuid);
				msg = WebServiceMessages
						.getResource("createMakeupJobAfterATime", new String[] 
								{String.valueOf(retryPolicy.getTimeToWait())});
				msgIDEnum = MessageIDEnum.MsgID_createmakeupjobafteratime;
			}
		} else {
			// With retries disabled, any makeup schedule is removed, whether or not this run was a
			// makeup job.
			service.removeMakeupJobSchedule(dataStoreID, d2duuid);
			msg = WebServiceMessages
					.getResource("deleteMakeupJobDisabled");
			msgIDEnum = MessageIDEnum.MsgID_deletemakeupjobdisabled;
		}
		
		logger.info(msg);
		RPSActivityLogUtil.writeInfoALog(shrmemid,
				msgIDEnum,
				msg);
	}
}
