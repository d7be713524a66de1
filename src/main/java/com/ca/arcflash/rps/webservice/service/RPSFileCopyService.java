/*
 * Schedules, submits and clears file copy jobs for protected nodes on a recovery point server,
 * through its own Quartz scheduler held by one eagerly built shared instance. Policy schedules
 * arrive through the base-class hooks: createAdvanceSchedule stores one durable job per server,
 * data store and client, and hangs weekly-window, daily, weekly and monthly triggers on it.
 * createSchedule adds an immediate run and createMakeupJobSchedule adds a retry run. Completion
 * notices from backup, inbound replication and file copy jobs arrive through update and call
 * scheduleJob again, usually after needToRun asks the native facade whether a session can be
 * submitted. Other public methods fill a JArchiveJob from the node's session group, submit it,
 * write job history, resolve catalog credentials and start manual jobs found by policy and node
 * UUID.
 */
package com.ca.arcflash.rps.webservice.service;

import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.common.RPSDataStoreInfo;
import com.ca.arcflash.rps.common.RPSSessionGroup;
import com.ca.arcflash.rps.jni.RPSWSJNI;
import com.ca.arcflash.rps.webservice.data.ManualFilecopyItem;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreUtil;
import com.ca.arcflash.rps.webservice.filecopy.RPSFileCopyUtil;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.scheduler.AbstractRPSJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSBackupJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSFileCopyJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSJobQueue;
import com.ca.arcflash.rps.webservice.scheduler.RPSReplicationInBoundJob;
import com.ca.arcflash.rps.webservice.util.RPSActivityLogUtil;
import com.ca.arcflash.rps.webservice.util.RetryPolicyParser;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;
import com.ca.arcflash.service.ServiceContext;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.schedule.trigger.DSTWeeklyTrigger;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.DailyScheduleDetailItem;
import com.ca.arcflash.webservice.data.DayTime;
import com.ca.arcflash.webservice.data.EveryDaySchedule;
import com.ca.arcflash.webservice.data.EveryMonthSchedule;
import com.ca.arcflash.webservice.data.EveryWeekSchedule;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.PeriodSchedule;
import com.ca.arcflash.webservice.data.ScheduleDetailItem;
import com.ca.arcflash.webservice.data.archive.ArchiveConfiguration;
import com.ca.arcflash.webservice.data.archive.ArchiveJobScript;
import com.ca.arcflash.webservice.data.archive.JArchiveJob;
import com.ca.arcflash.webservice.data.backup.Account;
import com.ca.arcflash.webservice.data.backup.RetryPolicy;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.triggers.AbstractTrigger;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.quartz.impl.triggers.SimpleTriggerImpl;

/**
 * Observes backup, replication and file copy jobs through update and builds Quartz schedules
 * through the RPSBaseJobService hooks; the IJobDependency hook needRun answers false for every
 * source.
 */
public class RPSFileCopyService extends RPSBaseJobService implements IJobDependency {
	private static final Logger logger = Logger.getLogger(RPSFileCopyService.class);
	/**
	 * Built when the class loads, so the private constructor has already created and started the
	 * scheduler before getInstance first returns.
	 */
	private static final RPSFileCopyService instance = new RPSFileCopyService();
	
	/**
	 * Set once by the constructor and left null if the Quartz factory threw; stopJobScheduler
	 * checks for null before shutting it down.
	 */
	private Scheduler scheduler;
	
	/**
	 * Tokens are appended in Sunday-to-Saturday order by processDaySchedule; every token but
	 * Saturday carries a trailing comma, which that method trims, so Monday and Saturday give
	 * "MON,SAT" and Sunday and Friday give "SUN,FRI".
	 */
	private static final String SUNDAY_FOR_DAILY_SCHEDULE = "SUN,";
	private static final String MONDAY_FOR_DAILY_SCHEDULE = "MON,";
	private static final String TUESDAY_FOR_DAILY_SCHEDULE = "TUE,";
	private static final String WEDNESDAY_FOR_DAILY_SCHEDULE = "WED,";
	private static final String THURSDAY_FOR_DAILY_SCHEDULE = "THU,";
	private static final String FRIDAY_FOR_DAILY_SCHEDULE = "FRI,";
	private static final String SATURDAY_FOR_DAILY_SCHEDULE = "SAT";
	
	private static final String FILECOPY_JOB_GROUP = "FileCopyJobGroup";
	private static final String FILECOPY_MAKEUP_JOB_GROUP = "FileCopyMakeupJobGroup";
	
	/**
	 * Six-slot formats filled by the inherited getName with the service parameter and a suffix
	 * ("_immediate", "_makeup" or empty); removal rebuilds the keys with the same format and
	 * suffix, so both sides must stay in step.
	 */
	private static final String FILECOPY_JOB_NAME_PREFIX = "FileCopyJob_%s_%s@%s_%s@%s_%s";
	private static final String FILECOPY_TRIGGER_NAME_PREFIX = "FileCopyTrigger_%s_%s@%s_%s@%s_%s";
	private static final String FILECOPY_TRIGGER_GROUP = "FileCopyTriggerGroup";
	/**
	 * Makeup jobs and triggers sit in their own groups, so removeMakeupJobSchedule can delete the
	 * retry job without touching the regular schedule.
	 */
	private static final String FILECOPY_MAKEUP_TRIGGER_GROUP = "FileCopyMakeupTrigger";
	
	/**
	 * Passed to createJobDetail for retry runs and 0 for regular ones; isMakeupJob tests for exact
	 * equality with this value.
	 */
	private static final long RPS_FILECOPY_FLAG_MAKEUP = 0x1;
	
	
	/**
	 * Creates the Quartz scheduler from getProperties, starts it and adds it to the inherited
	 * schedulerList; a SchedulerException is only logged, which leaves the scheduler field null.
	 */
	private RPSFileCopyService() {
		try {
			scheduler = new StdSchedulerFactory(getProperties()).getScheduler();
			
			// Started before any job exists, so triggers added later can fire as soon as they are
			// due.
			scheduler.start();
			schedulerList.add(scheduler);
		} catch(SchedulerException e) {
			logger.error("create scheduler error : " + e.getMessage());
		}
	}
	
	public void stopJobScheduler() {
		if (scheduler != null) {
			try {
				logger.info("Shutdown rps file copy job scheduler");
				scheduler.shutdown();
			} catch (Throwable e) {
				logger.error("Failed to shutdown rps file copy job scheduler", e);
			}
		}
	}

	/**
	 * Starts from the shared job template under the name "RPSFileCopyQuartzScheduler" and sets ten
	 * worker threads, which caps how many file copy jobs this scheduler runs at once.
	 */
	protected Properties getProperties() {
		Properties p = RPSCommonUtil.getJobPropertiesTemplate("RPSFileCopyQuartzScheduler");
		p.setProperty("org.quartz.threadPool.threadCount", "10");
		return p;
	}
	
	public static RPSFileCopyService getInstance() {
		return instance;
	}
	
	// following fields are used for weekNumOfMonth in every month schedule
	private static int LAST_WEEK = 0; // store the value of the last week in one month
	/**
	 * LAST_WEEK (0) and FIRST_WEEK (1) are compared with getWeekNumOfMonth in isInTimeRange; 0 is
	 * also the value for which processMonthSchedule builds the "last weekday" cron form.
	 */
	private static int FIRST_WEEK = 1; // store the value of the first week in one month

	/**
	 * Dispatches on the runtime type of the notifying job; a null observable or one that is not an
	 * AbstractRPSJob is only logged, as is any other AbstractRPSJob subtype.
	 */
	@Override
	public void update(Observable o, Object arg) {
		if(o==null||(!(o instanceof AbstractRPSJob))){
			logger.error("the object is not a AbstractRPSJob instance");
		} else {
			if(o instanceof RPSBackupJob){
				processBackupNotify(o, arg);
			}
			else if(o instanceof RPSReplicationInBoundJob) {
				processReplicationNotify(o, arg);
			} 
			else if(o instanceof RPSFileCopyJob) {
				processFileCopyNotify(o, arg);
			}
			else{
				logger.error("the object is neither a RPSBackupJob/RPSReplicationJob/RPSFileCopyJob: " + o.getClass().toString());
			}
		}
	}
	
	/**
	 * A null argument is taken as a possibly timed-out backup and schedules a file copy at once,
	 * without the needToRun check. A FlashJobMonitor that is not finished is ignored, and a
	 * finished one schedules only when needToRun agrees.
	 */
	private void processBackupNotify(Observable o, Object arg) {
		RPSBackupJob job = (RPSBackupJob)o;
		if (arg == null) {
			logger.warn("FileCopy update -- Backup job for : "
					+ job.getJobArg().getD2dServerName()
					+ " may get a timeout, we still try to start filecopy job at this situation");
			scheduleJob(job.getDataStoreUUID(), job.getD2duuid(), true);
			return;
		}
		// Progress notices that are not finished fall through here and do nothing, so only the
		// final notice can start a file copy.
		if (arg instanceof FlashJobMonitor) {
			FlashJobMonitor monitor = (FlashJobMonitor)arg;
			if (monitor.isFinished()) {
				if (needToRun(job.getRpsuuid(), job.getDataStoreUUID(), job.getD2duuid())) {
					scheduleJob(job.getDataStoreUUID(), job.getD2duuid(), true);
				}
				else {
					logger.info("there is no session need to start file copy");
				}
			}
		}
		else {
			logger.error("FileCopy update -- arg is not a FlashJobMonitor : " + arg.getClass());
		}
	}
	
	/**
	 * Unlike the backup path, a null argument stops here without scheduling anything.
	 */
	private void processReplicationNotify(Observable o, Object arg) {
		RPSReplicationInBoundJob job = (RPSReplicationInBoundJob)o;
		if (arg == null) {
			logger.error("processReplicationNotify get null arguments");
			return;
		}
		if (arg instanceof FlashJobMonitor) {
			FlashJobMonitor monitor = (FlashJobMonitor)arg;
			if (monitor.isFinished()) {
				if (needToRun(job.getRpsuuid(), job.getDataStoreUUID(), job.getD2duuid())) {
					scheduleJob(job.getDataStoreUUID(), job.getD2duuid(), true);
				}
				else {
					logger.info("there is no session need to start file copy");
				}
			}
		}
		else {
			logger.error("FileCopy update -- arg is not a FlashJobMonitor : " + arg.getClass());
		}
	}
	
	/**
	 * Chains file copy runs: when a run finishes, another is scheduled as long as needToRun still
	 * reports a session that can be submitted.
	 */
	private void processFileCopyNotify(Observable o, Object arg) {
		RPSFileCopyJob job = (RPSFileCopyJob)o;
		if (arg == null) {
			logger.error("processFileCopyNotify get null arguments");
			return;
		}
		if (arg instanceof FlashJobMonitor) {
			FlashJobMonitor monitor = (FlashJobMonitor)arg;
			// crashed, cancelled or failed
			if (monitor.getJobStatus() == 2L 
					|| monitor.getJobStatus() == 7L
					|| monitor.getJobStatus() == 3L) {
				// The terminal-status check comes before isFinished, so a crashed, cancelled or
				// failed run never chains another one.
				logger.info("File Copy job: " + monitor.getJobId() + " is crashed/cancelled/failed, don't launch anymore");
				return;
			}
			if (monitor.isFinished()) {
				if (needToRun(job.getRpsuuid(), job.getDataStoreUUID(), job.getD2duuid())) {
					scheduleJob(job.getDataStoreUUID(), job.getD2duuid(), true);
				}
				else {
					logger.info("there is no session need to start file copy");
				}
			}
		}
		else {
			logger.error("FileCopy update -- arg is not a FlashJobMonitor : " + arg.getClass());
		}
	}
	

	/**
	 * The policy is not read; every file copy setting gets schedule type 0.
	 */
	@Override
	protected RPSJobScheduleSetting createJobScheduleSetting(RPSPolicy policy) {
		RPSJobScheduleSetting scheduleSetting = new RPSJobScheduleSetting();
		scheduleSetting.setScheduleType(0);
		return scheduleSetting;
	}

	/**
	 * File copy counts as enabled only when the policy has a file copy configuration and its
	 * archive-after-backup flag is set.
	 */
	@Override
	protected boolean isJobEnable(RPSPolicy policy) {
		ArchiveConfiguration fileCopyConfig = policy.getFileCopyConfiguration();
		if (fileCopyConfig == null) {
			logger.debug("there is no archive configuration");
			return false;
		}
		return fileCopyConfig.isbArchiveAfterBackup();
	}

	/**
	 * Null-safe on both the policy and its file copy configuration; otherwise
	 * hasEnabledAdvSchedule decides.
	 */
	@Override
	protected boolean hasAdvanceSchedule(RPSPolicy policy) {
		if (null == policy || null == policy.getFileCopyConfiguration()) {
			return false;
		}
		
		return hasEnabledAdvSchedule(policy.getFileCopyConfiguration().getAdvanceSchedule());
	}

	/**
	 * Schedules one run from the trigger already placed in the parameter, under "_immediate" names
	 * in the regular groups. A manual request skips the policy check; otherwise
	 * checkSubmitFileCopy must agree. A null trigger schedules nothing. If a job with the same key
	 * is still stored, Quartz's scheduleJob throws, and that SchedulerException is not caught
	 * here.
	 */
	@Override
	protected void createSchedule(RPSServiceParameter param)
			throws SchedulerException {
		logger.info("Create File Copy schedule - start");
		
		RPSD2DServerInfo serverInfo = param.getServerInfo();
		RPSDataStoreInfo datastoreInfo = param.getDatastoreInfo();
		RPSD2DServerInfo clientInfo = param.getClientInfo();
		AbstractTrigger trigger = param.getTrigger();
		boolean isManual = param.isManual();
		
		try {
			RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(clientInfo.GetPolicyUUID());

			if (isManual || checkSubmitFileCopy(policy)) {
				if (trigger != null) {
					String jobName = getName(FILECOPY_JOB_NAME_PREFIX, param, "_immediate");

					trigger.setGroup(FILECOPY_TRIGGER_GROUP);
					trigger.setName(getName(FILECOPY_TRIGGER_NAME_PREFIX, param, "_immediate"));

					JobDetail jobDetail = createJobDetail(jobName, FILECOPY_JOB_GROUP, param, 0);

					scheduler.scheduleJob(jobDetail, trigger);
					logger.info("File Copy job scheduled. Server Name=" + serverInfo.GetD2DName() + ", DataStore Name=" + datastoreInfo.getDataStoreName() +
							", Client Name=" + clientInfo.getClientName() + ", Next Trigger Time=" + trigger.getNextFireTime());
				}
			}
			logger.info("Create File Copy schedule - end");
		} catch (ServiceException e) {
			logger.error("Failed to schedule File Copy job.", e);
		}
	}

	/**
	 * Assumes the policy and its file copy configuration are non-null; hasAdvanceSchedule is the
	 * null-safe check.
	 */
	@Override
	protected AdvanceSchedule getAdvanceSchedule(RPSPolicy rpsPolicy) {
		return rpsPolicy.getFileCopyConfiguration().getAdvanceSchedule();
	}

	/**
	 * Adds the durable job first, then one DSTWeeklyTrigger per custom window and the cron
	 * triggers of the period schedule, all aimed at that job by name and group. Last, if the
	 * current time already falls inside a window and needToRun agrees, an immediate run is added
	 * through createSchedule. ServiceException and ParseException are logged and swallowed;
	 * SchedulerException propagates.
	 */
	@Override
	protected void createAdvanceSchedule(RPSServiceParameter param, AdvanceSchedule advanceSchedule)
			throws SchedulerException {
		logger.info("Create File Copy advanced schedule - start");
		
		RPSD2DServerInfo serverInfo = param.getServerInfo();
		RPSDataStoreInfo datastoreInfo = param.getDatastoreInfo();
		RPSD2DServerInfo clientInfo = param.getClientInfo();
		
		try {
			RPSPolicy rpsPolicy = RPSPolicyManager.getInstance().getRPSPolicy(clientInfo.GetPolicyUUID());
			
			if (advanceSchedule == null) {
				logger.error("File Copy job will not scheduled. Because advanced schedule is null " +
						"Server Name=" + serverInfo.GetD2DName() + ", DataStore Name=" + datastoreInfo.getDataStoreName() +
						", Client Name=" + clientInfo.getClientName());
				return;
			}
			
			String jobName = getName(FILECOPY_JOB_NAME_PREFIX, param, "");
			String triggerName = getName(FILECOPY_TRIGGER_NAME_PREFIX, param, "");
			
			org.quartz.impl.JobDetailImpl jobDetail = (org.quartz.impl.JobDetailImpl) createJobDetail(jobName, FILECOPY_JOB_GROUP, param, 0);
			// Quartz rejects addJob for a non-durable job that has no trigger; durability also
			// keeps the job stored between trigger firings. With replace set to false, an existing
			// job of the same key makes addJob throw.
			jobDetail.setDurability(true);
			scheduler.addJob(jobDetail, false);
			
			List<DailyScheduleDetailItem> dailySchedules = advanceSchedule.getDailyScheduleDetailItems();
			
			// custom schedule
			if (dailySchedules != null && dailySchedules.size() > 0) {
				// One counter across all days keeps trigger names unique: two windows on Monday
				// and one on Tuesday become triggerName+"1", "2" and "3".
				int triggerNumber = 1;
				for (DailyScheduleDetailItem dailySchedule : dailySchedules) {
					ArrayList<ScheduleDetailItem> scheduleDetailItems = dailySchedule.getScheduleDetailItems();
					if (scheduleDetailItems != null) {
						for (ScheduleDetailItem scheduleDetailItem : scheduleDetailItems) {
							// Built from the window's start hour and minute, end hour and minute,
							// and the day's day-of-week value.
							AbstractTrigger trigger = new DSTWeeklyTrigger(
									scheduleDetailItem.getStartTime().getHour(), 
									scheduleDetailItem.getStartTime().getMinute(), 
									scheduleDetailItem.getEndTime().getHour(), 
									scheduleDetailItem.getEndTime().getMinute(), 
									dailySchedule.getDayofWeek());
							
							trigger.setName(triggerName + triggerNumber);
							triggerNumber++;
							trigger.setGroup(FILECOPY_TRIGGER_GROUP);
							trigger.setJobName(jobDetail.getName());
							trigger.setJobGroup(jobDetail.getGroup());
							scheduler.scheduleJob(trigger);
						}
					}
				}
				logger.debug("custom schedule of filecopy is created");
			}
			
			PeriodSchedule periodSchedule = advanceSchedule.getPeriodSchedule();
			if (periodSchedule != null) {
				processPeriodSchedule(jobDetail, periodSchedule, triggerName);
				logger.debug("period schedule of filecopy is created");
			}
			
			if(logger.isDebugEnabled()) {
				RPSFileCopyUtil.getTriggersDetailByJob(scheduler, new JobKey(jobDetail.getName(), jobDetail.getGroup()));
			}
			logger.info("Create File Copy advanced schedule - end");
			
			// This check is needed because a newly created window trigger does not fire for a
			// window that is already open; the immediate trigger covers the current window.
			if (isInTimeRange(rpsPolicy) 
					&& needToRun(serverInfo.getClientUUID(), datastoreInfo.getDataStoreUUID(),
							clientInfo.getClientUUID())) {
				AbstractTrigger trigger = createImmediateTrigger(true);
				param.setTrigger(trigger);
				createSchedule(param);
			}
		} catch (ServiceException | ParseException e) {
			logger.error("Failed to schedule File Copy job", e);
		}
	}
	
	/**
	 * Runs only for an existing, enabled policy. The trigger comes from createMakeupTrigger, which
	 * reads param.getRetryPolicy(), so the caller must have set the retry policy on the parameter
	 * first.
	 */
	@Override
	protected void createMakeupJobSchedule(RPSServiceParameter param)
			throws Exception {
		RPSD2DServerInfo serverInfo = param.getServerInfo();
		RPSDataStoreInfo datastoreInfo = param.getDatastoreInfo();
		RPSD2DServerInfo clientInfo = param.getClientInfo();
		
		RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(clientInfo.GetPolicyUUID());
		
		if (policy != null && isJobEnable(policy)) {
			String jobName = getName(FILECOPY_JOB_NAME_PREFIX, param, "_makeup");
			String triggerName = getName(FILECOPY_TRIGGER_NAME_PREFIX, param, "_makeup");

			JobDetail jobDetail = createJobDetail(jobName, FILECOPY_MAKEUP_JOB_GROUP, param, RPS_FILECOPY_FLAG_MAKEUP);
			SimpleTriggerImpl trigger = createMakeupTrigger(triggerName, FILECOPY_MAKEUP_TRIGGER_GROUP, param);

			scheduler.scheduleJob(jobDetail, trigger);
			logger.info("File Copy makeup job scheduled. Server Name=" + serverInfo.GetD2DName() + ", DataStore Name=" + datastoreInfo.getDataStoreName() +
					", Client Name=" + clientInfo.getClientName() + ", Next Trigger Time=" + trigger.getNextFireTime());
		}
	}

	/**
	 * Deletes the durable regular job and the makeup job; Quartz's deleteJob also removes their
	 * triggers and returns false rather than throwing when a key is absent.
	 */
	@Override
	protected void removeJobSchedule(RPSServiceParameter param) {
		try {
			scheduler.deleteJob(new JobKey(getName(FILECOPY_JOB_NAME_PREFIX, param, ""),
					FILECOPY_JOB_GROUP));
			scheduler.deleteJob(new JobKey(getName(FILECOPY_JOB_NAME_PREFIX, param, "_makeup"),
					FILECOPY_MAKEUP_JOB_GROUP));
			logger.info("The old File Copy schedule has been removed.");
		} catch (SchedulerException e) {
			logger.error("Failed to remove File Copy schedule.", e);
		}
	}
	
	/**
	 * Deletes only the "_makeup" job in the makeup group; the regular durable job and its triggers
	 * stay.
	 */
	@Override
	protected void removeMakeupJobSchedule(RPSServiceParameter param) {
		try {
			scheduler.deleteJob(new JobKey(getName(FILECOPY_JOB_NAME_PREFIX, param, "_makeup"),
					FILECOPY_MAKEUP_JOB_GROUP));
		} catch (SchedulerException e) {
			logger.error("Failed to remove File Copy makeup schedule.", e);
		}
	}

	/**
	 * Always false, for every dependency source.
	 */
	@Override
	public boolean needRun(JobDependencySource source) {
		return false;
	}
	
	/**
	 * Each enabled part adds its own cron trigger, with a "daily_", "weekly_" or "monthly_" prefix
	 * so its name cannot collide with the numbered custom-window triggers.
	 */
	public void processPeriodSchedule(org.quartz.impl.JobDetailImpl archiveJobDetail, PeriodSchedule periodSchedule, String triggerName) throws SchedulerException, ParseException {
		EveryDaySchedule daySchedule = periodSchedule.getDaySchedule();
		if (daySchedule != null && daySchedule.isEnabled()) {
			processDaySchedule(archiveJobDetail, "daily_" + triggerName, FILECOPY_TRIGGER_GROUP, daySchedule);
		}
		
		EveryWeekSchedule weekSchedule = periodSchedule.getWeekSchedule();
		if (weekSchedule != null && weekSchedule.isEnabled()) {
			processWeekSchedule(archiveJobDetail, "weekly_" + triggerName, FILECOPY_TRIGGER_GROUP, weekSchedule);
		}
		
		EveryMonthSchedule monthSchedule = periodSchedule.getMonthSchedule();
		if (monthSchedule != null && monthSchedule.isEnabled()) {
			processMonthSchedule(archiveJobDetail, "monthly_" + triggerName, FILECOPY_TRIGGER_GROUP, monthSchedule);
		}
	}
	/**
	 * Builds a Quartz cron expression (seconds, minutes, hours, day of month, month, day of week)
	 * firing at the configured time. A missing or non-seven-entry day array, or all seven days on,
	 * gives a daily expression; otherwise the enabled days form the day-of-week list, with "?" in
	 * day of month because Quartz forbids setting both. Example: Monday and Wednesday at 22:30
	 * give "0 30 22 ? * MON,WED".
	 */
	private void processDaySchedule(org.quartz.impl.JobDetailImpl archiveJobDetail, String triggerName, String triggerGroup, EveryDaySchedule daySchedule) throws SchedulerException,
			ParseException {
		CronTriggerImpl dailyTrigger = null;
		String whichDays = "";
		boolean allDaysEnabled = true;
		String cronExpFormat = "";
		// Index 0 is Sunday and 6 is Saturday, matching the token order below.
		if (daySchedule.getDayEnabled() == null || daySchedule.getDayEnabled().length != 7) {
			cronExpFormat = "0 %d %d * * ?";
		} else {
			if (daySchedule.getDayEnabled()[0]) {
				whichDays = whichDays.concat(SUNDAY_FOR_DAILY_SCHEDULE);
			} else {
				allDaysEnabled = false;
			}
			if (daySchedule.getDayEnabled()[1]) {
				whichDays = whichDays.concat(MONDAY_FOR_DAILY_SCHEDULE);
			} else {
				allDaysEnabled = false;
			}
			if (daySchedule.getDayEnabled()[2]) {
				whichDays = whichDays.concat(TUESDAY_FOR_DAILY_SCHEDULE);
			} else {
				allDaysEnabled = false;
			}
			if (daySchedule.getDayEnabled()[3]) {
				whichDays = whichDays.concat(WEDNESDAY_FOR_DAILY_SCHEDULE);
			} else {
				allDaysEnabled = false;
			}
			if (daySchedule.getDayEnabled()[4]) {
				whichDays = whichDays.concat(THURSDAY_FOR_DAILY_SCHEDULE);
			} else {
				allDaysEnabled = false;
			}
			if (daySchedule.getDayEnabled()[5]) {
				whichDays = whichDays.concat(FRIDAY_FOR_DAILY_SCHEDULE);
			} else {
				allDaysEnabled = false;
			}
			if (daySchedule.getDayEnabled()[6]) {
				whichDays = whichDays.concat(SATURDAY_FOR_DAILY_SCHEDULE);
			} else {
				allDaysEnabled = false;
			}
			// Removes the comma left when Saturday is off: "SUN,FRI," becomes "SUN,FRI".
			if (whichDays.length() > 0 && whichDays.charAt(whichDays.length() - 1) == ',') {
				whichDays = whichDays.substring(0, whichDays.length() - 1);
			}
			if (allDaysEnabled) {
				cronExpFormat = "0 %d %d * * ?";
			} else {
				cronExpFormat = "0 %d %d ? * " + whichDays;
			}
		}
		// Minute comes before hour to match the order of cron fields.
		String cronExp = String.format(cronExpFormat, daySchedule.getDayTime().getMinute(),
				daySchedule.getDayTime().getHour());
		dailyTrigger = new CronTriggerImpl();
		dailyTrigger.setName(triggerName);
		dailyTrigger.setGroup(triggerGroup);
		dailyTrigger.setJobName(archiveJobDetail.getName());
		dailyTrigger.setJobGroup(archiveJobDetail.getGroup());
		dailyTrigger.setCronExpression(cronExp);
		scheduler.scheduleJob(dailyTrigger);
	}
	
	/**
	 * Inserts the day of week as a Quartz number, where 1 is Sunday and 7 is Saturday; day 2 at
	 * 08:15 gives "0 15 8 ? * 2", which is every Monday.
	 */
	private void processWeekSchedule(org.quartz.impl.JobDetailImpl archiveJobDetail, String triggerName, String triggerGroup, EveryWeekSchedule weekSchedule) throws SchedulerException,
			ParseException {
		CronTriggerImpl weeklyTrigger = null;
		String cronExpFormat = "0 %d %d ? * %d";
		String cronExp = String.format(cronExpFormat, weekSchedule.getDayTime().getMinute(),
				weekSchedule.getDayTime().getHour(), weekSchedule.getDayOfWeek());
		
		weeklyTrigger = new CronTriggerImpl();
		weeklyTrigger.setName(triggerName);
		weeklyTrigger.setGroup(triggerGroup);
		weeklyTrigger.setJobName(archiveJobDetail.getName());
		weeklyTrigger.setJobGroup(archiveJobDetail.getGroup());
		weeklyTrigger.setCronExpression(cronExp);
		scheduler.scheduleJob(weeklyTrigger);
	}
	
	/**
	 * In day-of-month mode, 32 becomes Quartz's "L" (last day of the month) and any other value is
	 * used as the day number; in week mode, week number 0 uses "nL" (last such weekday) and others
	 * use "n#k" (k-th such weekday).
	 */
	private void processMonthSchedule(org.quartz.impl.JobDetailImpl archiveJobDetail, String triggerName, String triggerGroup, EveryMonthSchedule monthSchedule) throws SchedulerException,
			ParseException {
		CronTriggerImpl monthlyTrigger = null;
		String cronExp = "";
		String cronExpFormat = "";
		
		if (monthSchedule.isDayOfMonthEnabled()) {
			// 32 at 23:00 gives "0 0 23 L * ?", which fires on the 28th, 29th, 30th or 31st
			// depending on the month.
			if (monthSchedule.getDayOfMonth() == 32) {
				cronExpFormat = "0 %d %d L * ?";
				cronExp = String.format(cronExpFormat, monthSchedule.getDayTime().getMinute(), monthSchedule.getDayTime().getHour());
			} else {
				cronExpFormat = "0 %d %d %d * ?";
				cronExp = String.format(cronExpFormat, monthSchedule.getDayTime().getMinute(), 
						monthSchedule.getDayTime().getHour(), monthSchedule.getDayOfMonth());
			}
		} else { // week mode
			if (monthSchedule.getWeekNumOfMonth() == 0) {
				// the last one of the week day
				cronExpFormat = "0 %d %d ? * %dL";
				// Weekday 6 at 23:00 gives "0 0 23 ? * 6L", the last Friday of each month.
				cronExp = String.format(cronExpFormat, monthSchedule.getDayTime().getMinute(), 
						monthSchedule.getDayTime().getHour(), monthSchedule.getWeekDayOfMonth());
			} else {
				// Weekday 2 in week 1 at 09:05 gives "0 5 9 ? * 2#1", the first Monday of each
				// month.
				cronExpFormat = "0 %d %d ? * %d#%d";
				cronExp = String.format(cronExpFormat, monthSchedule.getDayTime().getMinute(), 
						monthSchedule.getDayTime().getHour(), monthSchedule.getWeekDayOfMonth(), monthSchedule.getWeekNumOfMonth());
			}
		}
		
		monthlyTrigger = new CronTriggerImpl();
		monthlyTrigger.setName(triggerName);
		monthlyTrigger.setGroup(triggerGroup);
		monthlyTrigger.setJobName(archiveJobDetail.getName());
		monthlyTrigger.setJobGroup(archiveJobDetail.getGroup());
		monthlyTrigger.setCronExpression(cronExp);
		scheduler.scheduleJob(monthlyTrigger);
	}
	
	/**
	 * Reports whether now falls inside a configured window, null-safe at each level. Custom
	 * windows are checked only for the item whose day equals Calendar.DAY_OF_WEEK (1 is Sunday),
	 * so getDayofWeek must use the same numbering. A match is either the start time itself or a
	 * time after the start and before the end. Of the period schedule, only the monthly part is
	 * tested; daily and weekly parts never make this true.
	 */
	private boolean isInTimeRange(RPSPolicy policy) {
		if (null == policy) {
			return false;
		}

		ArchiveConfiguration fileCopyConfig = policy.getFileCopyConfiguration();
		if (null == fileCopyConfig) {
			return false;
		}

		AdvanceSchedule advanceSchedule = fileCopyConfig.getAdvanceSchedule();
		if (null == advanceSchedule) {
			return false;
		}

		List<DailyScheduleDetailItem> dailySchedules = advanceSchedule.getDailyScheduleDetailItems();

		// custom schedule
		if (dailySchedules != null && dailySchedules.size() > 0) {
			// Days with no windows are skipped before reading the clock.
			for (DailyScheduleDetailItem dailySchedule : dailySchedules) {
				ArrayList<ScheduleDetailItem> scheduleDetailItems = dailySchedule.getScheduleDetailItems();
				if (scheduleDetailItems == null || scheduleDetailItems.size() <= 0) {
					continue;
				}

				Calendar now = Calendar.getInstance();
				int day = now.get(Calendar.DAY_OF_WEEK);
				if (day != dailySchedule.getDayofWeek()) {
					continue;
				}

				for (ScheduleDetailItem scheduleDetailItem : scheduleDetailItems) {
					int hour = now.get(Calendar.HOUR_OF_DAY);
					int minute = now.get(Calendar.MINUTE);
					
					DayTime dayTime = new DayTime(hour, minute);
					if (dayTime.equals(scheduleDetailItem.getStartTime()))
						return true;
					if (dayTime.after(scheduleDetailItem.getStartTime()) && dayTime.before(scheduleDetailItem.getEndTime())) {
						return true;
					}
				}
			}
		}

		PeriodSchedule periodSchedule = advanceSchedule.getPeriodSchedule();
		if (null == periodSchedule) {
			return false;
		}
		// period schedule: only the monthly schedule is checked
		EveryMonthSchedule everyMonthSchedule = periodSchedule.getMonthSchedule();
		// The monthly window runs from getDayTime to getEndTime on the matching day.
		if (everyMonthSchedule != null && everyMonthSchedule.isEnabled()) {
			Calendar now = Calendar.getInstance();
			DayTime startTime = everyMonthSchedule.getDayTime();
			DayTime endTime = everyMonthSchedule.getEndTime();
			int hour = now.get(Calendar.HOUR_OF_DAY);
			int minute = now.get(Calendar.MINUTE);
			DayTime dayTime = new DayTime(hour, minute);

			if (everyMonthSchedule.isDayOfMonthEnabled()) {
				int dayOfMonth = now.get(Calendar.DAY_OF_MONTH);
				int lastDayOfMonth = now.getActualMaximum(Calendar.DAY_OF_MONTH);
				// day of month 32 means the last day of month
				if ((dayOfMonth == everyMonthSchedule.getDayOfMonth()) || (32 == everyMonthSchedule.getDayOfMonth() && lastDayOfMonth == dayOfMonth)) {
					// Day 32 matches the month's actual last day: in a 28-day February, day 28
					// matches 32.
					if (dayTime.equals(startTime))
						return true;
					if (dayTime.after(startTime) && dayTime.before(endTime)) {
						return true;
					}
				}
			} else if (everyMonthSchedule.isWeekOfMonthEnabled()) {
				int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
				// The first and last weeks are the first and last seven days of the month.
				boolean isFirstWeekOfMonth = now.get(Calendar.DAY_OF_WEEK_IN_MONTH) == 1;
				// Days 1 to 7 are the first week, and in a 30-day month days 24 to 30 are the last
				// week (24 + 7 = 31 > 30). Only LAST_WEEK and FIRST_WEEK are tested here, so any
				// other week number leaves this check false.
				boolean isLastWeekOfMonth = now.get(Calendar.DAY_OF_MONTH) + 7 > now.getActualMaximum(Calendar.DAY_OF_MONTH);
				if ((LAST_WEEK == everyMonthSchedule.getWeekNumOfMonth() && isLastWeekOfMonth
						&& dayOfWeek == everyMonthSchedule.getWeekDayOfMonth())
						|| 
						(FIRST_WEEK == everyMonthSchedule.getWeekNumOfMonth()
						&& isFirstWeekOfMonth && dayOfWeek == everyMonthSchedule.getWeekDayOfMonth())) {
					if (dayTime.equals(startTime))
						return true;
					if (dayTime.after(startTime) && dayTime.before(endTime)) {
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * True when the custom window list is non-empty or the monthly period schedule is enabled; a
	 * policy whose only period schedule is daily or weekly counts as having none.
	 */
	public boolean hasEnabledAdvSchedule(AdvanceSchedule advanceSchedule) {
		if (advanceSchedule == null) {
			return false;
		}
		if ((advanceSchedule.getDailyScheduleDetailItems() != null &&
				advanceSchedule.getDailyScheduleDetailItems().size() > 0) 
				|| (advanceSchedule.getPeriodSchedule() != null
				&& advanceSchedule.getPeriodSchedule().getMonthSchedule() != null
				&& advanceSchedule.getPeriodSchedule().getMonthSchedule().isEnabled())) {
			return true;
		}
		return false;
	}

	
	/**
	 * Requires a non-null policy. An enabled file copy may run when no advanced schedule is set,
	 * or when now is inside one of its windows.
	 */
	private boolean checkSubmitFileCopy(RPSPolicy policy){
		ArchiveConfiguration fileCopyConfig = policy.getFileCopyConfiguration();
		if (isJobEnable(policy)) {
			if (!hasEnabledAdvSchedule(fileCopyConfig.getAdvanceSchedule()))
				return true;
			if (isInTimeRange(policy))
				return true;
		}
		return false;
	}
	
	/**
	 * Fills the caller's JArchiveJob from the session group, asks the native facade, and returns
	 * the submitArchive flag the facade leaves on that same object. Any Throwable from the facade
	 * yields false. A null session group returns false before the job object is touched.
	 */
	public boolean canFileCopyJobBeSubmitted(JArchiveJob out_archiveJob, RPSSessionGroup sessionGroup) {
		if (sessionGroup == null) {
			logger.error("File Copy job can not be submitted because sessionGroup is null");
			return false;
		}
		// The stored account name is split into domain and user by RPSFileCopyUtil.
		out_archiveJob.setbackupDestination(sessionGroup.getSessionRootPath());
		out_archiveJob.setbackupDestinationDomain(RPSFileCopyUtil.getDomainName(sessionGroup.getUserName()));
		out_archiveJob.setbackupDestinationUsername(RPSFileCopyUtil.getUserName(sessionGroup.getUserName()));
		out_archiveJob.setbackupDestinationPassword(sessionGroup.getPassword());
		out_archiveJob.setScheduleType(1);
		out_archiveJob.setbOnlyOneSession(true); // always true
		out_archiveJob.setD2dHostName(sessionGroup.getD2dServerName());
		out_archiveJob.setJobType(8); // always FileCopy

		try {
			// The facade writes its answer into out_archiveJob; needToRun reads that flag directly
			// rather than this method's result.
			facade.CanArchiveJobBeSubmitted(out_archiveJob);
			if (out_archiveJob == null || !out_archiveJob.issubmitArchive()) {
				return false;
			}
		} catch (Throwable e) {
			//when error occurs ignore and return false
			return false;
		}
		logger.info("File Copy job can be submitted");
		return true;
	}
	
	/**
	 * Builds the history record with RPSCommonUtil.generateJobHistory and returns whatever the
	 * facade returns for the update.
	 */
	public long updateJobHistory(long jobId, long jobType, String rpsUUID, String d2dUUID, String d2dName,
			String repSrcUUID, String repDstUUID, String sourceDataStoreUUID, long sourceDataStoreVersion,
			String targetDataStoreUUID, long targetDataStoreVersion, String planUUID, String targetPlanUUID) {
		JJobHistory jobHistory = RPSCommonUtil.generateJobHistory(jobId, jobType, rpsUUID, d2dUUID, d2dName, repSrcUUID, repDstUUID,
				sourceDataStoreUUID, sourceDataStoreVersion, targetDataStoreUUID, targetDataStoreVersion, planUUID, targetPlanUUID);
		return facade.updateRPSJobHistory(jobHistory);
	}
	
	/**
	 * Returns the facade's result, or -1 when the facade throws; the exception itself is not
	 * logged.
	 */
	public long submitFileCopyJob(ArchiveJobScript jobScript) {
		long ret = -1;
		try {
			ret = facade.archive(jobScript);
		} catch (Throwable e) {
			logger.error("submit filecopy job error");
		}
		return ret;
	}
	
	/**
	 * True only for exactly RPS_FILECOPY_FLAG_MAKEUP; 0 and any other value are regular runs.
	 */
	public boolean isMakeupJob(long jobFlag) {
		return (jobFlag == RPS_FILECOPY_FLAG_MAKEUP ? true : false);
	}
	
	/**
	 * The parameter is not read; the file copy retry settings always come from the configured
	 * retry policy file.
	 */
	@Override
	protected RetryPolicy getRetryPolicy(RPSServiceParameter param) {
		return RetryPolicyParser.getRetryPolicy(RetryPolicyParser.RETRY_FILECOPY, RPSConfiguration.getRetryPolicyPath());
	}

	/**
	 * The first retry fires timeToWait minutes from now and repeats maxTimes - 1 more times at the
	 * same interval, in milliseconds. Example: wait 5, max 3 gives runs at +5, +10 and +15
	 * minutes. A maxTimes of 0 yields a repeat count of -1, which Quartz treats as repeating
	 * indefinitely.
	 */
	@Override
	protected SimpleTriggerImpl createMakeupTrigger(String triggerName, String triggerGroup, RPSServiceParameter param) {
		RetryPolicy retryPolicy = param.getRetryPolicy();
		
		SimpleTriggerImpl trigger = new SimpleTriggerImpl();
		trigger.setName(triggerName);
		trigger.setGroup(triggerGroup);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, retryPolicy.getTimeToWait());
		Date startDate = cal.getTime();

		trigger.setStartTime(startDate);
		trigger.setRepeatCount(retryPolicy.getMaxTimes() - 1);
		trigger.setRepeatInterval(retryPolicy.getTimeToWait() * 60000L);

		return trigger;
	}
	
	/**
	 * Asks the facade for the catalog path of the local machine, passing flag 0x2.
	 */
	private String getCatalogPath(){
		return facade.getFileCopyCatalogPath(ServiceContext.getInstance().getLocalMachineName(), 0x2);
	}
	
	/**
	 * Sets the catalog location on the new policy; the old policy is not read. When the data store
	 * settings are found, the store's share path and credentials are used, with empty ones
	 * replaced by admin credentials. Otherwise only the path is set, to the local default. Lookup
	 * exceptions are logged at info and treated as not found.
	 */
	public void checkCatalogPath(RPSPolicy oldPolicy, RPSPolicy newPolicy){
		if (newPolicy.getFileCopyConfiguration() == null) {
			return;
		}
		DataStoreSettingInfo info = null;
		try {
			info = RPSPolicyManager.getDataStoreSettingInfo(
							newPolicy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName());
		} catch (Exception e) {
			logger.info("Exception occured: " + e);
		}
		if (info != null) {
			String fileStorePath = info.getDSCommSetting().getStoreSharedName(); // file share path
			String fileStoreUserName = info.getDSCommSetting().getUser(); // file share user name
			String fileStorePassword = info.getDSCommSetting().getPassword(); // file share password
			
			// If user name or password is empty, fall back to the admin account
			if (StringUtil.isEmptyOrNull(fileStoreUserName)) {
				// An empty share user becomes the configured admin user.
				fileStoreUserName = RPSConfiguration.getAdminUser();
			}
			// An empty password falls back first to the configured admin password, then to the
			// admin account read through RPSWSJNI.
			if (StringUtil.isEmptyOrNull(fileStorePassword)) {
				fileStorePassword = RPSConfiguration.getAdminPassword();
				if (StringUtil.isEmptyOrNull(fileStorePassword)) {
					Account account = new Account();
					RPSWSJNI.AFReadAdminAccount(account);
					fileStorePassword = account.getPassword();
				}
			}
			
			newPolicy.getFileCopyConfiguration().setStrCatalogPath(fileStorePath);
			newPolicy.getFileCopyConfiguration().setStrCatalogDirUserName(fileStoreUserName);
			newPolicy.getFileCopyConfiguration().setStrCatalogDirPassword(fileStorePassword);
		} else {
			// The catalog user name and password are left as they were in this branch.
			newPolicy.getFileCopyConfiguration().setStrCatalogPath(getCatalogPath());
		}
	}
	
	/**
	 * All three facade checks run every time, and any one of restore, catalog sync or purge
	 * running makes the result true.
	 */
	public boolean isAnotherJobRunning(String d2dUUID, String dsUUID) {
		logger.debug("check if there is another job running for " + d2dUUID + "@" + dsUUID);
		boolean bArchiveRestoreJobRun = facade.IsArchiveRestoreJobRunning(d2dUUID, dsUUID);
		boolean bArchiveCatalogSyncJobRun = facade.IsArchiveCatalogSyncJobRunning(d2dUUID, dsUUID);
		boolean bFileCopyPurgeJobRun = facade.IsArchivePurgeJobRunning(d2dUUID, dsUUID);
		return (bArchiveRestoreJobRun || bArchiveCatalogSyncJobRun || bFileCopyPurgeJobRun);
	}
	
	/**
	 * Looks up the data store settings by name and asks the facade for the key using the store
	 * path, credentials and encryption password; on a ServiceException it logs and returns a blank
	 * string instead of throwing.
	 */
	public String getRPSDataStoreHashKey(String dataStoreName) {
		try {	
			DataStoreSettingInfo dsInfo = RPSPolicyManager.getDataStoreSettingInfo(dataStoreName);
			return facade.GetRPSDatastoreHashKey(dsInfo.getDSCommSetting().getStorePath(),
					dsInfo.getDSCommSetting().getUser(), dsInfo.getDSCommSetting().getPassword(), dsInfo.getEncryptionPwd());
		} catch (ServiceException e) {
			logger.error("get data store hash key error", e);
			return "";
		}
	}
	
	/**
	 * Uses a throwaway JArchiveJob and reads the facade's submitArchive flag from it; the boolean
	 * returned by canFileCopyJobBeSubmitted is not used.
	 */
	private boolean needToRun(String rpsuuid, String dsuuid, String d2duuid) {
		JArchiveJob out_archiveJob = new JArchiveJob();
		canFileCopyJobBeSubmitted(out_archiveJob, getRecoveryPointList(rpsuuid, dsuuid, d2duuid));
		return out_archiveJob.issubmitArchive();
	}
	
	/**
	 * Resolves the node's session group and asks the facade to delete pending file copy jobs at
	 * its session root with its credentials; the return code is only logged. A ServiceException is
	 * logged and swallowed, so the policy-wide loop goes on.
	 */
	public void deleteAllPendingJobs(RPSD2DServerInfo serverInfo, RPSDataStoreInfo datastoreInfo, RPSD2DServerInfo clientInfo) {
		try {
			RPSSessionGroup sessionGroup = getRecoveryPointList(serverInfo.getClientUUID(), 
					datastoreInfo.getDataStoreUUID(), clientInfo.getClientUUID());
			long ret = facade.deleteAllPendingFileCopyJobs(sessionGroup.getSessionRootPath(), 
					RPSFileCopyUtil.getDomainName(sessionGroup.getUserName()), RPSFileCopyUtil.getUserName(sessionGroup.getUserName()), 
					sessionGroup.getPassword());
			logger.info("Delete all pending file copy jobs for node[" + clientInfo.getClientName() + "] from destination[" + 
					sessionGroup.getSessionRootPath() + "], ret is " + ret);
		} catch (ServiceException e) {
			// ignore this exception and continue to delete other jobs
			logger.error("fail to delete all pending file copy jobs: ", e);
		}
	}
	
	/**
	 * Deletes all pending Filecopy jobs for the given policy id.
	 */
	public void deleteAllPendingJobs(String policyId) {
		if(StringUtil.isEmptyOrNull(policyId)) {
			logger.error("Failed to delete all pending Filecopy job, because policy id is empty");
			return ;
		}
		// Walks every data store and its clients on the local server; null lists are skipped.
		List<RPSDataStoreInfo> dsList = RPSCommonFunction.getInstance().GetRPSRole().getDataStoreInfoList();
		if(dsList != null) {
			for(RPSDataStoreInfo ds :dsList ) {
				List<RPSD2DServerInfo> clientList = RPSCommonFunction.getInstance().GetRPSRole().getD2DList(ds.getDataStoreUUID());
				if (clientList != null) { 
                    for (RPSD2DServerInfo client : clientList) { 
                        // Entries are matched by policy UUID against the given id, ignoring case.
                        // Each match clears pending jobs at that client's session root.
                        if (client.GetPolicyUUID().equalsIgnoreCase(policyId)) {
                        	deleteAllPendingJobs(RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo(), ds, client);
                        }
                    }
                }
			}
		}
	}
	
	/**
	 * Starts one manual file copy for the first client, in any data store, whose policy and node
	 * UUIDs match the item, ignoring case. A run already in progress only writes a warning to the
	 * activity log. Otherwise, a stopped or missing source data store makes
	 * canSourceDataStoreRunFCJob throw, and that ServiceException reaches the caller. No match is
	 * only logged.
	 */
	public void scheduleManualJob(ManualFilecopyItem item) throws  ServiceException {
		logger.info("Schedule File Copy manual job start.");
		boolean ismatched = false;
		RPSD2DServerInfo server = RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo();
		List<RPSDataStoreInfo> dsList = RPSCommonFunction.getInstance().GetRPSRole().getDataStoreInfoList();
		if (dsList != null) {
			for (RPSDataStoreInfo ds :dsList) {
				List<RPSD2DServerInfo> clientList = RPSCommonFunction.getInstance().GetRPSRole().getD2DList(ds.getDataStoreUUID());
				if (clientList != null) {
					for (RPSD2DServerInfo client : clientList) {
						 if (client.GetPolicyUUID().equalsIgnoreCase(item.getPolicyUUID())
								 && client.getClientUUID().equalsIgnoreCase(item.getNodeUUID())) {
							 ismatched = true;
							 // Job type 8 is file copy, the same value used throughout this class.
							 if(RPSJobQueue.isJobRunning(client.getClientUUID(), 8L, ds.getDataStoreUUID())) {
								 String msg = WebServiceMessages.getResource("jobAlreadyRunning",
											RPSCommonUtil.jobType2String(8L), client.getClientName());
								RPSActivityLogUtil.writeWarnALog(msg, MessageIDEnum.MsgID_jobalreadyrunning,
										client.getClientUUID(), 8L);
								logger.warn("There is already a File Copy job running for " + client.getClientName());
							} else {
								// Returns true or throws, so the lines below run only when the
								// store can run the job.
								if(canSourceDataStoreRunFCJob(client)){
									logPendingFileCopySessions(server, ds, client);
									scheduleManualJob(server, ds, client, null);
								}
							}
							 // Stops at the first matching client; ismatched then breaks the outer
							 // data store loop too.
							 break;
						 }
					 }
				}
				 if (ismatched) {
					 break;
				 }
			}
		}
		
		if (!ismatched) {
			logger.warn("Cannot find policy [" + item.getPolicyUUID() 
					+ "] for node [" + item.getNodeUUID() + "].");
		}
		logger.info("Schedule File Copy manual job end.");
	}
	
	/**
	 * Counts file copy sessions for the node with bOnlyOneSession false and logs how many wait
	 * beyond one. A facade count of 1 gives 0 and logs nothing; a count of 4 logs 3.
	 */
	private void logPendingFileCopySessions(RPSD2DServerInfo serverInfo, RPSDataStoreInfo dsInfo, RPSD2DServerInfo clientInfo) {
		RPSSessionGroup sessionGroup = getRecoveryPointList(serverInfo.getClientUUID(), 
				dsInfo.getDataStoreUUID(), clientInfo.getClientUUID());
		
		JArchiveJob out_archiveJob = new JArchiveJob();
		out_archiveJob.setbackupDestination(sessionGroup.getSessionRootPath());
		out_archiveJob.setbackupDestinationDomain(RPSFileCopyUtil.getDomainName(sessionGroup.getUserName()));
		out_archiveJob.setbackupDestinationUsername(RPSFileCopyUtil.getUserName(sessionGroup.getUserName()));
		out_archiveJob.setbackupDestinationPassword(sessionGroup.getPassword());
		out_archiveJob.setbOnlyOneSession(false);
		out_archiveJob.setD2dHostName(sessionGroup.getD2dServerName());
		out_archiveJob.setJobType(8); // always FileCopy
		
		// The subtraction leaves out one session from the count shown in the activity log.
		long pendingFileCopySessions = facade.AFGetArchiveJobInfoCount(out_archiveJob) - 1;
		
		if (pendingFileCopySessions > 0) {
			 String msg = WebServiceMessages.getResource("moreFileCopySessions", 
						String.valueOf(pendingFileCopySessions));
			 RPSActivityLogUtil.writeInfoALog(msg, MessageIDEnum.MsgID_morefilecopysessions, 
					 clientInfo.getClientUUID(),
					 8L);
		}
	}
	
	/**
	 * Never returns false: it either returns true or throws a ServiceException. Only the first
	 * status element is checked, against job type 8.
	 */
	public boolean canSourceDataStoreRunFCJob(RPSD2DServerInfo clientinfo) throws ServiceException{
		DataStoreSettingInfo datastore = RPSPolicyManager.getInstance().getDataStore4Policy(clientinfo.GetPolicyUUID());
		DataStoreStatusListElem[] status = RPSDataStoreManager.getInstance().getDataStoreStatus(datastore.getDatastore_name());
		if(status != null && status.length >0){
			DataStoreStatusListElem s = status[0];
			long overAllStatus = s.getDataStoreStatus().getOverallStatus();
			if( RPSCommonUtil.isJobCanRunByDataStoreStatus(overAllStatus, 8L)){
				return true;
			}else{
				String message = 
					WebServiceMessages.getResource("jobNotRunStoppedDataStore", datastore.getDisplayName(),
							RPSCommonUtil.getLocalServername(), RPSDataStoreUtil.convertDataStoreStatus2String(overAllStatus),
							RPSCommonUtil.jobType2String(8L), clientinfo.getClientName());
				RPSActivityLogUtil.writeWarnALog(message, MessageIDEnum.MsgID_jobnotrunstoppeddatastore,
						clientinfo.getClientUUID(), 8L);
				// The extra log line, at warn level, is written only when debug logging is on; the
				// activity log entry above is always written.
				if(logger.isDebugEnabled()){
					logger.warn("datastore :" + datastore.getDatastore_name() 
						+ "is stopped, skip manually filecopy job for current node :" 
						+ clientinfo.getClientName() + "type :" + 8L);
				}
				throw new ServiceException(message, FlashServiceErrorCode.RPS_DATASTORE_STOPPED);
			}
		}else{
			// A null or empty status list is reported as a missing data store instance.
			throw new ServiceException(FlashServiceErrorCode.RPS_DATASTORE_INSTANCE_NOT_EXISTS);
		}
	}
	
	/**
	 * Supplies RPSFileCopyJob to the base class as this service's Quartz job class.
	 */
	@Override
	protected Class<? extends Job> getJobClass() {
		return RPSFileCopyJob.class;
	}
}
