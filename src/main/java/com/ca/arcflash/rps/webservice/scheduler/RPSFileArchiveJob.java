/*
 * Runs a file-archive (file copy) job for one node's recovery points in a data store, with makeup
 * retries. execute loads the recovery points into sessionGroup and reads the job flag. For makeup
 * runs it also notes how often the trigger has fired, then calls run(). launchJob takes the
 * read/write lock, runs the base launch and takes a per-node archive lock. It then picks a
 * session, writes job history, skips if another job is running, builds the script through
 * RPSFileCopyJobConverter and submits it. afterComplete and afterLaunchFailed use retry(), which
 * follows the file-archive retry policy to schedule, keep or remove a makeup job.
 * setJobRelevantInfo copies the script's destination into the job monitor.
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
import com.ca.arcflash.rps.webservice.service.RPSFileArchiveService;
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

public class RPSFileArchiveJob extends AbstractRPSJob
{
	private static final Logger logger = Logger.getLogger(RPSFileArchiveJob.class);
	/**
	 * launchJob returns these codes and afterLaunchFailed reads them. ERROR_COMMON leads to no
	 * further handling, and ERROR_SKIP marks the job ended and sends email without a retry.
	 * ERROR_SKIP_WITH_ANOTHER_JOB_RUNNING, like any other nonzero code, also goes to retry().
	 */
	public static final int ERROR_COMMON = -1;
	private static final int ERROR_SKIP = -2;
	private static final int ERROR_SKIP_WITH_ANOTHER_JOB_RUNNING = -3;
	private RPSFileCopyJobConverter jobConverter = new RPSFileCopyJobConverter();

	private String backupSessionId;
	private String backupSessionPath;
	private String dataStoreHashKey;

	/**
	 * Set only for makeup runs fired by a SimpleTrigger and otherwise left at 0. retry() compares
	 * it with the policy's maximum, and the makeup activity log reports it.
	 */
	private int triggerTimes;

	/**
	 * generateJobScript assigns this field, and setJobRelevantInfo reads it; failures while
	 * reading it there are caught and logged.
	 */
	ArchiveJobScript jobScript;

	/**
	 * The only observer is the file-archive service instance, taken when the class is initialized.
	 */
	final static Observer[] observers = {
		RPSFileArchiveService.getInstance()
	};

	public RPSFileArchiveJob()
	{
		jobType = 70L;
	}

	public String getDataStoreHashKey()
	{
		return dataStoreHashKey;
	}

	public String getBackupSessionId()
	{
		return backupSessionId;
	}

	public String getBackupSessionPath()
	{
		return backupSessionPath;
	}

	@Override
	protected void afterComplete(FlashJobMonitor flashJobMonitor)
	{
		logger.info("filearchive job complete " + shrmemid);
		if (flashJobMonitor != null)
		{
			RPSFileArchiveService service = RPSFileArchiveService.getInstance();
			// Statuses 1, 2 and 11 clear any pending makeup schedule, and statuses 7 and 3 go
			// through retry(); other statuses leave the schedule as it is. An email is attempted
			// in every case, even with a null monitor.
			if (flashJobMonitor.getJobStatus() == 1L || flashJobMonitor.getJobStatus() == 2L || flashJobMonitor.getJobStatus() == 11L)
			{
				service.removeMakeupJobSchedule(dataStoreID, d2duuid);
			}
			if (flashJobMonitor.getJobStatus() == 7L || flashJobMonitor.getJobStatus() == 3L)
			{
				retry();
			}
		}

		sendEmail(flashJobMonitor, false);
	}

	@Override
	public void afterLaunchFailed(long reason)
	{
		// ERROR_COMMON returns before the base handling, so that path records no end status and
		// sends no email.
		if (reason == ERROR_COMMON)
		{
			return;
		}
		super.afterLaunchFailed(reason);
		// The job is marked ended with status 3, and a monitor built here with that status and a
		// start time of 0 is used for the email.
		RPSCommonService.getInstance().getRPSNativeFacade().markRPSJobEnd(jobID, 3L);
		FlashJobMonitor flashJobMonitor = new FlashJobMonitor();
		flashJobMonitor.setJobStatus(3L);
		flashJobMonitor.setStartTime(0L);
		sendEmail(flashJobMonitor, false);
		
		// ERROR_SKIP stops here. Any other code, for example -3 when another job is running or a
		// submit error, goes to retry().
		if (reason == ERROR_SKIP || reason == ERROR_COMMON)
		{
			return;
		} else
		{
			retry();
		}
	}

	@Override
	protected Observer[] getObservers()
	{
		return observers;
	}

	@Override
	public void execute(JobExecutionContext ctx) throws JobExecutionException
	{
		super.execute(ctx);
		RPSFileArchiveService service = RPSFileArchiveService.getInstance();
		// sessionGroup must be filled here because launchJob passes it to getSessionInfo and to
		// the script converter.
		sessionGroup = service.getRecoveryPointList(rpsuuid, dataStoreID, d2duuid);
		JobDetail detail = ctx.getJobDetail();
		try
		{
			// A missing or unreadable flag falls back to 0.
			jobFlag = detail.getJobDataMap().getLong(RPSBaseJobService.JOB_FLAG);
		}
		catch (Exception e)
		{
			jobFlag = 0L;
		}
		if (service.isMakeupJob(jobFlag))
		{
			if (ctx.getTrigger() instanceof SimpleTrigger)
			{
				//Get the current trigger information
				SimpleTrigger trigger = (SimpleTrigger) ctx.getTrigger();
				// getTimesTriggered is the number of times the trigger has fired so far; retry()
				// compares it with the policy's maximum count.
				triggerTimes = trigger.getTimesTriggered();
				logger.info("This is a makeup job, current trigger time is " + triggerTimes);
			}
		}

		jobPhase = 0;
		run();
	}

	@Override
	public long launchJob()
	{
		logger.info("executing filearchive job");
		// The locks are taken in order: first the read/write lock shared with delete-nodes jobs,
		// then the base launch, then the per-node archive lock. A failure on the node lock returns
		// ERROR_SKIP, which afterLaunchFailed handles without a retry.
		if (!tryRWLockBetweenDNJobAndOtherJobs())
		{
			return ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS;
		}

		super.launchJob();

		if (!getJobLock())
		{
			logger.info("Skip filearchive job for node " + d2dServerName + "because another job is running for this node");
			return ERROR_SKIP;
		}

		JArchiveJob archiveJobDetails = new JArchiveJob();
		// getSessionInfo fills archiveJobDetails and returns false when no session needs
		// archiving. That case logs a warning and returns ERROR_COMMON.
		if (RPSFileArchiveService.getInstance().getSessionInfo(archiveJobDetails, sessionGroup))
		{
			backupSessionId = archiveJobDetails.getbackupSessionId();
			backupSessionPath = archiveJobDetails.getbackupSessionPath();
			logger.info("File Archive job can be submitted for the session: " + backupSessionId);
			dataStoreHashKey = RPSFileArchiveService.getInstance().getRPSDataStoreHashKey(dataStoreID);
			//create file archive job history
			RPSFileArchiveService.getInstance().updateJobHistory(jobID, jobType, rpsuuid, d2duuid, d2dServerName, rpsuuid, "", dataStoreID, this.getDataStoreVersion(dataStoreID), "", 0L, planID, "");

			//check, if another job is running
			if (RPSFileArchiveService.getInstance().isAnotherJobRunning(d2duuid, dataStoreID))
			{
				// Job history is written before this check, so a run skipped here still has a
				// history entry; the -3 result leads to retry() in afterLaunchFailed.
				logger.info("There is another job is running...");
				return ERROR_SKIP_WITH_ANOTHER_JOB_RUNNING;
			}

			// This local variable hides the field, but generateJobScript stores the same script in
			// the field as well. A null result means conversion failed and returns ERROR_COMMON,
			// which does not retry.
			ArchiveJobScript jobScript = generateJobScript();
			if (jobScript == null)
			{
				return ERROR_COMMON;
			}
			if (RPSFileArchiveService.getInstance().isMakeupJob(jobFlag))
			{
				// For makeup runs, the activity log records the trigger count from execute.
				RPSActivityLogUtil.writeInfoALog(shrmemid, MessageIDEnum.MsgID_makeupjobdetails, WebServiceMessages.getResource("makeupJobDetails", new String[]{String.valueOf(triggerTimes)}));
			}
			return RPSFileArchiveService.getInstance().submitFileArchiveJob(jobScript);
		} else
		{
			logger.info("There is no filearchive job need to run");
			String msg = com.ca.arcflash.rps.webservice.util.WebServiceMessages.getResource("faNoNeedToRun");
			RPSActivityLogUtil.writeWarnALog(msg, MessageIDEnum.MsgID_fanoneedtorun, d2duuid, jobType);
			return ERROR_COMMON;
		}
	}

	@Override
	protected boolean getJobLock()
	{
		logger.info("Get filearchive job lock for client: " + d2dServerName);
		return RPSSimpleJobLock.requestRPSFileArchiveJobLock(d2duuid, dataStoreID, jobUUID);
	}

	@Override
	protected void releaseJobLock()
	{
		logger.info("Release filearchive job lock for client: " + d2dServerName);
		RPSSimpleJobLock.releaseRPSFileArchiveJobLock(d2duuid, dataStoreID, jobUUID);
	}

	private ArchiveJobScript generateJobScript()
	{
		try
		{
			// The policy, the client's server info, the local server name and the session chosen
			// in launchJob all go to the converter. Any exception is logged and null is returned.
			RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(this.policyID);
			RPSD2DServerInfo clientInfo = RPSCommonFunction.getInstance().GetRPSRole().getD2D(dataStoreID, d2duuid);
			jobScript = jobConverter.convert(policy, jobType, shrmemid, d2dServerName, sessionGroup, backupSessionPath, backupSessionId, dataStoreHashKey, clientInfo, RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo().GetD2DName(), dataStoreName);
			return jobScript;
		} catch (Exception e)
		{
			logger.error(e);
			logger.error("Generate filearchive job script failed with message : ", e);
		}
		return null;
	}

	@Override
	protected boolean enableEmailAlert(RpsEmailAlertSettings settings, FlashJobMonitor jm, boolean isMissedJob)
	{
		// && binds tighter than ||. A missed job sends only if missed-job email is on. Otherwise,
		// with status 1, only the success setting counts; with any other status, only the general
		// email setting counts. For example, status 1 with success email off gives false even when
		// the general setting is on.
		if (null != settings && settings.isEnableSettings())
		{
			boolean bSend = false;
			if (isMissedJob)
			{
				if (settings.isEnableEmailOnMissedJob()) {
					bSend = true;
				}
			} else if (settings.isEnableEmail()
					&& jm.getJobStatus() != 1L
					|| settings.isEnableEmailOnSuccess()
					&& jm.getJobStatus() == 1L) {

				bSend = true;
			}
			return bSend;
		} else {
			return false;
		}
	}

	@Override
	protected void setJobContext(JJobContext jJobContext)
	{
		super.setJobContext(jJobContext);

		// Policy and RPS IDs come from the context. A non-empty policy ID whose data store is
		// found then replaces the data store ID and name; if the lookup throws, the error is
		// logged and the earlier values stay.
		policyID = jJobContext.getPolicyGUID();
		rpsuuid = jJobContext.getRpsUUID();

		try
		{
			if (!StringUtil.isEmptyOrNull(policyID))
			{
				DataStoreSettingInfo datastore = RPSPolicyManager.getInstance().getDataStore4Policy(policyID);
				if (datastore != null)
				{
					dataStoreID = datastore.getDatastore_name();
					this.dataStoreName = datastore.getDisplayName();
				}
			}
		}
		catch (Exception e)
		{
			logger.error("set job context failed : " + e.getMessage());
		}
	}

	@Override
	protected void setJobValueByContext(RPSJobContext resumeContext)
	{
		// A null context is logged and returns before the base restore, so no field changes.
		if (resumeContext == null)
		{
			logger.error("Resume filearchive job context is null");
			return;
		}

		super.setJobValueByContext(resumeContext);

		// The saved sessionGroup is restored so a resumed job uses the same recovery points that
		// getRPSJobContext stored.
		sessionGroup = resumeContext.getRpsSessionGroup();
	}

	@Override
	protected RPSJobContext getRPSJobContext()
	{
		RPSJobContext jobContext = super.getRPSJobContext();
		jobContext.setRpsSessionGroup(sessionGroup);
		return jobContext;
	}

	@Override
	protected void setJobRelevantInfo(FlashJobMonitor jJM)
	{
		super.setJobRelevantInfo(jJM);
		try
		{
			String targetPath = null;
			String targetType = null;
			String cloudVendorName = null;
			String targetMachineName = null;
			// With cloud destination info, the type is CLOUD and the bucket, sub-vendor and vendor
			// fill the target fields. Otherwise the disk path is used, and the machine name comes
			// from getMachineName.
			if (jobScript.getCloudDestInfo() != null)
			{
				targetType = "CLOUD";
				targetMachineName = String.valueOf(jobScript.getCloudDestInfo().getCloudSubVendorType());
				cloudVendorName = String.valueOf(jobScript.getCloudDestInfo().getCloudVendorName());
				targetPath = String.valueOf(jobScript.getCloudDestInfo().getcloudBucketName());
			} else
			{
				targetType = "LOCAL_OR_NETWORKSHARE";
				targetPath = jobScript.getDiskDestInfo().getArchiveDiskDestPath();
				targetMachineName = this.getMachineName(targetPath, jJM);
			}

			// Only monitors that are JobMonitor instances receive these target and source fields.
			if (jJM != null && jJM instanceof JobMonitor)
			{
				((JobMonitor) jJM).setFileCopyTargetPath(targetPath);
				((JobMonitor) jJM).setFilecopyTargetMachineName(targetMachineName);
				((JobMonitor) jJM).setFilecopyTargetType(targetType);
				((JobMonitor) jJM).setSrcRPS(getRpsServerName());
				((JobMonitor) jJM).setSrcDataStore(getDataStoreName());
				((JobMonitor) jJM).setCloudVendorName(cloudVendorName);
			}
		}
		catch (Exception e)
		{
			logger.error("Failed to update archive job monitor ", e);
		}
	}

	private String getMachineName(String path, FlashJobMonitor jJM)
	{
		// A UNC path gives its host. For example, \\host\share\dir becomes host\share\dir after
		// substring(2), and splitting on backslashes yields host. Any other path falls back to the
		// monitor's node server name.
		if (path.startsWith("\\\\"))
		{
			return getMachineNameFromSharePath(path);
		}
		return jJM.getD2dServerName();
	}

	private String getMachineNameFromSharePath(String path)
	{
		String[] list = path.substring(2).split("\\\\");
		return list[0];
	}

	private void retry()
	{
		logger.info("current job id: " + shrmemid + ", job flag: " + jobFlag + ", trigger time: " + triggerTimes);
		RPSFileArchiveService service = RPSFileArchiveService.getInstance();
		RetryPolicy retryPolicy = RetryPolicyParser.getRetryPolicy(RetryPolicyParser.RETRY_FILEARCHIVE, RPSConfiguration.getRetryPolicyPath());
		String msg = "";
		MessageIDEnum msgIDEnum = MessageIDEnum.MsgID_UninitResKey;
		// With the policy disabled, any makeup schedule is removed. With it enabled, an ordinary
		// run schedules a makeup job after the wait time. A makeup run removes the schedule once
		// triggerTimes reaches the maximum (with a maximum of 3, the third trigger removes it);
		// before that the schedule is left unchanged.
		if (retryPolicy.isEnabled())
		{
			if (service.isMakeupJob(jobFlag))
			{
				if (triggerTimes >= retryPolicy.getMaxTimes())
				{
					service.removeMakeupJobSchedule(dataStoreID, d2duuid);
					msg = WebServiceMessages.getResource("deleteMakeupJobMaxTime");
					msgIDEnum = MessageIDEnum.MsgID_deletemakeupjobmaxtime;
				}
			}
			else
			{
				service.scheduleMakeupJob(dataStoreID, d2duuid);
				msg = WebServiceMessages.getResource("createMakeupJobAfterATime", new String[]{String.valueOf(retryPolicy.getTimeToWait())});
				msgIDEnum = MessageIDEnum.MsgID_createmakeupjobafteratime;
			}
		}
		else
		{
			service.removeMakeupJobSchedule(dataStoreID, d2duuid);
			msg = WebServiceMessages.getResource("deleteMakeupJobDisabled");
			msgIDEnum = MessageIDEnum.MsgID_deletemakeupjobdisabled;
		}
		logger.info(msg);
		RPSActivityLogUtil.writeInfoALog(msg, msgIDEnum, d2duuid, jobType);
	}

}
