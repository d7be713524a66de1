/*
 * Schedules and controls merge jobs for backup clients on a recovery point server, using its own
 * in-memory Quartz scheduler to fire RPSMergeJob and a native facade to start, stop and check
 * merges. Two maps hold state per client and data store, both keyed by the client UUID
 * concatenated with the data store UUID: one holds MergeStatus objects, the other counts pause
 * requests from other jobs with the time of the latest one. Pause calls from other jobs raise that
 * count and stop the running merge, and matching resume calls lower it. resumeMerge then builds an
 * RPSServiceParameter for the inherited scheduleJobByParameter. The overridden hooks build either
 * an immediate trigger or one weekly trigger per merge time window. Manual merges go through
 * scheduleManualJob with an immediate trigger and carry a ManualMergeItem in the job data.
 */
package com.ca.arcflash.rps.webservice.service;

import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.common.RPSDataStoreInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.policy.RPSBasicSettings;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.data.policy.RpsRetentionSetting;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreUtil;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.replication.ManualMergeItem;
import com.ca.arcflash.rps.webservice.scheduler.RPSJobContext;
import com.ca.arcflash.rps.webservice.scheduler.RPSJobQueue;
import com.ca.arcflash.rps.webservice.scheduler.RPSMergeJob;
import com.ca.arcflash.rps.webservice.scheduler.ScheduleUtils;
import com.ca.arcflash.rps.webservice.util.RPSActivityLogUtil;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;
import com.ca.arcflash.service.common.FlashSwitch;
import com.ca.arcflash.service.common.FlashSwitchDefine;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.jni.model.JMergeData;
import com.ca.arcflash.service.jni.model.MergeJobScript;
import com.ca.arcflash.service.schedule.trigger.DSTWeeklyTrigger;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.ConnectionInfo;
import com.ca.arcflash.webservice.data.DailyScheduleDetailItem;
import com.ca.arcflash.webservice.data.DayTime;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.MergeDetailItem;
import com.ca.arcflash.webservice.data.archive2tape.ArchiveConfig;
import com.ca.arcflash.webservice.data.archive2tape.ArchiveSourceItem;
import com.ca.arcflash.webservice.data.backup.RetryPolicy;
import com.ca.arcflash.webservice.data.merge.MergeAPISource;
import com.ca.arcflash.webservice.data.merge.MergeMethod;
import com.ca.arcflash.webservice.data.merge.MergeOption;
import com.ca.arcflash.webservice.data.merge.MergeStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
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
 * Eager singleton obtained through getInstance; the base class supplies scheduleJobByParameter,
 * getName, createJobDetail, createImmediateTrigger and schedulerList used below.
 */
public class RPSMergeService extends RPSBaseJobService
{
    private static final Logger logger = Logger.getLogger(RPSMergeService.class);

    /**
     * Created when the class loads, so the Quartz scheduler is built and started before the first
     * getInstance call returns.
     */
    private static final RPSMergeService instance = new RPSMergeService();

    /**
     * Stays null when the factory throws, because the constructor only logs a scheduler failure.
     */
    private Scheduler scheduler;

    public static final long RPS_Merge_FLAG_MAKEUP = 1;

    /**
     * Bit flags for archive source selection, combined with |= in isMergeJobAvaiable; daily plus
     * monthly gives 1 | 4 = 5.
     */
    public static final long SESSION_RETENTION_DAILY = 1;

    public static final long SESSION_RETENTION_WEEKLY = 2;

    public static final long SESSION_RETENTION_MONTHLY = 4;

    /**
     * Group used for every merge job and trigger, so job keys built for removal must use it too.
     */
    public static final String MERGE_JOB_GROUP = "MergeJobGroup";

    /**
     * Pattern with six string slots handed to getName together with a suffix ("_immediate" or
     * empty); a job can only be deleted by rebuilding its name from the same pattern and suffix.
     */
    public static final String MERGE_JOB_NAME_PREFIX = "MergeJob_%s_%s@%s_%s@%s_%s";

    public static final String MERGE_JOB_NAME_SUFFIX_ONCE = "_Once";

    /**
     * Keyed by getStatusKey; getMergeStatus adds entries lazily, and removeMergeStatus deletes
     * them when a schedule is removed for good.
     */
    private Map<String, MergeStatus> mergeStatus = new Hashtable<String, MergeStatus>();

    /**
     * One entry per client and data store: how many other-job pause requests are still
     * outstanding, and when the latest one arrived, which is what the lock timeout in
     * isOtherJobsRunning measures from.
     */
    private class MergePauseItem
    {
        private Long count;

        private Long timeInMillis;

        public Long getCount()
        {
            return count;
        }

        public void setCount(Long count)
        {
            this.count = count;
        }

        public Long getTimeInMillis()
        {
            return timeInMillis;
        }

        public void setTimeInMillis(Long timeInMillis)
        {
            this.timeInMillis = timeInMillis;
        }
    }

    /**
     * An entry leaves this map when its count drops from 1 on a resume, or when its timeout has
     * passed and no ASBU lock is found.
     */
    private Map<String, MergePauseItem> otherJobs = new Hashtable<String, MergePauseItem>();

    /**
     * Builds the scheduler from getProperties, starts it and registers it in the inherited
     * schedulerList; a SchedulerException is only logged, so the singleton still exists.
     */
    private RPSMergeService()
    {
        try
        {
            scheduler = new StdSchedulerFactory(getProperties()).getScheduler();
            scheduler.start();
            schedulerList.add(scheduler);
        }
        catch (SchedulerException e)
        {
            logger.error("Failed to start quartz scheduler");
        }
    }

    /**
     * Settings for a separate, named in-memory scheduler with ten worker threads.
     */
    private Properties getProperties()
    {
        Properties properties = new Properties();
        properties.setProperty("org.quartz.scheduler.instanceName",
                "QuartzScheduler-RPSMerge");
        properties.setProperty("org.quartz.scheduler.rmi.export", "false");
        properties.setProperty("org.quartz.scheduler.rmi.proxy", "false");
        properties.setProperty("org.quartz.scheduler.wrapJobExecutionInUserTransaction",
                "false");

        properties.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        properties.setProperty("org.quartz.threadPool.threadCount", "10");
        properties.setProperty("org.quartz.threadPool.threadPriority", "5");
        // A trigger that fires more than 60000 ms (one minute) late counts as misfired.
        properties.setProperty("org.quartz.jobStore.misfireThreshold", "60000");
        properties.setProperty("org.quartz.threadPool.threadsInheritContextClassLoaderOfInitializingThread", "true");
        // RAMJobStore keeps jobs and triggers in memory only, so merge schedules have to be
        // rebuilt after a restart.
        properties.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");

        return properties;
    }

    public static RPSMergeService getInstance()
    {
        return instance;
    }

	/**
	 * Builds a merge job detail that has not run yet; serverInfo and clientInfo are not read, and
	 * the method and option keys are the same spelled keys that createSchedule writes.
	 */
	protected JobDetailImpl createManuallyJobDetail(String jobName, final String jobGroup, RPSD2DServerInfo serverInfo, RPSD2DServerInfo clientInfo)
    {
		JobDetailImpl jobDetail = new JobDetailImpl(jobName, jobGroup, RPSMergeJob.class);
    	
    	JobDataMap dataMap = jobDetail.getJobDataMap();
		// A job id of -1 is the value that pauseMerge treats as not launched, since it skips any
		// negative id.
		long jobId = -1;
		jobDetail.getJobDataMap().put(JOB_ID, jobId);
		// By default we use incremental-to-full merge with start option
		MergeMethod method = MergeMethod.EMM_INC_2_FUL;
		MergeOption option = MergeOption.EMO_START;
		dataMap.put("mergetMethod", method);
		dataMap.put("mergetOption", option);
		
        return jobDetail;
    }

    /**
     * Legacy form with no data store: the empty string makes the key just the client UUID. Only
     * D2D_JOBS and ASBU_BACKUP requests add to the other-job count; every source then goes on to
     * stop the merge.
     */
    @Deprecated
    public synchronized int pauseMerge(MergeAPISource source, String uuid) throws ServiceException
    {
        if (source == MergeAPISource.D2D_JOBS || source == MergeAPISource.ASBU_BACKUP)
        {
            String key = getStatusKey(uuid, "");
            increaseJobCount(key);
        }
        return pauseMerge(source, uuid, null, "");
    }


    /**
     * Other-job sources are counted before the pause is tried, so the count grows even when no
     * merge is running, and a matching resume is needed to bring it back down.
     */
    public synchronized int pauseMerge(MergeAPISource source, String uuid, String dataStoreUUID) throws ServiceException
    {
        if (source == MergeAPISource.D2D_JOBS || source == MergeAPISource.ASBU_BACKUP)
        {
            String key = getStatusKey(uuid, dataStoreUUID);
            increaseJobCount(key);
        }
        return pauseMerge(source, uuid, null, dataStoreUUID);
    }

    /**
     * Pause current merge job
     * 
     * @param source
     *        source of the pause request
     * @param d2duuid
     *        uuid of the client
     * @param reason
     *        reason of the pause, mainly for merge pause is caused by other
     *        job
     * @throws ServiceException
     *         when fail to pause merge
     */
    public int pauseMerge(MergeAPISource source, String d2duuid, String reason, String dataStoreUUID) throws ServiceException
    {
        // Not synchronized itself; the two overloads above call it while holding the service lock.
        logger.info("PauseMerge, source is " + source);
        // An empty client UUID is treated as nothing to pause and returns 0, the same code as a
        // successful stop.
        if (StringUtil.isEmptyOrNull(d2duuid))
        {
            logger.error("Invalid d2d uuid, return");
            return 0;
        }

        RPSMergeJob job = RPSJobQueue.getRunningMergeJob(d2duuid, dataStoreUUID);
        if (job == null)
        {
            logger.info("No merge job running, no need to stop");
            return 0;
        }

        // The key contains a non-empty client UUID, so getMergeStatus creates the entry if it is
        // missing, and status is not null from here on.
        MergeStatus status = getMergeStatus(d2duuid, dataStoreUUID);
        long jobId = job.getJobID();

        // No merge job launched, there is no need to pause
        if (jobId < 0)
        {
            logger.info("Merge job has not been launched, no need to pause");
            return 0;
        }

        // Merge job is being paused, no need to run
        if (status != null && status.getStatus() == MergeStatus.Status.PAUSING)
        {
            logger.info("Merge job is being paused, no need to pause again");
            return 0;
        }

        // Mark merge job paused, if job is started before pause, below relative
        // operations cannot be block merge job execution
        job.pauseMergeJob(source);

        // The status becomes PAUSING only when the native stop returns 0. Because of that, a
        // second pause that arrives while this one is still in progress returns early at the
        // PAUSING check instead of stopping the job again.
        int ret = stopMerge(jobId);
        if (ret == 0)
        {
            logPauseActivity(jobId, source, d2duuid, reason);
            // manualPause records whether a person paused the merge or another job did, since both
            // cases share the PAUSING state.
            status.setStatus(MergeStatus.Status.PAUSING);
            if (source == MergeAPISource.MANUALLY)
            {
                status.setManualPause(true);
            }
            else
            {
                status.setManualPause(false);
            }
        }

        return ret;
    }

    /**
     * Chooses the activity-log text and message id from the source. DATA_STORE requests are split
     * by minor difference 3, 2 and 1, with a generic text for any other value. Other-job sources
     * put reason into the text, and the overloads above pass null for it. Any other source keeps
     * the web-call text with an uninitialised message id.
     */
    private void logPauseActivity(long jobId, MergeAPISource source, String uuid, String reason)
    {
        String message = WebServiceMessages.getResource("pauseMergeWSCall");
        MessageIDEnum msgIDEnum = MessageIDEnum.MsgID_UninitResKey;
        switch (source)
        {
            case MANUALLY:
                message = WebServiceMessages.getResource("pauseMergeManually");
                msgIDEnum = MessageIDEnum.MsgID_pausemergemanually;
                break;
            case DATA_STORE:
                switch (source.getMinorDiff())
                {
                    case 3:
                        message = WebServiceMessages.getResource("pauseMergeDataStoreStop");
                        msgIDEnum = MessageIDEnum.MsgID_pausemergedatastorestop;
                        break;
                    case 2:
                        message = WebServiceMessages.getResource("pauseMergeDataStoreModify");
                        msgIDEnum = MessageIDEnum.MsgID_pausemergedatastoremodify;
                        break;
                    case 1:
                        message = WebServiceMessages.getResource("pauseMergeDataStoreRemove");
                        msgIDEnum = MessageIDEnum.MsgID_pausemergedatastoreremove;
                        break;
                    default:
                        message = WebServiceMessages.getResource("pauseMergeDataStore");
                        msgIDEnum = MessageIDEnum.MsgID_pausemergedatastore;
                        break;
                }
                break;
            case ASBU_BACKUP:
            case D2D_JOBS:
                message = WebServiceMessages.getResource("pauseMergeOtherJobRun", reason);
                msgIDEnum = MessageIDEnum.MsgID_pausemergeotherjobrun;
                break;
            default:
                break;
        }
        RPSActivityLogUtil.writeWarnALog(jobId, msgIDEnum, message);
    }

    /**
     * Starts from the plain start-merge text and replaces it only for manual and other-job
     * sources; a null source keeps the default.
     */
    private void logResumeActivity(MergeAPISource source, String uuid)
    {
        String msg = WebServiceMessages.getResource("startMergeJob");
        if (source != null)
        {
            switch (source)
            {
                case MANUALLY:
                    msg = WebServiceMessages.getResource("resumeMergeManully");
                    break;
                case ASBU_BACKUP:
                case D2D_JOBS:
                    msg = WebServiceMessages.getResource("resumeMergeOtherJob");
                    break;
                default:
                    break;
            }
        }
        // Job type code 32L is the same code this class passes for merge in every activity-log
        // call.
        RPSActivityLogUtil.writeWarnALog(msg, MessageIDEnum.MsgID_startmergejob,
                uuid, 32L);

    }

    /**
     * Legacy form with no data store: it lowers the other-job count under the bare client UUID
     * key, matching the deprecated pauseMerge.
     */
    @Deprecated
    public synchronized int resumeMerge(MergeAPISource source,
            String uuid,
            String serveruuid,
            boolean triggerByJob)
            throws ServiceException
    {
        if (source == MergeAPISource.D2D_JOBS || source == MergeAPISource.ASBU_BACKUP)
        {
            String key = getStatusKey(uuid, "");
            decreaseJobCount(key);
        }
        return resumeMerge(source, uuid, serveruuid, null, triggerByJob, "");
    }

    /**
     * Each other-job pause must be matched by one of these calls before isOtherJobsRunning stops
     * reporting that client as busy, unless the lock timeout runs out first.
     */
    public synchronized int resumeMerge(MergeAPISource source,
            String uuid,
            String serveruuid,
            boolean triggerByJob,
            String dataStoreUUID)
            throws ServiceException
    {
        if (source == MergeAPISource.D2D_JOBS || source == MergeAPISource.ASBU_BACKUP)
        {
            String key = getStatusKey(uuid, dataStoreUUID);
            decreaseJobCount(key);
        }
        return resumeMerge(source, uuid, serveruuid, null, triggerByJob, dataStoreUUID);
    }

    /**
     * Runs a merge that a user asked for. It checks that the data store can run the job and that
     * no other job blocks the client. Next it deletes any saved manual pause record, flags the
     * item for resume if a merge is already paused, and schedules an immediate job through
     * scheduleManualJob. Failures in the checks throw; scheduling errors are only logged, and 0 is
     * returned either way.
     */
    public synchronized int resumeManuallyMerge(ManualMergeItem item) throws ServiceException
    {
    	if (StringUtil.isEmptyOrNull(item.getD2duuid()))
    	{
    		logger.info("client uuid is null or empty,will generate a temporary UUID for this manually merge job");
    		// Derives a client UUID from the destination path, so the status key and the on-disk
    		// record key have a non-empty client part.
    		item.setD2duuid(RPSCommonUtil.getUUIDfromString(item.getDestinationFullPath()));
    	}
    	DataStoreStatusListElem[] status = RPSDataStoreManager.getInstance().getDataStoreStatus(item.getDatastoreuuid());
    	if(status != null && status.length > 0)
    	{
    		DataStoreStatusListElem s = status[0];
    		long overAllStatus = s.getDataStoreStatus().getOverallStatus();
    		// The first status element is the only one checked; when its overall status does not
    		// allow this job type, the attempt is logged to the activity log and refused.
    		if(!RPSCommonUtil.isJobCanRunByDataStoreStatus(overAllStatus, 32L))
    		{
    			String message = WebServiceMessages.getResource("jobNotRunStoppedDataStore",
						item.getDatastorename(), RPSCommonUtil.getLocalServername(), 
						RPSDataStoreUtil.convertDataStoreStatus2String(overAllStatus), 
						RPSCommonUtil.jobType2String(32L), item.getD2dname());
			    RPSActivityLogUtil.writeWarnALog(message, MessageIDEnum.MsgID_jobnotrunstoppeddatastore, item.getD2duuid(),
					    32L);
    			// This warning is written only when debug logging is on.
    			if (logger.isDebugEnabled())
    			{
    				logger.warn("datastore :" + item.getDatastoreuuid() + "is stopped, skip manually merge job for current node :" + item.getD2duuid()
    								+ "type :" + 32L);
    			}
    			throw new ServiceException(message, FlashServiceErrorCode.RPS_DATASTORE_STOPPED);
    		}
    	}
    	else
    	{
	    	// No status at all means the data store instance is treated as missing and the request
	    	// fails.
	    	logger.info("Can not get Datastore [" + item.getDatastoreuuid() + "] status");
	    	throw new ServiceException(FlashServiceErrorCode.RPS_DATASTORE_INSTANCE_NOT_EXISTS);
    	}
    	
        // There is other job for this node, merge job should not run, so we
        // fail here
        if (isOtherJobsRunning(item.getD2duuid(), false, item.getDatastoreuuid()))
        {
            // This check passes includeMerge as false, while resumeMerge passes true.
            logger.error("There is other job running, merge job cannot run");

            String msg = WebServiceMessages.getResource("actMergeJobOtherJobRunning", item.getD2dname());
            RPSActivityLogUtil.writeWarnALog(msg, MessageIDEnum.MsgID_actmergejobotherjobrunning,
            		item.getD2duuid(), 32L);
            throw new ServiceException(msg,
                    FlashServiceErrorCode.Common_OtherJobIsRunning);
        }
        
        String clientuuid = item.getD2duuid();
        
        // The same key as getStatusKey, so the record deleted on disk is the one kept for this
        // client and data store.
        String key = getStatusKey(clientuuid, item.getDatastoreuuid());
        RPSMergeJob.deleteManualPausedJobOnDisk(key);

        RPSD2DServerInfo serverInfo = RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo();
        RPSDataStoreInfo datastoreInfo = new RPSDataStoreInfo();
        datastoreInfo.setDataStoreName(item.getDatastorename());
        datastoreInfo.setDataStoreUUID(item.getDatastoreuuid());
        
        RPSD2DServerInfo clientInfo = new RPSD2DServerInfo();
        clientInfo.setClientUUID(clientuuid);
        clientInfo.setClientName(item.getD2dname());

        JobDataMap jobData = new JobDataMap();
		// RPS_MERGE_CUSTOMIZE is the same key createSchedule uses to rebuild job data from a saved
		// manual context.
		jobData.put(RPS_MERGE_CUSTOMIZE, item);
		
		MergeStatus mergestatus = getMergeStatus(clientInfo.getClientUUID(), datastoreInfo.getDataStoreUUID());

		// When a merge for this client is already paused, the new item is marked as a resume, so
		// the earlier merge runs first and the new request has to be sent again later.
		if (mergestatus != null
				&& (mergestatus.getStatus() == MergeStatus.Status.PAUSED_MANUALLY
				|| mergestatus.getStatus() == MergeStatus.Status.PAUSED)) {
			item.setResumeJob(true);
			logger.info("There is a paused merge job for node " + item.getD2dname()
						+ ". The previous job will be resumed"
						+ " preferentially. Please submit the"
						+ " manually merge job again after the previous"
						+ " job finishing.");
		}

        // Any exception from scheduling is logged and swallowed, so callers see 0 even when
        // nothing was scheduled.
        try
        {
            logger.info("Begin to schedule manual job. Server = " + serverInfo.GetD2DName()
                    + ", DataStore = " + datastoreInfo.getDataStoreName()
                    + ", Client = " + clientInfo.getClientName()
                    + ", Job : " + this.getClass().getCanonicalName());

            // Use common method to schedule job
            scheduleManualJob(serverInfo, datastoreInfo, clientInfo, jobData);
            
        }
        catch (Exception ex)
        {
            logger.error(ex);
        }

        return 0;
    }

    /**
     * An unknown key is ignored. A count of 1 removes the entry instead of leaving 0; otherwise it
     * goes down by one. Example: two pauses then two resumes go 2, 1, then removed. The timestamp
     * is not changed here.
     */
    private void decreaseJobCount(String key)
    {
        logger.info("decrease job count : " + key);
        synchronized (otherJobs)
        {
            MergePauseItem item = otherJobs.get(key);
            if (item == null)
            {
                return;
            }

            Long jobCount = item.getCount();
            if (jobCount == 1)
            {
                otherJobs.remove(key);
            }
            else
            {
                item.setCount(--jobCount);
                otherJobs.put(key, item);
            }
        }
        return;
    }

    /**
     * Each pause sets the timestamp to now, so the timeout in isOtherJobsRunning counts from the
     * latest pause, not the first.
     */
    private void increaseJobCount(String key)
    {
        logger.info("increase job count : " + key);
        synchronized (otherJobs)
        {
            MergePauseItem item = otherJobs.get(key);
            if (item == null)
            {
                item = new MergePauseItem();
                item.setCount(1L);
                item.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
            }
            else
            {
                item.setCount(item.getCount() + 1);
                item.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
            }
            otherJobs.put(key, item);
        }
    }

    /**
     * Resolves the node under the data store, builds its full backup destination and asks the
     * native facade whether an ASBU job holds that destination.
     */
    private boolean isASBULockExist(String dataStoreUUID, String uuid)
    {
        RPSD2DServerInfo serverInfo = RPSCommonFunction.getInstance().GetRPSRole().getD2D(dataStoreUUID, uuid);
        ConnectionInfo connectInfo = RPSCommonUtil.getRPSBaseFullDestinationByNode(serverInfo);
        return RPSCommonService.getInstance().getRPSNativeFacade()
                .isASBUJobExisted(connectInfo);
    }

    /**
     * The timeout is read in minutes from a switch, with ASBU_LOCK_TIME_OUT (30) as the default,
     * and turned into milliseconds: 30 * 60 * 1000 = 1,800,000. A pause at 10:00 counts as timed
     * out from 10:30 on.
     */
    private boolean isMergePauseLockTimeout(long timeInMillis)
    {
        int asbuTimeout = FlashSwitch.getSwitchIntFromReg("ASBULockTimeOut",
                ASBU_LOCK_TIME_OUT,
                FlashSwitchDefine.RPSMergeModule.SWT_RPS_MERGE_MODULE);

        if (Calendar.getInstance().getTimeInMillis() - timeInMillis >= asbuTimeout * 60 * 1000)
        {
            return true;
        }
        return false;

    }

    /**
     * Returns true while a counted pause is younger than the lock timeout. After the timeout it
     * returns true only if the native ASBU lock still exists; otherwise it drops the entry and
     * falls through. Last, it asks RPSJobQueue whether another job, or also a merge when
     * includeMerge is true, is running.
     */
    public boolean isOtherJobsRunning(String uuid, boolean includeMerge, String dataStoreUUID)
    {
        boolean ret = false;
        String key = getStatusKey(uuid, dataStoreUUID);
        synchronized (otherJobs)
        {
            MergePauseItem item = otherJobs.get(key);
            if (item == null || item.getCount() <= 0)
            {
                // No other job registered for this node
            }
            else if (!isMergePauseLockTimeout(item.getTimeInMillis()))
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(" ASBU lock for : " + uuid
                            + " still doesn't timeout : " + item.getTimeInMillis());
                }
                return true;
            }
            else if (isASBULockExist(dataStoreUUID, uuid))
            {
                logger.info("ASBU Lock exist : " + uuid);
                return true;
            }
            else
            {
                otherJobs.remove(key);
            }
        }
        if (RPSJobQueue.isJobRunning(uuid, includeMerge, dataStoreUUID))
        {
            ret = true;
            if (logger.isDebugEnabled())
            {
                logger.debug("other job is running for client : " + uuid);
            }
        }
        return ret; 
    }

    /**
     * Empty client or server UUIDs return 0 without scheduling. When triggered by a job, any other
     * running job makes it throw MERGE_SUBMIT_FAIL_OTHER_JOB, which logResumeFailByManual
     * recognises. Otherwise it resolves the local server, data store and client, and passes a
     * parameter to the inherited scheduleJobByParameter.
     */
    public synchronized int resumeMerge(MergeAPISource source,
            String clientuuid,
            String serveruuid,
            String reason,
            boolean triggerByJob,
            String dataStoreUUID)
            throws ServiceException
    {
        if (StringUtil.isEmptyOrNull(clientuuid) || StringUtil.isEmptyOrNull(serveruuid))
        {
            logger.error("Invalid client or server uuid, null");
            return 0;
        }

        // There is other job for this node, merge job should not run, so we
        // fail here
        if (triggerByJob && isOtherJobsRunning(clientuuid, true, dataStoreUUID))
        {
            logger.warn("There is other job running, merge will not run");
            throw new ServiceException(WebServiceMessages.getResource("submitMergeFailOtherJob"),
                    FlashServiceErrorCode.MERGE_SUBMIT_FAIL_OTHER_JOB);
        }

        RPSD2DServerInfo serverInfo = RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo();
        RPSDataStoreInfo datastoreInfo = RPSCommonFunction.getInstance().GetRPSRole().getDataStoreInfoByUUID(dataStoreUUID);
        RPSD2DServerInfo clientInfo = RPSCommonFunction.getInstance().GetRPSRole().getD2D(dataStoreUUID, clientuuid);

        RPSServiceParameter param =  new RPSServiceParameter();
        param.setMergeAPISource(source);
        param.setServerInfo(serverInfo);
        param.setDatastoreInfo(datastoreInfo);
        param.setClientInfo(clientInfo);
        param.setTriggerByJob(triggerByJob);
        
        // Manual only when a person asks and triggerByJob is set; createSchedule reads this flag
        // when it decides whether a manually paused merge may be restarted.
        boolean isManual = (MergeAPISource.MANUALLY == source && triggerByJob);
        
        param.setManual(isManual);

        scheduleJobByParameter(param);

        return 0;
    }

    /**
     * Plain concatenation: client "abc" with data store "ds1" gives "abcds1", and the legacy
     * overloads' empty data store gives "abc". A null part becomes the text "null". createSchedule
     * builds the same key inline, so both must change together.
     */
    private String getStatusKey(String d2duuid, String dataStoreUUID)
    {
        return d2duuid + dataStoreUUID;
    }

    /**
     * The key is empty only when both parts are empty strings. A missing entry is created with
     * just the client UUID set, so callers normally get a live object they can change directly.
     */
    public synchronized MergeStatus getMergeStatus(String d2duuid, String dataStoreUUID)
    {
        String key = getStatusKey(d2duuid, dataStoreUUID);
        if (StringUtil.isEmptyOrNull(key))
        {
            logger.error("Invalid uuid, null");
            return null;
        }

        MergeStatus status = mergeStatus.get(key);
        if (status == null)
        {
            synchronized (mergeStatus)
            {
                if (mergeStatus.get(key) == null)
                {
                    status = new MergeStatus();
                    status.setUUID(d2duuid);
                    mergeStatus.put(key, status);
                }
            }
        }

        return status;
    }

    /**
     * Not synchronized on the service, so the check is repeated under the map lock before
     * removing.
     */
    public void removeMergeStatus(String d2duuid, String dataStoreUUID)
    {
        String key = getStatusKey(d2duuid, dataStoreUUID);
        if (mergeStatus.get(key) != null)
        {
            synchronized (mergeStatus)
            {
                if (mergeStatus.get(key) != null)
                {
                    mergeStatus.remove(key);
                }
            }
        }
    }

    /**
     * Replaces the whole status object for the key, first copying in the data store name when the
     * data store is known.
     */
    public synchronized void updateMergeStatus(String d2duuid,
            MergeStatus status,
            String dataStoreUUID)
    {
        String key = getStatusKey(d2duuid, dataStoreUUID);
        if (StringUtil.isEmptyOrNull(key))
        {
            logger.error("Invalid uuid, null");
            return;
        }
        
        // Set datastore name to MergeStatus
        
        RPSDataStoreInfo dsInfo = RPSCommonFunction.getInstance().GetRPSRole().getDataStoreInfoByUUID(dataStoreUUID);
        if(dsInfo != null)
        {
        	status.setRpsDataStoreName(dsInfo.getDataStoreName());
        }

        synchronized (mergeStatus)
        {
            mergeStatus.put(key, status);
        }
    }

    /**
     * Asks the native layer whether a merge can run for this client. It builds JMergeData from the
     * client's policy: backup destination and credentials, retention counts, archive-to-tape
     * settings, VM id and replication data store. A missing client or policy, or any Throwable
     * along the way, gives false.
     */
    public boolean isMergeJobAvaiable(String dsuuid, String uuid)
    {
        if (StringUtil.isEmptyOrNull(uuid))
        {
            logger.error("Invalid uuid");
            return false;
        }

        RPSD2DServerInfo clientInfo = RPSCommonFunction.getInstance().GetRPSRole().getD2D(dsuuid, uuid);
        if (clientInfo == null)
        {
            logger.error("Failed to get server info, cannot launch merge job");
            return false;
        }

        try
        {
            RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(clientInfo.GetPolicyUUID());
            if (policy == null)
            {
                logger.error("No rps policy for this server, cannot launch merge job");
                return false;
            }

            DataStoreSettingInfo datastore = RPSPolicyManager.getDataStoreSettingInfo(
                    policy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName());
            String destination = clientInfo.getBackupDestination();
            // A missing destination, or a data store with no user, makes the destination be
            // rebuilt from the data store path with the host name appended.
            if (StringUtil.isEmptyOrNull(destination)
                    || StringUtil.isEmptyOrNull(datastore.getDSCommSetting().getUser()))
            {
                destination = RPSCommonUtil.appendHostNameToDestination(
                        datastore.getDSCommSetting().getStorePath(),
                        clientInfo.getBackupDestination());
            }
            // Only virtual machines send their client UUID as the VM id; other clients send null.
            String vmUUID = clientInfo.isVM() ? clientInfo.getClientUUID() : null;
            String dataStoreUUID = null;
            // A replication data store is sent only when replication is enabled; otherwise it
            // stays null.
            if(policy.getRpsSettings().getRpsReplicationSettings() != null
            		&& policy.getRpsSettings().getRpsReplicationSettings().isEnableReplication())
            {
            	dataStoreUUID = datastore.getDatastore_name();
            }

            // retention counts
            RpsRetentionSetting rpsSetting = policy.getRpsSettings().getRpsRetentionSettings();
            int dailyCount = 0;
            int weeklyCount = 0;
            int monthlyCount = 0;
            // Each period count is used only if that schedule exists and is enabled, else 0; for
            // example, daily enabled with 7 and weekly disabled gives 7, 0, 0.
            if (policy.getAdvanceSchedule() != null
                    && policy.getAdvanceSchedule().getPeriodSchedule() != null)
            {
                dailyCount = policy.getAdvanceSchedule().getPeriodSchedule().getDaySchedule() != null
                        ? (policy.getAdvanceSchedule().getPeriodSchedule().getDaySchedule().isEnabled() ? policy.getAdvanceSchedule()
                                .getPeriodSchedule().getDaySchedule().getRetentionCount()
                                : 0)
                        : 0;
                weeklyCount = policy.getAdvanceSchedule().getPeriodSchedule().getWeekSchedule() != null
                        ? (policy.getAdvanceSchedule().getPeriodSchedule().getWeekSchedule().isEnabled() ? policy.getAdvanceSchedule()
                                .getPeriodSchedule().getWeekSchedule().getRetentionCount()
                                : 0)
                        : 0;
                monthlyCount = policy.getAdvanceSchedule().getPeriodSchedule().getMonthSchedule() != null
                        ? (policy.getAdvanceSchedule().getPeriodSchedule().getMonthSchedule().isEnabled() ? policy.getAdvanceSchedule()
                                .getPeriodSchedule().getMonthSchedule().getRetentionCount()
                                : 0)
                        : 0;
            }

            ArchiveConfig config = policy.getArchiveTotape();
            long archiveConfigTime = 0;
            long archiveSourceSelection = 0;
            // Only the first archive source item is read, for both the config time and the
            // selection flags.
            if (config != null && config.getSource() != null
                    && config.getSource().getSourceItems() != null
                    && config.getSource().getSourceItems().size() > 0)
            {
                ArchiveSourceItem item = config.getSource().getSourceItems().get(0);
                archiveConfigTime = item.getConfigTime();
                if (item.getDailyItem() != null && item.getDailyItem().isEnabled())
                {
                    // Flags add up by bit: daily and weekly enabled gives 1 | 2 = 3.
                    archiveSourceSelection |= SESSION_RETENTION_DAILY;
                }
                if (item.getWeeklyItem() != null && item.getWeeklyItem().isEnabled())
                {
                    archiveSourceSelection |= SESSION_RETENTION_WEEKLY;
                }
                if (item.getMonthlyItem() != null && item.getMonthlyItem().isEnabled())
                {
                    archiveSourceSelection |= SESSION_RETENTION_MONTHLY;
                }
            }

            JMergeData mergeInfo = new JMergeData();
            mergeInfo.setArchiveConfigTime(archiveConfigTime);
            mergeInfo.setArchiveSourceSelection(archiveSourceSelection);
            mergeInfo.setBackupDest(destination);
            mergeInfo.setBackupUser(datastore.getDSCommSetting().getUser());
            mergeInfo.setBackupPassword(datastore.getDSCommSetting().getPassword());
            mergeInfo.setCustomRetentionCnt(rpsSetting.getRetentionCount());
            mergeInfo.setDailyCnt(dailyCount);
            mergeInfo.setWeeklyCnt(weeklyCount);
            mergeInfo.setMonthlyCnt(monthlyCount);
            mergeInfo.setVmGUID(vmUUID);
            mergeInfo.setDataStore4Replication(dataStoreUUID);
            return RPSCommonService.getInstance().getRPSNativeFacade()
                    .isMergeJobAvailableEx(mergeInfo);
        }
        catch (Throwable t)
        {
            logger.error("Failed to get datastore information, cannot launch merge job", t);
            return false;
        }
    }

    /**
     * Observer callback left empty; no notifications change merge state.
     */
    @Override
    public void update(Observable o, Object arg)
    {

    }

    /**
     * Writes a resume entry to the activity log when the merge was paused, then starts it
     * natively. The native code is returned as is, with 0 meaning started; a ServiceException
     * leaves -1.
     */
    public synchronized long launchMergeJob(String clientUUID,
            MergeJobScript jobScript,
            MergeAPISource source,
            String dataStoreUUID)
    {
        long ret = -1;
        logger.info("Launch merge job.");

        try
        {
            MergeStatus status = getMergeStatus(clientUUID, dataStoreUUID);
            if (status != null && (status.getStatus() == MergeStatus.Status.PAUSED
                    || status.getStatus() == MergeStatus.Status.PAUSED_MANUALLY))
            {
                logResumeActivity(source, clientUUID);
            }

            ret = RPSCommonService.getInstance().getRPSNativeFacade().startMerge(jobScript);
            if (ret != 0)
            {
                logger.error("Failed to start merge with error code " + ret);
            }
        }
        catch(ServiceException se)
        {
            logger.error("Failed to start merge", se);
        }

        return ret;
    }

    /**
     * Returns the native stop code cast to int, or -1 when the facade throws. pauseMerge only
     * changes status on 0. The closing "canceled" line is logged whatever the result.
     */
    public synchronized int stopMerge(long jobId)
    {
        int ret = -1;
        logger.info("Stop merge job " + jobId);
        try
        {
            ret = (int) RPSCommonService.getInstance().getRPSNativeFacade().stopMerge(jobId);
            if (ret != 0)
            {
                logger.error("Failed to stop merge with error code " + ret);
            }
        }
        catch(ServiceException se)
        {
        	logger.error("Failed to stop merge", se);
        }

        logger.info("Merge job canceled, id: " + jobId);
        return ret;
    }

    /**
     * Null when the policy has no RPS settings.
     */
    private RPSBasicSettings getBasicSettings(RPSPolicy policy)
    {
        if (policy.getRpsSettings() != null)
        {
            return policy.getRpsSettings().getRpsBasicSettings();
        }
        return null;
    }

    /**
     * Copies the merge start type, day of week and start time from the basic settings into the
     * generic schedule setting.
     */
    @Override
    protected RPSJobScheduleSetting createJobScheduleSetting(RPSPolicy policy)
    {
        RPSBasicSettings basicSettings = getBasicSettings(policy);
        RPSJobScheduleSetting scheduleSetting = new RPSJobScheduleSetting();
        scheduleSetting.setScheduleType(basicSettings.getMergeStartType());
        scheduleSetting.setStartDayofWeek(basicSettings.getMergeStartDayOfWeek());
        scheduleSetting.setStartTime(basicSettings.getMergeStartTime());
        return scheduleSetting;
    }

    /**
     * Merge scheduling is never turned off by policy.
     */
    @Override
    protected boolean isJobEnable(RPSPolicy policy)
    {
        // Merge job is always enable
        return true;
    }

    /**
     * Refuses to restart a manually paused merge unless the request is manual. It clears any saved
     * manual pause record and, if a saved paused context was manual, rebuilds the job data from
     * its item. It schedules only when the parameter carries a trigger.
     */
    @Override
    protected void createSchedule(RPSServiceParameter param) throws SchedulerException
    {
        logger.info("Create RPS Merge schedule - start");

        // Get parameter
        RPSD2DServerInfo serverInfo = param.getServerInfo();
        RPSDataStoreInfo datastoreInfo = param.getDatastoreInfo();
        RPSD2DServerInfo clientInfo = param.getClientInfo();
        // A null source is treated as UNKNOWN for the checks here, but RESUME_SOURCE below stores
        // the raw value.
        MergeAPISource source = param.getMergeAPISource() == null ? MergeAPISource.UNKNOWN
                : param.getMergeAPISource();

        // Check if merge job can be resumed
        MergeStatus status = getMergeStatus(clientInfo.getClientUUID(),
                datastoreInfo.getDataStoreUUID());
        // A refused start is written to the activity log but not thrown, so callers cannot tell it
        // apart from a scheduled one.
        if (status != null && status.getStatus() == MergeStatus.Status.PAUSED_MANUALLY
                && source != MergeAPISource.MANUALLY
                && !param.isManual())
        {
            logger.warn("Merge job is paused manully, cannot be started by " + source + " for "
                    + clientInfo.getClientName());
            String msg = WebServiceMessages.getResource("submitMergeFailManuallyPaused");
            RPSActivityLogUtil.writeWarnALog(msg, 
            								MessageIDEnum.MsgID_submitmergefailmanuallypaused,
            								clientInfo.getClientUUID(), 32L);
            return;
        }

        // If job is triggered manually, it is not treated as a manual merge job
        if (source == MergeAPISource.MANUALLY)
        {
            // Cleared after the pause check, so a user-started resume is scheduled as a normal
            // merge unless a saved manual context sets it back below.
            param.setManual(false);
        }
        String key = clientInfo.getClientUUID() + datastoreInfo.getDataStoreUUID();

        // The manual record is deleted before the paused context is read from disk under the same
        // key.
        RPSMergeJob.deleteManualPausedJobOnDisk(key);

        // Get paused merge job context
        RPSJobContext context = RPSMergeJob.getPausedMergeJobContextFromDisk(
        		clientInfo.getClientUUID() + datastoreInfo.getDataStoreUUID());

		// The data store and client objects are changed in place, so the parameter's own objects
		// now hold the saved item's identity; the reassigned server info is used only for logging.
		if(context != null && context.isManual())
		{
			// Use saved context info to schedule job

			ManualMergeItem item = context.getManualMergeItem();

			// Create job scheduler for client
			serverInfo = RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo();
			datastoreInfo.setDataStoreName(item.getDatastorename());
			datastoreInfo.setDataStoreUUID(item.getDatastoreuuid());
			clientInfo.setClientUUID(item.getD2duuid());
			clientInfo.setClientName(item.getD2dname());

			JobDataMap jobData = new JobDataMap();
			jobData.put(RPS_MERGE_CUSTOMIZE, item);
			
			param.setDataMap(jobData);
			
			param.setManual(true);
			
		}

        // No trigger means nothing is scheduled here; callers that want an immediate run must set
        // one first.
        AbstractTrigger trigger = param.getTrigger();
        boolean isManual = param.isManual();

        if (trigger != null)
        {
            // The "_immediate" suffix gives a different name from the durable job built by
            // createAdvanceSchedule, which removeJobSchedule deletes.
            String jobName = getName(MERGE_JOB_NAME_PREFIX, param, "_immediate");
            trigger.setGroup(MERGE_JOB_GROUP);
            trigger.setName(jobName);

            // The last argument is the same 0 used in createAdvanceSchedule.
            JobDetail jobDetail = createJobDetail(jobName, MERGE_JOB_GROUP, param, 0);

            // Same default incremental-to-full method and start option as createManuallyJobDetail.
            jobDetail.getJobDataMap().put("mergetMethod", MergeMethod.EMM_INC_2_FUL);
            jobDetail.getJobDataMap().put("mergetOption", MergeOption.EMO_START);
            jobDetail.getJobDataMap().put(RESUME_SOURCE, param.getMergeAPISource());

            // Quartz rejects a job whose key already exists, and that SchedulerException goes to
            // the caller.
            scheduler.scheduleJob(jobDetail, trigger);
            logger.info("RPS Merge job scheduled. Server Name=" + serverInfo.GetD2DName() + ", DataStore Name="
                    + datastoreInfo.getDataStoreName() + ", Client Name=" + clientInfo.getClientName() + ", Next Trigger Time=" + trigger.getNextFireTime() + ", Is Manual=" + isManual);
        }

        logger.info("Create RPS Merge schedule - end");
    }


    /**
     * Wraps a manual request as a manual, non-job parameter with an immediate trigger and UNKNOWN
     * source. Being manual lets it pass the manually paused check in createSchedule. A null data
     * map is replaced by an empty one, and a SchedulerException is only logged.
     */
    @Override
    public void scheduleManualJob(RPSD2DServerInfo serverInfo,
								RPSDataStoreInfo dsInfo,
								RPSD2DServerInfo clientInfo,
								Map<String, Object> dataMap) 
	{    	
    	RPSServiceParameter param = new RPSServiceParameter();
    	
    	param.setServerInfo(serverInfo);
    	param.setDatastoreInfo(dsInfo);
    	param.setClientInfo(clientInfo);

    	param.setManual(true);
    	param.setTriggerByJob(false);
    	param.setTrigger(ScheduleUtils.makeImmediateTrigger(0, 0L));
    	param.setMergeAPISource(MergeAPISource.UNKNOWN);
    	param.setDataMap(dataMap == null ? new HashMap<String, Object>() : dataMap);

		try {
			createSchedule(param);
		} catch (SchedulerException e) {
			logger.error("Failed to schedule RPS Merge manual job.", e);
		}

	}


	/**
	 * Deletes the durable job built with the empty suffix, which in Quartz also drops all its
	 * weekly triggers. The status entry is dropped only when the parameter says the client was
	 * removed.
	 */
	@Override
    protected void removeJobSchedule(RPSServiceParameter param)
    {
		try
		{
			scheduler.deleteJob(new JobKey(getName(MERGE_JOB_NAME_PREFIX, param, ""), MERGE_JOB_GROUP));
			
			if(param.isRemoved())
			{
				removeMergeStatus(param.getClientInfo().getClientUUID(), param.getDatastoreInfo().getDataStoreUUID());
			}
		}
		catch (SchedulerException e)
		{
			logger.error("Failed to remove RPS Merge schedule", e);
		}
    }

    /**
     * Blocks until the running merge for this client and data store ends, and returns at once when
     * none is running.
     */
    public void waitMergeEnd(String d2duuid, String dataStoreUUID)
    {
        RPSMergeJob job = RPSJobQueue.getRunningMergeJob(d2duuid, dataStoreUUID);
        if (job == null)
        {
            return;
        }
        job.waitEnd(); 
    }

    /**
     * Sends a base-class schedule request through resumeMerge with UNKNOWN source and this node's
     * id as the server UUID; a refusal is only logged.
     */
    @Override
    public void scheduleJob(RPSDataStoreInfo dsInfo,
                            RPSD2DServerInfo clientInfo,
                            boolean triggerByJob)
    {
        try
        {
            resumeMerge(MergeAPISource.UNKNOWN, clientInfo.getClientUUID(),
            		RPSConfiguration.getRPSNodeID(), triggerByJob, dsInfo.getDataStoreUUID());
        }
        catch (ServiceException e)
        {
            logger.error("Failed to schedule merge jobs." + e.getMessage());
            logger.debug(e.getMessage(), e);
        }
    }

    public void saveManuallyPausedStatus()
    {
        for (Map.Entry<String, MergeStatus> status : mergeStatus.entrySet())
        {
            if (status.getValue().getStatus() != MergeStatus.Status.PAUSED_MANUALLY
                    && status.getValue().getStatus() == MergeStatus.Status.PAUSING
                    && status.getValue().isManualPause())
            {
            }
        }
    }

    /**
     * True when no day has merge windows at all, or when the current time is in a window for
     * today. Start is inclusive and end exclusive, and an end of 00:00 means end of day, so 22:00
     * to 00:00 includes 23:30. Windows defined only on other days give false.
     */
    public boolean isInMergeTimeRange(AdvanceSchedule advSchedule)
    {
        // If no time range is set, merge job can run at any time
        List<DailyScheduleDetailItem> dailySchedules = advSchedule.getDailyScheduleDetailItems();
        if (dailySchedules == null || dailySchedules.size() == 0)
        {
            return true;
        }

        boolean hasSchedule = false;
        for (DailyScheduleDetailItem dailySchedule : dailySchedules)
        {
            ArrayList<MergeDetailItem> mergeDetailItems = dailySchedule.getMergeDetailItems();
            if (mergeDetailItems == null || mergeDetailItems.size() <= 0)
            {
                continue;
            }
            hasSchedule = true;
            final Calendar now = Calendar.getInstance();
            // Compared directly with Calendar.DAY_OF_WEEK, so schedule days must use Calendar
            // numbering (Sunday is 1).
            int day = now.get(Calendar.DAY_OF_WEEK);

            if (day != dailySchedule.getDayofWeek())
            {
                continue;
            }

            for (MergeDetailItem mergeDetailItem : mergeDetailItems)
            {

                int hour = now.get(Calendar.HOUR_OF_DAY);
                int minute = now.get(Calendar.MINUTE);
                DayTime dayTime = new DayTime(hour, minute);
                DayTime endTime = mergeDetailItem.getEndTime();
                if (endTime.equals(DayTime.BEGINNING_OF_DAY))
                {
                    endTime = DayTime.END_OF_DAY;
                }
                if (dayTime.equals(mergeDetailItem.getStartTime())
                        || (dayTime.after(mergeDetailItem.getStartTime()) && dayTime.before(endTime)))
                {
                    return true;
                }
            }
        }

        if (hasSchedule)
        {
            return false;
        }

        return true;
    }

    @Override
    protected AdvanceSchedule getAdvanceSchedule(RPSPolicy rpsPolicy)
    {
        return rpsPolicy.getAdvanceSchedule();
    }

    /**
     * Adds one durable job, with no trigger, under the empty-suffix name. Each merge window then
     * gets a DST-aware weekly trigger bound to that job. If the current time is already inside a
     * window, an immediate run is also scheduled through createSchedule. An empty schedule list
     * schedules nothing.
     */
    @Override
    protected void createAdvanceSchedule(RPSServiceParameter param,
                                         AdvanceSchedule advanceSchedule)
            throws SchedulerException
    {
        logger.info("Create RPS Merge advanced schedule - start");

        List<DailyScheduleDetailItem> dailySchedules = advanceSchedule.getDailyScheduleDetailItems();

        if (dailySchedules == null || dailySchedules.size() == 0)
        {
            logger.warn("No RPS Merge time range, no need to schedule RPS Merge job");
            return;
        }

        String jobName = getName(MERGE_JOB_NAME_PREFIX, param, "");

        JobDetailImpl jobDetail = (JobDetailImpl) createJobDetail(jobName, MERGE_JOB_GROUP, param, 0);
        // Quartz refuses to store a non-durable job that has no trigger, so durability is needed
        // before the job is added alone.
        jobDetail.setDurability(true);

        // replace is false, so adding while a job with this name still exists throws; the old
        // schedule has to be removed first.
        scheduler.addJob(jobDetail, false);

        int triggerNumber = 1;
        for (DailyScheduleDetailItem dailySchedule : dailySchedules)
        {
            ArrayList<MergeDetailItem> mergeDetailItems = dailySchedule.getMergeDetailItems();
            if (mergeDetailItems == null)
            {
                continue;
            }

            for (MergeDetailItem mergeDetailItem : mergeDetailItems)
            {
                CronTriggerImpl trigger = new DSTWeeklyTrigger(mergeDetailItem.getStartTime().getHour(),
                        mergeDetailItem.getStartTime().getMinute(),
                        mergeDetailItem.getEndTime().getHour(),
                        mergeDetailItem.getEndTime().getMinute(),
                        dailySchedule.getDayofWeek());

                // Trigger numbers run on across all days, so two days with two windows each give
                // trigger1 to trigger4.
                trigger.setName(jobDetail.getName() + "trigger" + triggerNumber++);
                trigger.setGroup(MERGE_JOB_GROUP);
                trigger.setJobName(jobDetail.getName());
                trigger.setJobGroup(jobDetail.getGroup());

                scheduler.scheduleJob(trigger);
            }
        }

        logger.info("Create RPS Merge advanced schedule - end");

        if (isInMergeTimeRange(advanceSchedule))
        {
            // Lets a merge start now instead of waiting for the next window start.
            AbstractTrigger trigger = createImmediateTrigger(true);
            param.setTrigger(trigger);
            createSchedule(param);
        }
    }

    /**
     * True when at least one day has a non-empty list of merge windows, the same test
     * isInMergeTimeRange uses for hasSchedule.
     */
    @Override
    protected boolean hasAdvanceSchedule(RPSPolicy policy)
    {
        AdvanceSchedule advanceSchedule = policy.getAdvanceSchedule();
        if (advanceSchedule == null)
        {
            return false;
        }

        List<DailyScheduleDetailItem> dailySchedule = advanceSchedule.getDailyScheduleDetailItems();
        if (dailySchedule == null || dailySchedule.size() == 0)
        {
            return false;
        }

        for (DailyScheduleDetailItem dailyScheduleDetailItem : dailySchedule)
        {
            ArrayList<MergeDetailItem> mergeSchedules = dailyScheduleDetailItem.getMergeDetailItems();
            if (mergeSchedules == null || mergeSchedules.size() == 0)
            {
                continue;
            }
            return true;
        }

        return false;
    }

    @Override
    protected Class<? extends Job> getJobClass()
    {
        return RPSMergeJob.class;
    }


    /**
     * Empty: merge jobs have no makeup schedule, so there is nothing to create here or to remove
     * below.
     */
    @Override
    protected void createMakeupJobSchedule(RPSServiceParameter param) throws Exception
    {
    }

    @Override
    protected void removeMakeupJobSchedule(RPSServiceParameter param)
    {
    }

    @Override
    protected RetryPolicy getRetryPolicy(RPSServiceParameter param)
    {
        // No retry for merge jobs
        return null;
    }

    @Override
    protected SimpleTriggerImpl createMakeupTrigger(String triggerName,
                                                    String triggerGroup,
                                                    RPSServiceParameter param)
    {
        // No makeup for merge jobs
        return null;
    }

    /**
     * Job data key under which createSchedule stores the source that asked for the merge.
     */
    public static final String RESUME_SOURCE = "resumeSource";

    /**
     * Default other-job pause timeout in minutes, used when the switch is not set.
     */
    public static final int ASBU_LOCK_TIME_OUT = 30;

    /**
     * Writes an activity-log error only for the MERGE_SUBMIT_FAIL_OTHER_JOB code that resumeMerge
     * throws; other failures are ignored here. The log entry uses job id 0.
     */
    public void logResumeFailByManual(Throwable ecx)
    {
        if(ecx instanceof ServiceException)
        {
            ServiceException secx = (ServiceException)ecx;
            if(secx.getErrorCode() == FlashServiceErrorCode.MERGE_SUBMIT_FAIL_OTHER_JOB)
            {
                String message = WebServiceMessages.getResource("submitMergeFailOtherJob");
                RPSActivityLogUtil.writeErrALog(0, MessageIDEnum.MsgID_submitmergefailotherjob, message);
            }
        }
    }

    /**
     * Delegates to the base class check for whether the schedule is disabled for this policy and
     * node.
     */
    public boolean isPlanPaused(String policyId, String d2duuid)
    {
        return super.isScheduleDisabled(policyId, d2duuid);
    }

    /**
     * Returns only merges paused by hand; the array holds the map's own MergeStatus objects, which
     * serve as job monitors.
     */
    public FlashJobMonitor[] getAllPauseMergeJobMonitors()
    {
        List<FlashJobMonitor> pauseList = new ArrayList<FlashJobMonitor>();
        for (MergeStatus status : this.mergeStatus.values())
        {
            if (status.getStatus() == MergeStatus.Status.PAUSED_MANUALLY)
            {
                pauseList.add(status);
            }
        }
        return pauseList.toArray(new FlashJobMonitor[0]);
    }
}
