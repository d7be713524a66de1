/*
 * Schedules, per client node, data store and server, a recurring purge of file-copy archive items
 * on a dedicated Quartz scheduler, plus a one-off retry ("makeup") schedule. It does this by
 * overriding the scheduling hooks of RPSBaseJobService. The regular job first fires the day after
 * scheduling, at the policy's purge hour, and then repeats every purge-after-days interval. The
 * makeup job uses its own job and trigger groups, is flagged with RPS_FILECOPY_PURGE_FLAG_MAKEUP,
 * and fires according to the retry policy. Removal rebuilds the same names through getName, so
 * scheduling and deletion must pass identical prefixes, suffixes and groups. The remaining public
 * methods wrap facade calls for submitting a purge, recording job history and checking for
 * conflicting jobs.
 */
package com.ca.arcflash.rps.webservice.service;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.common.RPSDataStoreInfo;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.filecopy.RPSFileCopyUtil;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.scheduler.RPSFileCopyPurgeJob;
import com.ca.arcflash.rps.webservice.scheduler.ScheduleUtils;
import com.ca.arcflash.rps.webservice.util.RetryPolicyParser;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.archive.ArchiveConfiguration;
import com.ca.arcflash.webservice.data.archive.ArchiveJobScript;
import com.ca.arcflash.webservice.data.backup.RetryPolicy;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;

import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.triggers.SimpleTriggerImpl;

public class RPSFileCopyPurgeService extends RPSBaseJobService implements IJobDependency {

	private static final Logger logger = Logger.getLogger(RPSFileCopyPurgeService.class);
	/**
	 * Eager singleton, so the constructor, and with it the scheduler start, runs when the class is
	 * loaded.
	 */
	private static final RPSFileCopyPurgeService instance = new RPSFileCopyPurgeService();

	private static final String FILECOPY_PURGE_JOB_GROUP = "FileCopyPurgeJobGroup";
	
	private static final String FILECOPY_PURGE_MAKEUP_JOB_GROUP = "FileCopyPurgeMakeupJobGroup";

	/**
	 * The same format serves regular and makeup jobs; the two are told apart only by the suffix
	 * passed to getName and by their separate groups.
	 */
	private static final String FILECOPY_PURGE_JOB_NAME_PREFIX = "FileCopyPurgeJob_%s_%s@%s_%s@%s_%s";

	private static final String FILECOPY_PURGE_TRIGGER_NAME_PREFIX = "FileCopyPurgeTrigger_%s_%s@%s_%s@%s_%s";

	private static final String FILECOPY_PURGE_TRIGGER_GROUP = "FileCopyPurgeTriggerGroup";

	private static final String FILECOPY_PURGE_MAKEUP_TRIGGER_GROUP = "FileCopyPurgeMakeupTriggerGroup";
	
	/**
	 * Stored in the makeup job's detail; isMakeupJob tests equality, so 0 or any other value
	 * counts as a regular run.
	 */
	private static final long RPS_FILECOPY_PURGE_FLAG_MAKEUP = 0x00000001;
	
	private Scheduler scheduler;

	/**
	 * If creating or starting the scheduler fails, the error is only logged, the field stays null
	 * and nothing is added to schedulerList.
	 */
	private RPSFileCopyPurgeService() {
		try {
			Properties props = getProperties();
			scheduler = new StdSchedulerFactory(props).getScheduler();
			scheduler.start();
			// Registering in the inherited schedulerList lets the base class manage this scheduler
			// along with the others.
			schedulerList.add(scheduler);
		} catch (SchedulerException e) {
			logger.error("create scheduler error : " + e.getMessage());
		}
	}
	
	protected Properties getProperties() {
		Properties p;
		p = RPSCommonUtil.getJobPropertiesTemplate("RPSFileCopyPurgeQuartzScheduler");
		// Overrides the template so that up to ten purge jobs can execute concurrently.
		p.setProperty("org.quartz.threadPool.threadCount", "10");
		return p;
	}

	public static RPSFileCopyPurgeService getInstance() {
		return instance;
	}

	@Override
	public void update(Observable observable, Object args) {
	}

	@Override
	public boolean needRun(JobDependencySource jobDependencySource) {
		// Purge scheduling never reacts to job-dependency sources.
		return false;
	}

	@Override
	protected RPSJobScheduleSetting createJobScheduleSetting(RPSPolicy rpsPolicy) {
		RPSJobScheduleSetting scheduleSetting = new RPSJobScheduleSetting();
		scheduleSetting.setScheduleType(2);
		return scheduleSetting;
	}

	@Override
	protected boolean isJobEnable(RPSPolicy policy) {
		// Purge is enabled only when both archive-after-backup and purge-items are switched on.
		ArchiveConfiguration archiveConfig = policy.getFileArchiveConfiguration();
		if (archiveConfig == null || !archiveConfig.isbArchiveAfterBackup() || !archiveConfig.isbPurgeArchiveItems()) {
			return false;
		}

		// A selected destination must be usable: a drive target needs a path and a cloud target
		// needs a bucket name. The cloud check dereferences getCloudConfig whenever cloud is
		// selected.
		if (archiveConfig.isbArchiveToDrive()
				&& StringUtil.isEmptyOrNull(archiveConfig.getStrArchiveToDrivePath())) {
			return false;
		}

		if (archiveConfig.isbArchiveToCloud()
				&& StringUtil.isEmptyOrNull(archiveConfig.getCloudConfig().getcloudBucketName())) {
			return false;
		}

		return true;
	}

	@Override
	protected boolean hasAdvanceSchedule(RPSPolicy policy) {
		return false;
	}

	@Override
	protected void createSchedule(RPSServiceParameter serviceParameter) throws SchedulerException {
		logger.info("Create File Copy Purge schedule - start");
		try {
			RPSD2DServerInfo serverInfo = serviceParameter.getServerInfo();
			RPSDataStoreInfo datastoreInfo = serviceParameter.getDatastoreInfo();
			RPSD2DServerInfo clientInfo = serviceParameter.getClientInfo();

			// Deleting the regular and makeup jobs first lets scheduleJob succeed when a job with
			// the same key already exists, for example on a policy update.
			removeJobSchedule(serviceParameter);

			// Unlike createMakeupJobSchedule, this path does not check the policy for null or for
			// isJobEnable.
			RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(clientInfo.GetPolicyUUID());

			// first run: tomorrow at the configured purge hour
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			// The long purge hour is converted to int through its string form, so a value outside
			// the int range throws NumberFormatException. Calendar is lenient, so an out-of-range
			// hour rolls into the next day.
			c.set(Calendar.HOUR_OF_DAY,
					Integer.parseInt(Long.toString(policy.getFileArchiveConfiguration().getlPurgeStartTime())));
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 5);
			// Always schedules for tomorrow, even if the hour is still ahead today: at 14:30 on
			// the 10th with purge hour 2, the first fire is 02:00:05 on the 11th. On the last day
			// of a month, the lenient Calendar rolls over to the 1st.
			c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + 1);

			String triggerName = getName(FILECOPY_PURGE_TRIGGER_NAME_PREFIX, serviceParameter, "");
			// The trigger's repeat interval comes from purge-after-days, while c supplies only the
			// first fire time.
			SimpleTriggerImpl trigger = createPurgeJobTrigger(triggerName, FILECOPY_PURGE_TRIGGER_GROUP, c.getTime(),
					policy.getFileArchiveConfiguration());
			String jobName = getName(FILECOPY_PURGE_JOB_NAME_PREFIX, serviceParameter, "");
			JobDetail jobDetail = createJobDetail(jobName, FILECOPY_PURGE_JOB_GROUP, serviceParameter, 0);

			scheduler.scheduleJob(jobDetail, trigger);

			logger.info("File Copy Purge job scheduled.  Server Name=" + serverInfo.GetD2DName() + ", DataStore Name="
					+ datastoreInfo.getDataStoreName() + ", Client Name=" + clientInfo.getClientName()
					+ ", Next Trigger Time=" + trigger.getNextFireTime());
			logger.info("Create File Copy Purge schedule - end");
			// The trigger dump is produced only when debug logging is on.
			if (logger.isDebugEnabled()) {
				RPSFileCopyUtil.getTriggersDetailByJob(scheduler, new JobKey(jobName, FILECOPY_PURGE_JOB_GROUP));
			}
		} catch (ServiceException e) {
			logger.error("Failed to schedule File Copy Purge job. ", e);
		}
	}

	@Override
	protected void createAdvanceSchedule(RPSServiceParameter serviceParameter, AdvanceSchedule advanceSchedule)
			throws SchedulerException {
		// Do nothing
	}

	@Override
	protected void createMakeupJobSchedule(RPSServiceParameter serviceParameter) throws Exception {
		RPSD2DServerInfo serverInfo = serviceParameter.getServerInfo();
		RPSDataStoreInfo datastoreInfo = serviceParameter.getDatastoreInfo();
		RPSD2DServerInfo clientInfo = serviceParameter.getClientInfo();
		RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(clientInfo.GetPolicyUUID());
		// No makeup job is scheduled when the policy is gone or purging is disabled, so a retry
		// cannot outlive a disabled policy.
		if(policy == null || !isJobEnable(policy)) {
			return;
		}
		String jobName = getName(FILECOPY_PURGE_JOB_NAME_PREFIX, serviceParameter, "_makeup");
		String triggerName = getName(FILECOPY_PURGE_TRIGGER_NAME_PREFIX, serviceParameter, "_makeup");

		JobDetail jobDetail = createJobDetail(jobName, FILECOPY_PURGE_MAKEUP_JOB_GROUP, serviceParameter, RPS_FILECOPY_PURGE_FLAG_MAKEUP);

		// Timing comes from the retry policy carried in serviceParameter.
		SimpleTriggerImpl trigger = createMakeupTrigger(triggerName, FILECOPY_PURGE_MAKEUP_TRIGGER_GROUP,
				serviceParameter);

		scheduler.scheduleJob(jobDetail, trigger);

		logger.info("File Copy Purge makeup job scheduled. Server Name=" + serverInfo.GetD2DName() + ", DataStore Name="
				+ datastoreInfo.getDataStoreName() + ", Client Name=" + clientInfo.getClientName()
				+ ", Next Trigger Time=" + trigger.getNextFireTime());
	}

	@Override
	protected void removeJobSchedule(RPSServiceParameter serviceParameter) {
		try {
			// Quartz deleteJob reports a missing job by returning false, so deleting jobs that
			// were never scheduled is harmless; both deletes run inside one try block.
			scheduler.deleteJob(new JobKey(getName(FILECOPY_PURGE_JOB_NAME_PREFIX, 
					serviceParameter, ""), FILECOPY_PURGE_JOB_GROUP));
			scheduler.deleteJob(new JobKey(getName(FILECOPY_PURGE_JOB_NAME_PREFIX, 
					serviceParameter, "_makeup"), FILECOPY_PURGE_MAKEUP_JOB_GROUP));			
			logger.info("The old File Copy Purge schedule has been removed.");
		} catch (SchedulerException e) {
			logger.error("Failed to remove File Copy Purge schedule.", e);
		}
	}

	@Override
	protected void removeMakeupJobSchedule(RPSServiceParameter serviceParameter) {
		try {
			// Leaves the regular recurring job in place.
			scheduler.deleteJob(new JobKey(getName(FILECOPY_PURGE_JOB_NAME_PREFIX, 
					serviceParameter, "_makeup"), FILECOPY_PURGE_MAKEUP_JOB_GROUP));
		} catch (SchedulerException e) {
			logger.error("Failed to remove File Copy Purge makeup schedule.", e);
		}
	}

	/**
	 * Builds a history record from the arguments and returns whatever the facade returns for the
	 * update.
	 */
	public long updateJobHistory(long jobId, long jobMethod, String rpsGuid, String nodeGuid, String nodeDisplayName,
			String copySrcData, String copyTargetData, String sourceDataStoreUUID, long sourceDataStoreVersion,
			String targetDataStoreUUID, long targetDataStoreVersion, String sourcePlanUUID, String targetPlanUUID) {

		JJobHistory jobHistory = RPSCommonUtil.generateJobHistory(jobId, jobMethod, rpsGuid, nodeGuid, nodeDisplayName,
				copySrcData, copyTargetData, sourceDataStoreUUID, sourceDataStoreVersion, targetDataStoreUUID,
				targetDataStoreVersion, sourcePlanUUID, targetPlanUUID);

		return facade.updateRPSJobHistory(jobHistory);
	}

	public long submitFileCopyPurgeJob(ArchiveJobScript jobScript) {
		long ret = -1;
		try {
			// Any Throwable, including errors, yields -1, and the log line omits the exception.
			ret = facade.purge(jobScript);
		} catch (Throwable e) {
			logger.error("submit filecopy purge job error");
		}
		return ret;
	}

	private SimpleTriggerImpl createPurgeJobTrigger(String triggerName, String triggerGroup, Date startTime,
			ArchiveConfiguration archiveDetail) {
		// Zero or negative purge-after-days falls back to 1. For example, 7 days gives a 168-hour
		// interval, and 0 days gives 24 hours.
		int purgeAfterDays = archiveDetail.getiPurgeAfterDays() > 0 ? archiveDetail.getiPurgeAfterDays() : 1;
		SimpleTriggerImpl trigger = ScheduleUtils.makeHourlyTrigger(purgeAfterDays * 24);
		trigger.setName(triggerName);
		trigger.setGroup(triggerGroup);
		// repeat indefinitely
		trigger.setRepeatCount(-1);
		// Replaces any start time that makeHourlyTrigger set, so the first fire is the computed
		// purge hour.
		trigger.setStartTime(startTime);
		return trigger;
	}

	@Override
	protected RetryPolicy getRetryPolicy(RPSServiceParameter serviceParameter) {
		// Retry settings are read from the configured retry policy file under the file-copy-purge
		// entry.
		return 	RetryPolicyParser.getRetryPolicy(RetryPolicyParser.RETRY_FILECOPYPURGE, 
				RPSConfiguration.getRetryPolicyPath());
	}

	@Override
	protected SimpleTriggerImpl createMakeupTrigger(String triggerName, String triggerGroup,
			RPSServiceParameter serviceParameter) {
		RetryPolicy retryPolicy = serviceParameter.getRetryPolicy();
		// Create trigger
		SimpleTriggerImpl trigger = new SimpleTriggerImpl();
		trigger.setName(triggerName);
		trigger.setGroup(triggerGroup);

		Calendar cal = Calendar.getInstance();
		// With a wait of 10 minutes and a maximum of 3 tries, the trigger fires 10 minutes from
		// now, then repeats twice, 600000 ms apart, at +20 and +30 minutes.
		cal.add(Calendar.MINUTE, retryPolicy.getTimeToWait());
		Date startDate = cal.getTime();
		trigger.setStartTime(startDate);

		// The repeat count is the maximum number of tries minus one. With a maximum of 0 it
		// becomes -1, which Quartz treats as repeating indefinitely.
		trigger.setRepeatCount(retryPolicy.getMaxTimes() - 1);

		// The long literal keeps the minutes-to-milliseconds multiplication from overflowing int.
		trigger.setRepeatInterval(retryPolicy.getTimeToWait() * 60000L);

		return trigger;
	}

	@Override
	protected Class<? extends Job> getJobClass() {
		return RPSFileCopyPurgeJob.class;
	}

	@Override
	protected AdvanceSchedule getAdvanceSchedule(RPSPolicy rpsPolicy) {
		return null;
	}

	public boolean isMakeupJob(long jobFlag) {
		return (jobFlag == RPS_FILECOPY_PURGE_FLAG_MAKEUP);
	}

	/**
	 * All four facade checks run on every call, because each result is stored before the results
	 * are combined; any single running job blocks the purge.
	 */
	public boolean isAnotherJobRunning(String d2dUUID, String dsUUID) {
		logger.debug("check if there is another job running for " + d2dUUID + "@" + dsUUID);

		//check if restore job is running
		boolean bArchiveRestoreJobRun = facade.IsArchiveRestoreJobRunning(d2dUUID, dsUUID);
		//check if archive catalog sync job is running
		boolean bArchiveCatalogSyncJobRun = facade.IsArchiveCatalogSyncJobRunning(d2dUUID, dsUUID);
		//check if filecopy job is running
		boolean bFileCopyJobRun = facade.IsArchiveJobRunning(d2dUUID, dsUUID);
		//check if file archive job is running
		boolean bFileArchiveJobRun = facade.IsFileArchiveJobRunning(d2dUUID, dsUUID);
		
		return bArchiveRestoreJobRun || bArchiveCatalogSyncJobRun || bFileCopyJobRun || bFileArchiveJobRun;
	}
}
