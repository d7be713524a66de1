/*
 * Schedules and launches RPS file archive jobs for protected nodes through one Quartz scheduler
 * held by a singleton. A plan's advanced schedule becomes one durable job that carries weekly
 * window triggers and daily, weekly and monthly cron triggers. Immediate runs after a backup and
 * timed retry (makeup) runs get their own job names and groups. When a running RPSFileArchiveJob
 * reports that it finished, the Observer update asks the native layer whether another
 * source-delete archive job can be submitted and, if so, builds a job argument and launches it, so
 * runs chain. Manual scheduling, catalog path and credential filling, data store state checks and
 * thin facade wrappers complete the class.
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
import com.ca.arcflash.rps.webservice.filecopy.RPSFileCopyJobConverter;
import com.ca.arcflash.rps.webservice.filecopy.RPSFileCopyUtil;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.scheduler.AbstractRPSJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSFileArchiveJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSJobQueue;
import com.ca.arcflash.rps.webservice.util.RPSActivityLogUtil;
import com.ca.arcflash.rps.webservice.util.RetryPolicyParser;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;
import com.ca.arcflash.service.ServiceContext;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.jni.CommonNativeInstance;
import com.ca.arcflash.service.jni.model.JRestorePoint;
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
import com.ca.arcflash.webservice.data.job.rps.ArchiveJobArg;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.triggers.AbstractTrigger;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.quartz.impl.triggers.SimpleTriggerImpl;

/**
 * Fills in the scheduling hooks of RPSBaseJobService for file archive. needRun returns false for
 * every source.
 */
public class RPSFileArchiveService extends RPSBaseJobService implements IJobDependency{
	private final static Logger logger = Logger.getLogger(RPSFileArchiveService.class);
	/**
	 * Created eagerly when the class loads, so the Quartz scheduler is built and started at that
	 * point.
	 */
	private final static RPSFileArchiveService instance = new RPSFileArchiveService();
	/**
	 * Stays null when the factory throws in the constructor; the error is only logged.
	 */
	private Scheduler scheduler;
	private static final String SUNDAY_FOR_DAILY_SCHEDULE = "SUN";
	private static final String MONDAY_FOR_DAILY_SCHEDULE = "MON";
	private static final String TUESDAY_FOR_DAILY_SCHEDULE = "TUE";
	private static final String WEDNESDAY_FOR_DAILY_SCHEDULE = "WED";
	private static final String THURSDAY_FOR_DAILY_SCHEDULE = "THU";
	private static final String FRIDAY_FOR_DAILY_SCHEDULE = "FRI";
	private static final String SATURDAY_FOR_DAILY_SCHEDULE = "SAT";
	/**
	 * Sunday comes first so that index i lines up with the Sunday-first dayEnabled array in
	 * processDaySchedule. The entries are Quartz cron day-of-week abbreviations.
	 */
	private static final String[] DAILY_SCHEDULE = {SUNDAY_FOR_DAILY_SCHEDULE,
			MONDAY_FOR_DAILY_SCHEDULE, TUESDAY_FOR_DAILY_SCHEDULE,
			WEDNESDAY_FOR_DAILY_SCHEDULE, THURSDAY_FOR_DAILY_SCHEDULE,
			FRIDAY_FOR_DAILY_SCHEDULE, SATURDAY_FOR_DAILY_SCHEDULE};
	
	
	/**
	 * Immediate and advanced-schedule jobs share this group. The suffix that getName adds
	 * ("_immediate" or none) keeps their keys apart.
	 */
	private static final String FILEARCHIVE_JOB_GROUP = "FileArchiveJobGroup";
	/**
	 * Makeup jobs use their own group, so removeMakeupJobSchedule can delete them without touching
	 * the advanced job.
	 */
	private static final String FILEARCHIVE_MAKEUP_JOB_GROUP = "FileArchiveMakeupJobGroup";
	/**
	 * Has six placeholders, which the inherited getName fills from the service parameter together
	 * with the suffix passed to it.
	 */
	private static final String FILEARCHIVE_JOB_NAME_PREFIX = "FileArchiveJob_%s_%s@%s_%s@%s_%s";
	private static final String FILEARCHIVE_TRIGGER_NAME_PREFIX = "FileArchiveTrigger_%s_%s@%s_%s@%s_%s";
	
	private static final String FILEARCHIVE_TRIGGER_GROUP = "FileArchiveTriggerGroup";
	private static final String FILEARCHIVE_MAKEUP_TRIGGER_GROUP = "FileArchiveMakeupTrigger";
	
	/**
	 * Passed as the job flag only by createMakeupJobSchedule, and tested by isMakeupJob. Immediate
	 * and advanced jobs pass 0.
	 */
	private static final long RPS_FILEARCHIVE_FLAG_MAKEUP = 1;

	/**
	 * Values of getWeekNumOfMonth that isInTimeRange recognises: 0 is the last week and 1 is the
	 * first. Any other week number never matches there.
	 */
	private static int LAST_WEEK = 0;
	private static int FIRST_WEEK = 1;
	
	/**
	 * Private because the class is a singleton. The started scheduler is added to the inherited
	 * schedulerList. A SchedulerException is logged and not rethrown.
	 */
	private RPSFileArchiveService(){
		try {
			scheduler = new StdSchedulerFactory(getProperties())
					.getScheduler();
			scheduler.start();
			schedulerList.add(scheduler);
		} catch (SchedulerException e) {
			logger.error("create scheduler error : "+e.getMessage());
		}
		
	}
	
	public static RPSFileArchiveService getInstance(){
		return instance;
	}

	/**
	 * Starts from the shared job properties template under this scheduler's own name and sets a
	 * pool of 10 threads, so at most ten archive job executions run at the same time.
	 */
	protected Properties getProperties(){
		Properties p = RPSCommonUtil.getJobPropertiesTemplate("RPSFileArchiveQuartzScheduler");
		p.setProperty("org.quartz.threadPool.threadCount", "10");
		return p;
	}

	/**
	 * Observer callback raised by running jobs. A null observable or one that is not an
	 * AbstractRPSJob is rejected, and only RPSFileArchiveJob notifications are acted on.
	 */
	@Override
	public void update(Observable o, Object arg) {
		if(o == null || (!(o instanceof AbstractRPSJob))){
			logger.error("the object is not a AbstractRPSJob instance");
			return;
		}
		
		if(o instanceof RPSFileArchiveJob){
			processFileArchiveNotify(o,arg);
		}else{
			logger.error("the object is neither a RPSFileArchiveJob: "+o.getClass().toString());
		}
		
	}
	
	/**
	 * Drives the chaining. A finished, non-failed monitor makes the service check for more work
	 * and launch the next archive job for the same node and data store.
	 */
	private void processFileArchiveNotify(Observable o,Object arg){
		RPSFileArchiveJob job = (RPSFileArchiveJob)o;
		if(arg== null){
			logger.error("processFileArchiveNotify get null arguments");
			return;
		}
		
		if(arg instanceof FlashJobMonitor){
			FlashJobMonitor monitor = (FlashJobMonitor)arg;
			// job status 2, 7 and 3: crashed, cancelled, failed
			if(monitor.getJobStatus() == 2L ||
				monitor.getJobStatus() == 7L ||
						monitor.getJobStatus() == 3L){
				logger.info("File Archive job: "+monitor.getJobId()+" is crashed/cancelled/failed, don't launch anymore");
				return;
			}

			// Progress updates that are not final are ignored. Only a finished monitor can lead to
			// a new launch.
			if(!monitor.isFinished()){
				return;
			}
		
			// Reads the session group again for the job's RPS, data store and node, so the check
			// sees the current recovery points and not the ones the finished job used.
			RPSSessionGroup sessionGroup = getRecoveryPointList(job.getRpsuuid(), job.getDataStoreUUID(), job.getD2duuid());
			// The native check decides whether another job is needed. When it is, getJobArg
			// rebuilds the script from the current policy. getJobArg can return null if conversion
			// fails.
			if(canFileArchiveDeleteJobBeSubmitted(sessionGroup)){
				RPSJobService4D2D.getInstance().launchFileArchive(getJobArg(job));
			}else{
				logger.info("there is no file archive job need to run");
			}
		}else{
			logger.error("FileArchive update -- arg is not a FlashJobMonitor : " + arg.getClass());
		}
		
	}
	
	/**
	 * Builds the launch argument for a follow-up run from the finished job's identifiers and the
	 * current policy and node info. Any exception, or a null script from the converter, gives
	 * null.
	 */
	private ArchiveJobArg getJobArg(RPSFileArchiveJob job){
		try{
			ArchiveJobScript jobScript=null;
			RPSSessionGroup sessionGroup = getRecoveryPointList(job.getRpsuuid(), job.getDataStoreUUID(), job.getD2duuid());
		
			RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(job.getRPSPolicyUUID());
			RPSD2DServerInfo clientInfo = RPSCommonFunction.getInstance().GetRPSRole().getD2D(job.getDataStoreUUID(),job.getD2duuid());
			// The same job type constant is given to the converter here and set on jobArg below,
			// so the script and the argument agree.
			jobScript = new RPSFileCopyJobConverter().convert(policy, 
				19L, job.getJobID(), job.getD2dServerName(), sessionGroup, job.getBackupSessionPath(),job.getBackupSessionId(),job.getDataStoreHashKey(),clientInfo,
				job.getRpsServerName(), job.getDataStoreName());
		
			if(jobScript==null){
				return null;
			}
		
			ArchiveJobArg jobArg = new ArchiveJobArg();
			jobArg.setJobScript(jobScript);
			jobArg.setD2dServerName(job.getD2dServerName());
			jobArg.setD2dServerUUID(job.getD2duuid());
			jobArg.setJobType(19L);
			jobArg.setDataStoreName(job.getDataStoreName());
			jobArg.setDataStoreUUID(job.getDataStoreUUID());
			jobArg.setPolicyUUID(job.getRPSPolicyUUID());
			return jobArg;
		}catch(Exception e){
			logger.error("Generate filearchive job script failed with message : "+e.getMessage());
			return null;
		}
	}
	
	/**
	 * The file archive service builds its setting with schedule type 0 whatever the policy
	 * contains.
	 */
	@Override
	protected RPSJobScheduleSetting createJobScheduleSetting(RPSPolicy policy){
		RPSJobScheduleSetting scheduleSetting = new RPSJobScheduleSetting();
		scheduleSetting.setScheduleType(0);
		return scheduleSetting;
	}

	/**
	 * A file archive configuration is required. Enabled means a day or month period schedule is
	 * turned on; custom daily window items alone do not count.
	 */
	@Override
	protected boolean isJobEnable(RPSPolicy policy){
		ArchiveConfiguration archiveConfig = policy.getFileArchiveConfiguration();
        if (archiveConfig == null)
        {
            logger.info("there is no file archive configuration");
            return false;
        }
        
        return hasEnabledAdvSchedule(policy
				.getFileArchiveConfiguration().getAdvanceSchedule());
	}
	
	/**
	 * Same test as isJobEnable, but a null policy also gives false and nothing is logged.
	 */
	@Override
	protected boolean hasAdvanceSchedule(RPSPolicy policy){
		return policy != null
				&& policy.getFileArchiveConfiguration() != null
				&& hasEnabledAdvSchedule(policy
						.getFileArchiveConfiguration().getAdvanceSchedule());
	}
	
	/**
	 * Schedules a one-off immediate run with the trigger given in param. Only ServiceException is
	 * caught here; a SchedulerException, including Quartz's refusal of a job key that is already
	 * stored, goes to the caller.
	 */
	@Override
	protected void createSchedule(RPSServiceParameter param) throws SchedulerException{
		logger.info("Create File Archive schedule - start");
		RPSD2DServerInfo serverInfo = param.getServerInfo();
		RPSDataStoreInfo datastoreInfo = param.getDatastoreInfo();
		RPSD2DServerInfo clientInfo = param.getClientInfo();
		AbstractTrigger trigger= param.getTrigger();
		boolean isManual = param.isManual();//if this is manual schedule with file archive job type
		
		try {
			RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(clientInfo.GetPolicyUUID());
			// A manual request always schedules. Otherwise the policy must allow archiving after
			// backup and, when it has an enabled advanced schedule, the current time must be
			// inside one of its windows. A null trigger never schedules.
			if((isManual || checkSubmitFileArchive(policy)) && trigger!=null){
				// The "_immediate" suffix keeps this key separate from the advanced job, which
				// also uses FILEARCHIVE_JOB_GROUP.
				String jobName = getName(FILEARCHIVE_JOB_NAME_PREFIX,param,"_immediate");
				trigger.setGroup(FILEARCHIVE_TRIGGER_GROUP);
				trigger.setName(getName(FILEARCHIVE_TRIGGER_NAME_PREFIX,param,"_immediate"));
				JobDetail jobDetail = createJobDetail(jobName,FILEARCHIVE_JOB_GROUP,param,0);
				scheduler.scheduleJob(jobDetail,trigger);
				logger.info("File Archive job scheduled. " +
						"Server Name=" + serverInfo.GetD2DName() +
						", DataStore Name="+ datastoreInfo.getDataStoreName() +
						", Client Name=" + clientInfo.getClientName()+
						", Next Trigger Time="+trigger.getNextFireTime());
			}
			
			logger.info("Create File Archive schedule - end");
		} catch (ServiceException e) {
			logger.error("Failed to schedule File Archive job.", e);
		}
	}
	
	/**
	 * Assumes the policy has a file archive configuration; callers check this first (isJobEnable,
	 * hasAdvanceSchedule).
	 */
	@Override protected AdvanceSchedule getAdvanceSchedule(RPSPolicy rpsPolicy){
		return rpsPolicy.getFileArchiveConfiguration().getAdvanceSchedule();
	}
	
	/**
	 * Adds one durable job and then attaches every trigger to it by name. Custom daily items
	 * become weekly window triggers, and the period schedule becomes cron triggers. A cron parse
	 * error is logged and ends the method, so triggers already added stay scheduled.
	 */
	@Override
	protected void createAdvanceSchedule(RPSServiceParameter param,AdvanceSchedule advanceSchedule) throws SchedulerException{
		logger.info("Create File Archive advanced schedule - start");
		RPSD2DServerInfo serverInfo = param.getServerInfo();
		RPSDataStoreInfo datastoreInfo = param.getDatastoreInfo();
		RPSD2DServerInfo clientInfo = param.getClientInfo();
		try{
			if(advanceSchedule == null){
				logger.error("File Archive job will not scheduled. Because advanced schedule is null " +
						"Server Name=" + serverInfo.GetD2DName() +
						", DataStore Name="+ datastoreInfo.getDataStoreName() +
						", Client Name=" + clientInfo.getClientName());
				return;
			}
			
			String jobName = getName(FILEARCHIVE_JOB_NAME_PREFIX,param,"");
			String triggerName = getName(FILEARCHIVE_TRIGGER_NAME_PREFIX,param,"");
			// Cast to JobDetailImpl because setDurability and getName/getGroup are on the
			// implementation class.
			JobDetailImpl jobDetail= (JobDetailImpl)createJobDetail(jobName,FILEARCHIVE_JOB_GROUP,param,0);
			
			jobDetail.setDurability(true); //set the job be durable even if no triggers associated with it
			// Quartz refuses to add a job with no trigger unless it is durable, which is why
			// durability is set just above. With replace set to false, an existing job under the
			// same key makes addJob throw, so an earlier schedule has to be removed first, as
			// removeJobSchedule does.
			scheduler.addJob(jobDetail, false);	

			List<DailyScheduleDetailItem> dailySchedules = advanceSchedule
				.getDailyScheduleDetailItems();
			if(dailySchedules!=null && dailySchedules.size()>0){
				AbstractTrigger trigger = null;
				// The counter runs across all days and all items, so every trigger name is unique
				// within the job. For example, two items on Monday and one on Friday give the
				// suffixes 1, 2 and 3.
				int i = 1;
				for(DailyScheduleDetailItem dailySchedule : dailySchedules){
					ArrayList<ScheduleDetailItem> scheduleDetailItems = dailySchedule.getScheduleDetailItems();
					if(scheduleDetailItems!=null){
						for(ScheduleDetailItem scheduleDetailItem :scheduleDetailItems){
							// One trigger for each start/end window on the item's weekday. Only
							// its name, group and job are set here.
							trigger = new DSTWeeklyTrigger(scheduleDetailItem.getStartTime().getHour(), 
									scheduleDetailItem.getStartTime().getMinute(), 
									scheduleDetailItem.getEndTime().getHour(),
									scheduleDetailItem.getEndTime().getMinute(), 
									dailySchedule.getDayofWeek());
							trigger.setName(triggerName + i);
							i++;
							trigger.setGroup(FILEARCHIVE_TRIGGER_GROUP);
							trigger.setJobName(jobDetail.getName());
							trigger.setJobGroup(jobDetail.getGroup());
							// Passes Quartz's do-nothing misfire constant, so a missed fire is
							// handled by the trigger's do-nothing rule instead of firing at once.
							trigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
							// This one-argument form attaches the trigger to the job already
							// stored by addJob, using the job name and group set above.
							scheduler.scheduleJob(trigger);
						}
					}
				}
				logger.debug("custom schedule of filearchive is created");
			}

			// The period schedule is processed even when custom items exist, so both kinds of
			// trigger can fire the same job.
			PeriodSchedule periodSchedule = advanceSchedule.getPeriodSchedule();
			if(periodSchedule!=null){
				processPeriodSchedule(jobDetail,periodSchedule,triggerName);
				logger.debug("period schedule of filearchive is created");
			}
			logger.info("Create File Archive advanced schedule - end");
			// Dumping the job's triggers is extra work, so it only runs when debug logging is on.
			if (logger.isDebugEnabled()) {
				RPSFileCopyUtil.getTriggersDetailByJob(scheduler,
						new JobKey(jobDetail.getName(), jobDetail.getGroup()));
			}
		}catch(ParseException e){
			logger.error("Failed to schedule File Archive job", e);
		}
	}
	
	/**
	 * Schedules a retry run only when the policy exists and its archive schedule is enabled. It
	 * uses the makeup suffix, the makeup group and the makeup flag, so isMakeupJob can tell these
	 * runs apart. Scheduler errors go to the caller.
	 */
	@Override
	protected void createMakeupJobSchedule(RPSServiceParameter param) throws Exception{
		RPSD2DServerInfo serverInfo = param.getServerInfo();
		RPSDataStoreInfo datastoreInfo = param.getDatastoreInfo();
		RPSD2DServerInfo clientInfo = param.getClientInfo();
		
		RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(clientInfo.GetPolicyUUID());
		if(policy!=null && isJobEnable(policy)){
			//Create make-up job and trigger
			String jobName =  getName(FILEARCHIVE_JOB_NAME_PREFIX,param,"_makeup");
			String triggerName = getName(FILEARCHIVE_TRIGGER_NAME_PREFIX,param,"_makeup");
			JobDetail jobDetail = createJobDetail(jobName,FILEARCHIVE_MAKEUP_JOB_GROUP,param,RPS_FILEARCHIVE_FLAG_MAKEUP);
			// Fire times come from the retry policy carried in param; see createMakeupTrigger.
			SimpleTriggerImpl trigger = createMakeupTrigger(triggerName,FILEARCHIVE_MAKEUP_TRIGGER_GROUP,param);
			scheduler.scheduleJob(jobDetail,trigger);
			logger.info("File Archive makeup job scheduled. " +
					"Server Name=" + serverInfo.GetD2DName() +
					", DataStore Name="+ datastoreInfo.getDataStoreName() +
					", Client Name=" + clientInfo.getClientName()+
					", Next Trigger Time="+trigger.getNextFireTime());
		}
	}
	
	/**
	 * Deletes the advanced job and the makeup job. Quartz's deleteJob also removes every trigger
	 * attached to a job, so the window, daily, weekly and monthly triggers go with the advanced
	 * job. A failure is logged and not rethrown.
	 */
	@Override
	protected void removeJobSchedule(RPSServiceParameter param){
		try {
			scheduler.deleteJob(new JobKey(getName(FILEARCHIVE_JOB_NAME_PREFIX,param,""), FILEARCHIVE_JOB_GROUP));//delete advance schedule job
			scheduler.deleteJob(new JobKey(getName(FILEARCHIVE_JOB_NAME_PREFIX,param,"_makeup"), FILEARCHIVE_MAKEUP_JOB_GROUP));//delete makeup job
			logger.info("The old File Archive schedule has been removed.");
		} catch (SchedulerException e) {
			logger.error("Failed to remove File Archive schedule.", e);
		}
	}
	
	/**
	 * Deletes only the makeup job and its trigger, and leaves the advanced schedule in place.
	 */
	@Override
	protected void removeMakeupJobSchedule(RPSServiceParameter param){
		try {
			scheduler.deleteJob(new JobKey(getName(FILEARCHIVE_JOB_NAME_PREFIX,param,"_makeup"), FILEARCHIVE_MAKEUP_JOB_GROUP));//delete makeup job
			logger.info("The File Archive makeup schedule has been removed.");
		} catch (SchedulerException e) {
			logger.error("Failed to remove File Archive makeup schedule.", e);
		}
	}
	/**
	 * The parameter is not used. The policy is read from the file-archive section of the
	 * configured retry policy file.
	 */
	@Override
	protected RetryPolicy getRetryPolicy(RPSServiceParameter param){
		return RetryPolicyParser.getRetryPolicy(RetryPolicyParser.RETRY_FILEARCHIVE, RPSConfiguration.getRetryPolicyPath());
	}

	@Override
	public boolean needRun(JobDependencySource source) {
		return false;		
	}

	/**
	 * Each enabled period schedule adds its own cron trigger to the same job. The suffixes
	 * "_daily", "_weekly" and "_monthly" keep the trigger names distinct. Disabled or null parts
	 * add nothing.
	 */
	public void processPeriodSchedule(JobDetailImpl archiveJobDetail,PeriodSchedule periodSchedule,String triggerName)
			throws SchedulerException, ParseException{
		//three triggers for day schedule, week schedule and month schedule
		EveryDaySchedule daySchedule = periodSchedule.getDaySchedule();
		if(daySchedule!=null && daySchedule.isEnabled()){
			processDaySchedule(archiveJobDetail, triggerName + "_daily", 
					FILEARCHIVE_TRIGGER_GROUP, daySchedule);
		}
		
		EveryWeekSchedule weekSchedule = periodSchedule.getWeekSchedule();
		if(weekSchedule!=null&& weekSchedule.isEnabled()){
			processWeekSchedule(archiveJobDetail, triggerName + "_weekly",FILEARCHIVE_TRIGGER_GROUP, weekSchedule);
		}
		
		EveryMonthSchedule monthSchedule = periodSchedule.getMonthSchedule();
		if(monthSchedule!=null&& monthSchedule.isEnabled()){
			processMonthSchedule(archiveJobDetail, triggerName + "_monthly",FILEARCHIVE_TRIGGER_GROUP, monthSchedule);
		}
	}
	
	/**
	 * Schedules the daily cron trigger of the file archive job
	 * @param archiveJobDetail
	 * @param triggerName
	 * @param triggerGroup
	 * @param daySchedule
	 * @throws SchedulerException 
	 * @throws ParseException 
	 */
	private void processDaySchedule(JobDetailImpl archiveJobDetail, String triggerName, String triggerGroup, 
			EveryDaySchedule daySchedule) throws SchedulerException, ParseException{
		CronTriggerImpl dailyTrigger = null;
		String cronExpFormat = "";
		// daySchedule.getDayEnabled() returns a Boolean array of 7 elements (Sunday first) describing which days are selected
		Boolean[] dayenabled = daySchedule.getDayEnabled();
		// Without an array of exactly seven flags, the trigger fires every day at the given time.
		if(dayenabled!= null && dayenabled.length==7){
			String whichDays = "";
			for(int i =0; i<dayenabled.length; i++){
				if(dayenabled[i]){
					whichDays = whichDays.concat(","+DAILY_SCHEDULE[i]);
				}
			}
			// substring(1) drops the leading comma. For example, Monday and Wednesday enabled at
			// 08:30 give ",MON,WED", then "0 30 8 ? * MON,WED". Quartz needs '?' in the
			// day-of-month field when days of the week are named.
			if(whichDays.length() > 0){
				cronExpFormat = "0 %d %d ? * "+ whichDays.substring(1);
			} else{
				// An array with no day selected is treated like a missing one: fire every day.
				cronExpFormat = "0 %d %d * * ?";
			}
		}else{
			cronExpFormat = "0 %d %d * * ?";
		}
		
		// Quartz field order is seconds, minutes, hours, so the minute goes before the hour. For
		// example, 23:05 daily gives "0 5 23 * * ?".
		String cronExp = String.format(cronExpFormat, daySchedule.getDayTime().getMinute(),daySchedule.getDayTime().getHour());
		dailyTrigger = new CronTriggerImpl();
        dailyTrigger.setName(triggerName);
        dailyTrigger.setGroup(triggerGroup);
        dailyTrigger.setJobName(archiveJobDetail.getName());
        dailyTrigger.setJobGroup(archiveJobDetail.getGroup());
        dailyTrigger.setCronExpression(cronExp);
        scheduler.scheduleJob(dailyTrigger);
	}
	
	/**
	 * Fires once a week at the set time. Quartz reads the numeric day-of-week with 1 as Sunday, so
	 * getDayOfWeek must follow that numbering. For example, day 6 at 20:00 gives "0 0 20 ? * 6".
	 */
	private void processWeekSchedule(JobDetailImpl archiveJobDetail, String triggerName, String triggerGroup, 
			EveryWeekSchedule weekSchedule) throws SchedulerException, ParseException{

		CronTriggerImpl weeklyTrigger = null;
		String cronExpFormat = "0 %d %d ? * %d";

		String cronExp = String.format(cronExpFormat, weekSchedule.getDayTime().getMinute(),weekSchedule.getDayTime().getHour(), weekSchedule.getDayOfWeek());
		weeklyTrigger = new CronTriggerImpl();
        weeklyTrigger.setName(triggerName);
        weeklyTrigger.setGroup(triggerGroup);
        weeklyTrigger.setJobName(archiveJobDetail.getName());
        weeklyTrigger.setJobGroup(archiveJobDetail.getGroup());
        weeklyTrigger.setCronExpression(cronExp);
        scheduler.scheduleJob(weeklyTrigger);
	}
	
	/**
	 * Builds one of three monthly cron forms: a fixed day of the month, the last day, or a weekday
	 * by its position in the month.
	 */
	private void processMonthSchedule(JobDetailImpl archiveJobDetail, String triggerName, String triggerGroup, 
			EveryMonthSchedule monthSchedule) throws SchedulerException, ParseException{
		CronTriggerImpl monthlyTrigger = null;
		String cronExp ="";
		String cronExpFormat = "";
		if(monthSchedule.isDayOfMonthEnabled()){
			//determine if the last day is selected value==32 representing the last day
			if(monthSchedule.getDayOfMonth() == 32){
				// In Quartz, 'L' in the day-of-month field means the last day of each month,
				// whatever its length.
				cronExpFormat = "0 %d %d L * ?";
				cronExp = String.format(cronExpFormat, monthSchedule.getDayTime().getMinute(),monthSchedule.getDayTime().getHour());
			}else{
				cronExpFormat = "0 %d %d %d * ?";
				cronExp = String.format(cronExpFormat, monthSchedule.getDayTime().getMinute(),monthSchedule.getDayTime().getHour(), monthSchedule.getDayOfMonth());
			}
		}else{
			// week number 0 means the last week of the month
			if(monthSchedule.getWeekNumOfMonth()==0){
				// In Quartz, "nL" in the day-of-week field means the last weekday n of the month.
				// For example, weekday 6 at 21:00 gives "0 0 21 ? * 6L".
				cronExpFormat = "0 %d %d ? * %dL";
				cronExp = String.format(cronExpFormat, monthSchedule.getDayTime().getMinute(),monthSchedule.getDayTime().getHour(), monthSchedule.getWeekDayOfMonth());
			}else{
				// In Quartz, "n#k" means the k-th weekday n of the month. For example, weekday 2,
				// week 3 at 09:00 gives "0 0 9 ? * 2#3", the third Monday in Quartz numbering.
				cronExpFormat = "0 %d %d ? * %d#%d";
				cronExp = String.format(cronExpFormat, monthSchedule.getDayTime().getMinute(),monthSchedule.getDayTime().getHour(), monthSchedule.getWeekDayOfMonth(), monthSchedule.getWeekNumOfMonth());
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
	 * Whether global configurations allow the FileArchiveJob running at the given time
	 * @param policy RPSPolicy
	 * @return True or False
	 */
	@SuppressWarnings("deprecation")
	private boolean isInTimeRange(RPSPolicy policy)
	{
		// A missing policy, archive configuration or advanced schedule all count as outside the
		// range.
		if(policy == null)
		{
			return false;
		}
		ArchiveConfiguration archiveConfig = policy.getFileArchiveConfiguration();
		if (archiveConfig == null)
		{
			return false;
		}
		
		AdvanceSchedule advanceSchedule = archiveConfig.getAdvanceSchedule();
	    if(advanceSchedule == null){
			return false;
		}
	    
	    //daily schedule items for the job
	    List<DailyScheduleDetailItem> dailySchedules = advanceSchedule.getDailyScheduleDetailItems();
		// Custom weekly windows are checked first, and any window that contains the current time
		// returns true at once.
		if(dailySchedules!=null && dailySchedules.size()>0){
			for(DailyScheduleDetailItem dailySchedule : dailySchedules)
			{
				ArrayList<ScheduleDetailItem> scheduleDetailItems = dailySchedule.getScheduleDetailItems();
				if(scheduleDetailItems==null || scheduleDetailItems.size()<=0)
				{
					continue;
				}
				// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and getDayofWeek is
				// compared with it directly.
				Calendar now = Calendar.getInstance();
				int day = now.get(Calendar.DAY_OF_WEEK);
				if (day == dailySchedule.getDayofWeek()) 
				{
					for(ScheduleDetailItem scheduleDetailItem : scheduleDetailItems)
					{
						int hour = now.get(Calendar.HOUR_OF_DAY);
						int minute = now.get(Calendar.MINUTE);
						
						DayTime dayTime = new DayTime(hour, minute);
						// The start is inclusive and the end exclusive. With a 10:00 to 12:00
						// window, 10:00 and 11:59 match but 12:00 does not.
						if (dayTime.equals(scheduleDetailItem.getStartTime()) 
							|| (dayTime.after(scheduleDetailItem.getStartTime()) 
								&& dayTime.before(scheduleDetailItem.getEndTime()))) 
						{
							return true;
						}
					}	
				}
			}
		}
		
		// Of the period schedules, only the month schedule is consulted. Enabled day or week
		// period schedules never make this method return true.
		PeriodSchedule periodSchedule = advanceSchedule.getPeriodSchedule();
		if(periodSchedule == null)
		{
			return false;
		}
		EveryMonthSchedule everyMonthSchedule = periodSchedule.getMonthSchedule();
		
		if(everyMonthSchedule == null || !everyMonthSchedule.isEnabled())
		{
			return false;
		}
		Calendar now = Calendar.getInstance();
		//check time range
		DayTime startTime = everyMonthSchedule.getDayTime();
		DayTime endTime = everyMonthSchedule.getEndTime();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		DayTime dayTime = new DayTime(hour, minute);
		// The monthly window runs from getDayTime, inclusive, to getEndTime, exclusive, and is
		// checked before the day conditions.
		if (dayTime.equals(startTime) 
			|| (dayTime.after(startTime) 
				&& dayTime.before(endTime))) 
		{
			 if(everyMonthSchedule.isDayOfMonthEnabled())
			 {
				 // The condition below reads as an exact day match, or today being the last day
				 // with a target of 32, because && binds tighter than ||. For example, on the 28th
				 // of a 28-day February a target of 32 matches.
				 int dayOfMonth = now.get(Calendar.DAY_OF_MONTH);
				 int dayOfMonthTargetValue = everyMonthSchedule.getDayOfMonth();
				 int lastDayOfMonth = now.getActualMaximum(Calendar.DAY_OF_MONTH);
				 // 32 represents the last day of the month
				 if(dayOfMonth == dayOfMonthTargetValue  || 
						 (dayOfMonth == lastDayOfMonth) 
						 && 32 ==  dayOfMonthTargetValue) 
					return true;
			 }
			 else if(everyMonthSchedule.isWeekOfMonthEnabled())
			 {
				 //week number 0 means "last"
				 int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
				 // The first and last weeks are the first and last seven days of the month, so each
				 // holds every weekday exactly once.
				 int dayOfMonth = now.get(Calendar.DAY_OF_MONTH);
				 boolean isFirstWeekOfMonth = dayOfMonth <= 7;
				 // Marks the last seven days. In a 30-day month, day 24 gives 31 > 30, which is
				 // true, while day 23 gives 30 > 30, which is false.
				 boolean isLastWeekOfMonth = dayOfMonth + 7 > now.getActualMaximum(Calendar.DAY_OF_MONTH);
				 // The weekday must also match, in Calendar's numbering where Sunday is 1.
				 if( (LAST_WEEK == everyMonthSchedule.getWeekNumOfMonth() && isLastWeekOfMonth && dayOfWeek == everyMonthSchedule.getWeekDayOfMonth()) 
						 || (FIRST_WEEK == everyMonthSchedule.getWeekNumOfMonth() && isFirstWeekOfMonth && dayOfWeek == everyMonthSchedule.getWeekDayOfMonth()))
					return true;
			 }
		}
		
		return false;
	}
	
	/**
	 * Custom daily detail items are not consulted here, so a policy with only custom windows
	 * counts as having no enabled advanced schedule.
	 */
	public boolean hasEnabledAdvSchedule(AdvanceSchedule advanceSchedule){
		if(advanceSchedule == null){
			return false;
		}
		
		// A missing period, day or month schedule counts as disabled; the week schedule does not
		// count toward "enabled".
		PeriodSchedule period = advanceSchedule.getPeriodSchedule();
		return period != null && ((period.getDaySchedule() != null && period.getDaySchedule().isEnabled())
				|| (period.getMonthSchedule() != null && period.getMonthSchedule().isEnabled()));
	}
	
	/**
	 * Used for immediate runs after a backup. The archive-after-backup flag is required. With no
	 * enabled day or month schedule the run is always allowed; otherwise the current time must
	 * fall inside a window checked by isInTimeRange.
	 */
	private boolean checkSubmitFileArchive(RPSPolicy policy){
		ArchiveConfiguration archiveConfig = policy.getFileArchiveConfiguration();
		if (archiveConfig == null || !archiveConfig.isbArchiveAfterBackup())
		{			
			return false;
		}
		
		if(!hasEnabledAdvSchedule(archiveConfig.getAdvanceSchedule())){
			return true;
		}
		if(isInTimeRange(policy)){
			return true;
		}
		
		return false;
	}
	
	//get session information according to sessionGroup
	public boolean getSessionInfo(JArchiveJob out_archiveJob,RPSSessionGroup sessionGroup){
		if(sessionGroup==null){
			logger.error("Filearchive job can not be submitted because sessionGroup is null");
			return false;
		}
		
		try{
			// Calendar.set keeps the current time of day, and months are zero-based, so the query
			// runs from January 1, 1970 to December 31, 2999, which covers every recovery point.
			Calendar beginDate = Calendar.getInstance();
			beginDate.set(1970, 0, 1);
			Calendar endDate = Calendar.getInstance();
			endDate.set(2999, 11, 31);
			
			// The stored account is split into domain and user name by RPSFileCopyUtil before it
			// is passed to the native restore point query.
			JRestorePoint[] recoverPoints = CommonNativeInstance.getICommonNative().getRestorePoints(sessionGroup.getSessionRootPath(), RPSFileCopyUtil.getDomainName(sessionGroup.getUserName()), RPSFileCopyUtil.getUserName(sessionGroup.getUserName()), sessionGroup.getPassword(), 
					beginDate.getTime(), endDate.getTime(), false).getRecoverypointArray();
			
			if(recoverPoints!=null && recoverPoints.length>0){
				// Takes the first entry in the order the native layer returns them. Any Throwable,
				// native errors included, is logged and the method returns false.
				JRestorePoint recoverPoint = recoverPoints[0];
				out_archiveJob.setBackupSessionGUID(recoverPoint.getSessionGuid());
				out_archiveJob.setbackupSessionId(recoverPoint.getSessionID());
				// The session path joins the root path and the point's relative path with a
				// backslash.
				out_archiveJob.setbackupSessionPath(sessionGroup.getSessionRootPath()+"\\"+recoverPoint.getPath());
				return true;
			}
		}catch(Throwable e){
			logger.error("get recover points error : ", e);
		}
		
		return false;
	}
	
	//checks whether a filearchive source delete job can be submitted for the session group
	public boolean canFileArchiveDeleteJobBeSubmitted(RPSSessionGroup sessionGroup){
		// Builds a request from the session group's destination, split credentials and node host
		// name. The native call below sets the submitArchive flag on the same object.
		JArchiveJob out_archiveJob = new JArchiveJob();
		if(sessionGroup==null){
			logger.error("Filearchive delete job can not be submitted because sessionGroup is null");
			return false;
		}
		
		out_archiveJob.setbackupDestination(sessionGroup.getSessionRootPath());
		out_archiveJob.setbackupDestinationDomain(RPSFileCopyUtil.getDomainName(sessionGroup.getUserName()));
		out_archiveJob.setbackupDestinationUsername(RPSFileCopyUtil.getUserName(sessionGroup.getUserName()));
		out_archiveJob.setbackupDestinationPassword(sessionGroup.getPassword());
		
		out_archiveJob.setScheduleType(10);
		out_archiveJob.setbOnlyOneSession(true);
		out_archiveJob.setD2dHostName(sessionGroup.getD2dServerName());
		out_archiveJob.setJobType(70L);
		try {
			// The answer comes only from issubmitArchive after the call. Any Throwable is logged
			// and treated as "cannot submit".
			CommonNativeInstance.getICommonNative().canArchiveSourceDeleteJobBeSubmitted(out_archiveJob);
			if (!out_archiveJob.issubmitArchive()) {
				return false;
			}
			return true;
		} catch (Throwable e) {
			logger.error(e);
			return false;
		}
	}
	
	/**
	 * Builds the history record with RPSCommonUtil and returns the facade's result unchanged.
	 */
	public long updateJobHistory(long jobId, long jobType, String rpsUUID,
			String d2dUUID,String d2dName, String repSrcUUID, String repDstUUID,
			String sourceDataStoreUUID, long sourceDataStoreVersion,
			String targetDataStoreUUID, long targetDataStoreVersion,
			String planUUID, String targetPlanUUID) {

		JJobHistory jobHistory = RPSCommonUtil.generateJobHistory(jobId,
				jobType, rpsUUID, d2dUUID, d2dName, repSrcUUID, repDstUUID,
				sourceDataStoreUUID, sourceDataStoreVersion,
				targetDataStoreUUID, targetDataStoreVersion, planUUID,
				targetPlanUUID);
		return facade.updateRPSJobHistory(jobHistory);
	}
	
	/**
	 * Returns -1 when the facade call throws. The exception itself is not logged, only a fixed
	 * message.
	 */
	public long submitFileArchiveJob(ArchiveJobScript jobScript){
		long ret = -1;
		try {
			ret =  facade.archive(jobScript);
		} catch (Throwable e) {
			logger.error("submit filearchive job error");
		}
		return ret;
	}
	
	/**
	 * True only for the flag that createMakeupJobSchedule stores on makeup jobs.
	 */
	public boolean isMakeupJob(long jobFlag){
		return jobFlag == RPS_FILEARCHIVE_FLAG_MAKEUP;
	}

	/**
	 * The first fire comes timeToWait minutes from now, repeating maxTimes-1 times at the same
	 * interval. For example, a wait of 5 and a maximum of 3 give fires at +5, +10 and +15 minutes.
	 * The 60000L literal keeps the multiplication in long arithmetic.
	 */
	@Override
	protected SimpleTriggerImpl createMakeupTrigger(String triggerName,
			String triggerGroup, RPSServiceParameter param) {
			RetryPolicy retryPolicy = param.getRetryPolicy();
			SimpleTriggerImpl trigger = new SimpleTriggerImpl();
			trigger.setName(triggerName);
			trigger.setGroup(triggerGroup);
		
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MINUTE, retryPolicy.getTimeToWait()); // Time to wait
			Date startDate = cal.getTime();
			trigger.setStartTime(startDate);
	        trigger.setRepeatCount(retryPolicy.getMaxTimes()-1); //repeat count equals Max times minus 1
	        trigger.setRepeatInterval(retryPolicy.getTimeToWait()*60000L);
	        return trigger;
	}

	/**
	 * Asks the facade for the file copy catalog path of the local machine.
	 */
	private String getCatalogPath()
	{
		return (this.facade.getFileCopyCatalogPath(ServiceContext.getInstance().getLocalMachineName(),2L));
	}

	/**
	 * Changes newPolicy in place. It fills the archive catalog path and credentials from the
	 * plan's data store settings. Without a file archive configuration nothing changes.
	 */
	public void checkCatalogPath(RPSPolicy oldPolicy, RPSPolicy newPolicy)
	{
		if(newPolicy.getFileArchiveConfiguration() == null)
		{
			return;
		}
		
		DataStoreSettingInfo info = null;
		try {
			// Any exception in the lookup leaves info null, which leads to the default catalog
			// path branch below.
			info = RPSPolicyManager.getDataStoreSettingInfo((newPolicy.getRpsSettings().getRpsDataStoreSettings()).getDataStoreName());
		} catch(Exception e) {
			logger.info("Exception occured: " + e);
		}

		String fileStorePath;
		String fileStoreUserName;
		String fileStorePassword;
		if (info != null)
		{
			fileStorePath = info.getDSCommSetting().getStoreSharedName();
			fileStoreUserName = info.getDSCommSetting().getUser();
			fileStorePassword = info.getDSCommSetting().getPassword();
			// Falls back in order: the data store user, then the configured admin user. For the
			// password: the data store password, then the configured admin password, then the
			// account read through the native admin account call.
			if (StringUtil.isEmptyOrNull(fileStoreUserName)) {
				fileStoreUserName = RPSConfiguration.getAdminUser();
			}
			if (StringUtil.isEmptyOrNull(fileStorePassword)) {
				fileStorePassword = RPSConfiguration.getAdminPassword();
				if (StringUtil.isEmptyOrNull(fileStorePassword)) {
					Account account = new Account();
					RPSWSJNI.AFReadAdminAccount(account);
					fileStorePassword = account.getPassword();
				}
			}
			newPolicy.getFileArchiveConfiguration().setStrCatalogPath(fileStorePath);
			newPolicy.getFileArchiveConfiguration().setStrCatalogDirUserName(fileStoreUserName);
			newPolicy.getFileArchiveConfiguration().setStrCatalogDirPassword(fileStorePassword);
		}
		else
		{
			//no data store settings found, fall back to the default catalog path
			newPolicy.getFileArchiveConfiguration().setStrCatalogPath(getCatalogPath());
		}
	}

	/**
	 * True when any of the three related archive jobs (restore, catalog sync or purge) is running
	 * for this node and data store. All three facade queries run every time.
	 */
	public boolean isAnotherJobRunning(String d2dUUID, String dsUUID){
		logger.debug("check if there is another job running for " + d2dUUID + "@" + dsUUID);
		boolean bArchiveRestoreJobRun = this.facade.IsArchiveRestoreJobRunning(d2dUUID, dsUUID);
		boolean bArchiveCatalogSyncJobRun = this.facade.IsArchiveCatalogSyncJobRunning(d2dUUID, dsUUID);
		boolean bFileCopyPurgeJobRun = this.facade.IsArchivePurgeJobRunning(d2dUUID, dsUUID);
		return bArchiveRestoreJobRun || bArchiveCatalogSyncJobRun || bFileCopyPurgeJobRun;
	}

	/**
	 * Looks up the data store's path, credentials and encryption password and asks the facade for
	 * its hash key. A ServiceException is logged and an empty string is returned; other exceptions
	 * go to the caller.
	 */
	public String getRPSDataStoreHashKey(String dataStoreName){
		try {
			DataStoreSettingInfo dsInfo = RPSPolicyManager.getDataStoreSettingInfo(dataStoreName);
			return facade.GetRPSDatastoreHashKey(dsInfo.getDSCommSetting().getStorePath(), 
					dsInfo.getDSCommSetting().getUser(), 
					dsInfo.getDSCommSetting().getPassword(), 
					dsInfo.getEncryptionPwd());
		} catch (ServiceException e) {
			logger.error("get data store hash key error",e);
			return "";
		}
	}
	
	/**
	 * Searches every data store's node list for the node that matches both the plan and node
	 * identifiers in item. Only the first match is handled, and both loops stop there.
	 */
	public void scheduleManualJob(ManualFilecopyItem item) throws ServiceException{
		logger.info("Schedule File Archive manual job start.");
		boolean ismatched = false;
		RPSD2DServerInfo server = RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo();
		List<RPSDataStoreInfo> dsList = RPSCommonFunction.getInstance().GetRPSRole().getDataStoreInfoList();
		if(dsList != null){
			for(RPSDataStoreInfo ds : dsList){
				List<RPSD2DServerInfo> clientList = RPSCommonFunction.getInstance().GetRPSRole().getD2DList(ds.getDataStoreUUID());
				if(clientList != null){
					for(RPSD2DServerInfo client : clientList){
						// Both identifiers are compared without regard to case.
						if(client.GetPolicyUUID().equalsIgnoreCase(item.getPolicyUUID()) 
								&& client.getClientUUID().equalsIgnoreCase(item.getNodeUUID())){
							ismatched = true;
							// A file archive job already running for the node only writes a
							// warning to the activity log. The match still counts, so the "cannot
							// find" warning is not written.
							if(RPSJobQueue.isJobRunning(client.getClientUUID(), 70L, ds.getDataStoreUUID())){
								String msg = WebServiceMessages.getResource("jobAlreadyRunning", RPSCommonUtil.jobType2String(70L), client.getClientName());
								RPSActivityLogUtil.writeWarnALog(msg, MessageIDEnum.MsgID_jobalreadyrunning, client.getClientUUID(), 70L);
								logger.warn("There is already a File Archive job running for " + client.getClientName());
								break;
							}
							
							// canSourceDataStoreRunFAJob throws when the data store cannot run the
							// job, so that ServiceException leaves this method and the
							// end-of-schedule log line is skipped.
							if(canSourceDataStoreRunFAJob(client)){
								scheduleManualJob( server,  ds,  client, null);	
							}
							
							break;
						}
					}
				}
				
				if(ismatched){
					break;
				}
			}
		}
		if(!ismatched){
			logger.warn("Cannot find policy [" + item.getPolicyUUID() + "] for node [" + item.getNodeUUID() + "].");
		}
		logger.info("Schedule File Archive manual job end.");
	}
	
	/**
	 * Returns true or throws, never false. It throws when the data store has no status, or when
	 * its overall status does not allow this job type; in that case an activity-log warning is
	 * written first.
	 */
	public boolean canSourceDataStoreRunFAJob(RPSD2DServerInfo clientinfo) throws ServiceException{
		DataStoreSettingInfo datastore = RPSPolicyManager.getInstance().getDataStore4Policy(clientinfo.GetPolicyUUID());
		DataStoreStatusListElem[] status = RPSDataStoreManager.getInstance()
				.getDataStoreStatus(datastore.getDatastore_name());
		if(status == null || status.length <= 0){
			throw new ServiceException(
					FlashServiceErrorCode.RPS_DATASTORE_INSTANCE_NOT_EXISTS);
			
		}
		// Only the first status entry for the data store name is examined.
		DataStoreStatusListElem s = status[0];
		long overAllStatus = s.getDataStoreStatus().getOverallStatus();
		//check if datastore status is stopped, if stopped, then skip current node
		if(RPSCommonUtil.isJobCanRunByDataStoreStatus(overAllStatus, 70L)) {
			return true;
		}
		String message = WebServiceMessages
				.getResource("jobNotRunStoppedDataStore",
						datastore.getDisplayName(),
						RPSCommonUtil.getLocalServername(), RPSDataStoreUtil
								.convertDataStoreStatus2String(overAllStatus),
								RPSCommonUtil
								.jobType2String(70L),
						
								clientinfo.getClientName());
		RPSActivityLogUtil.writeWarnALog(message,
				MessageIDEnum.MsgID_jobnotrunstoppeddatastore,
				clientinfo.getClientUUID(),
				70L);
		
		// The warning is written only when debug logging is enabled.
		if (logger.isDebugEnabled())
			logger.warn("datastore :"
					+ datastore.getDatastore_name()
					+ "is stopped, skip manually filearchive job for current node :"
					+ clientinfo.getClientName() + "type :"
					+ 70L);	
		throw new ServiceException(
				message,
				FlashServiceErrorCode.RPS_DATASTORE_STOPPED);
	}

	/**
	 * Supplies RPSFileArchiveJob as the Quartz job class for this service.
	 */
	@Override
	protected Class<? extends Job> getJobClass() {
		return RPSFileArchiveJob.class;
	}
}
