/*
 * Prepares and launches replication of one node's recovery points from a data store, driven by
 * Quartz and resumable through a saved job context. execute reads the job flag and fetches the
 * session group. For makeup jobs it checks the schedule window and whether there are new sessions;
 * for regular jobs it cancels any makeup schedule. It then hands off to run. launchJob takes the
 * read/write lock and then the per-node replication lock, registers the start with the target, and
 * passes the job to BaseRepJobLauncher. afterComplete and afterLaunchFailed release the lock,
 * clear or schedule makeup runs, and send email.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.spog.RPSSpogUtil;
import com.ca.arcflash.rps.webservice.data.RPSThreadPoolContext;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.data.policy.RPSReplicationSettings;
import com.ca.arcflash.rps.webservice.data.policy.RpsEmailAlertSettings;
import com.ca.arcflash.rps.webservice.job.RPSRepCommonValue;
import com.ca.arcflash.rps.webservice.job.RPSSimpleJobLock;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.replication.BaseRepJobLauncher;
import com.ca.arcflash.rps.webservice.replication.RPSReplicationUtil;
import com.ca.arcflash.rps.webservice.service.RPSBaseJobService;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.service.RPSMergeService;
import com.ca.arcflash.rps.webservice.service.RPSReplicationService;
import com.ca.arcflash.rps.webservice.util.RPSActivityLogUtil;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.jni.model.JJobContext;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.merge.MergeJobStatus;

import java.util.Observer;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SimpleTrigger;

public class RPSReplicationJob extends AbstractRPSJob
{
	public static final long ReplicationJobDone = 32L;
	/**
	 * isJobFailed treats Finished, Cancelled, Skipped and Waiting as non-failure statuses, and
	 * afterComplete clears the makeup schedule for Finished, Skipped and Cancelled.
	 */
	public static final long ReplicationJobFinished = 1L;
	public static final long ReplicationJobCancelled = 2L;
	public static final long ReplicationJobSkipped = 11L;
	/**
	 * Reported to the target as the initial status when launchJob registers REP_JOB_START.
	 */
	public static final long ReplicationJobWaiting = 100L;	
	/**
	 * Returned by launchJob when another job holds this node's replication lock; afterLaunchFailed
	 * never schedules a makeup run for this code.
	 */
	public static final long REP_SKIP_ERROR = -101L;
	
	//temporary value
	protected String targetRpsUUID;
	
	/**
	 * Filled only for makeup jobs, from the SimpleTrigger, and used in activity messages; a repeat
	 * count of 2 gives repeatCnt 3 because the first firing is not a repeat.
	 */
	private int repeatCnt = 0;
	private int triggeredTimes = 0;
	
	//for tricky rev rep
	private boolean isRevRep = false;
	
	/**
	 * Only REP_JOB_START is passed to registerReplicationJobInfo in this class.
	 */
	public enum ReplicationRegisterType
	{
		REP_JOB_START,
		REP_JOB_FINISH
	};	
	
	/**
	 * One static array shared by every instance and returned by getObservers.
	 */
	final static Observer[] observers = {
		RPSReplicationService.getInstance(),
		RPSMergeService.getInstance()
	};
	private static final Logger logger = Logger.getLogger(RPSReplicationJob.class);
	
	/**
	 * Built by generateThreadPoolContext; stays null if the policy lookup throws.
	 */
	protected RPSThreadPoolContext poolContext;
	
	@Override
    public void execute(JobExecutionContext context) throws JobExecutionException
	{
		super.execute(context);
		
		// The pseudo policy ID marks reverse replication. planID is forced to the same value, and
		// isRevRep later skips makeup-schedule removal and target registration; sendEmail skips
		// this pseudo policy as well.
		if(policyID.equalsIgnoreCase("RevRep_Out_Pseudo_PolicyID"))
		{
			isRevRep = true;
			planID = "RevRep_Out_Pseudo_PolicyID";
		}
		else
		{
			isRevRep = false;
		}
		// An invalid or null pool context is only logged; the job still continues.
		this.generateThreadPoolContext();
		if(this.poolContext == null || !this.poolContext.isRegular()){
			logger.warn("Invalidthread pool context: " + this.poolContext);
		}
		
		RPSReplicationService service = RPSReplicationService.getInstance();
		JobDetail jobDetail = context.getJobDetail();
		logger.warn("+++ Replication job begin work!! JobType: "+jobType+", JobID:"+jobID+", client:"+d2dServerName
				+", clientID:"+d2duuid);
		
		// A missing or non-long JOB_FLAG entry falls back to 0, which the makeup check then sees
		// as a regular job.
		try{
			jobFlag=jobDetail.getJobDataMap().getLong(RPSBaseJobService.JOB_FLAG);
		}catch(Exception ex){
			jobFlag=0L;
		}
        if(service.isMakeupJob(jobFlag))
        {
        	SimpleTrigger trigger = (SimpleTrigger)context.getTrigger();
        	
        	
        	// Example: a trigger with repeat count 2 that has fired once logs "repeated 1 of 3".
        	this.repeatCnt=trigger.getRepeatCount()+1;
        	this.triggeredTimes=trigger.getTimesTriggered();
        	
        	logger.info("RPS Replication makeup job launched for node :"+ 
        			d2dServerName+ " repeated "+this.triggeredTimes+" of "+ this.repeatCnt );
        }
        
		try
		{
			// May return null; the null check here only guards the log line.
			sessionGroup = service.getRecoveryPointList(rpsuuid,dataStoreID,
					d2duuid);
			if(sessionGroup!=null){
				logger.info("Start to prepare replication job : "+"Node : "+ sessionGroup.getD2dServerName()+" destination : "+sessionGroup.getSessionRootPath()+
						" Flag : "+jobFlag);
			}
			if(service.isMakeupJob(jobFlag)){
				// A makeup run outside the policy's replication window writes an info activity
				// log, releases the lock and returns without running.
				if(isInTimeRange()==false){
					logger.error("the makeup job will not run because of schedule is not in time range");
					String msg = WebServiceMessages.getResource("RPSReplicationSkipJobBecauseNotInTimeRange",d2dServerName);
					RPSActivityLogUtil.writeInfoALog(msg,MessageIDEnum.MsgID_rpsreplicationskipjobbecausenotintimerange,
							d2duuid,jobType);
					releaseJobLock();
					return;
				}
				// When the bit with value 8 in jobFlag is clear, the new-session check runs; when
				// it is set, the makeup job runs without that check.
				if((jobFlag&8L)==0 ){
					if(!isReplicationNeedRun()){
						releaseJobLock();
						return;
					}
				}
			}else{
				// A regular forward run cancels any outstanding makeup schedule for this node and
				// data store, so the makeup run does not also fire.
				if(!isRevRep)
					service.removeMakeupJobSchedule(dataStoreID,d2duuid);
			}
			jobPhase=0L;
			run();
		}catch(Throwable e)
		{
			logger.error(e);
			releaseJobLock();
		}
	}

	@Override
	protected RPSJobContext getRPSJobContext(){
		// Stores sessionGroup so that setJobValueByContext can restore it when the job resumes.
		RPSJobContext context = super.getRPSJobContext();
		context.setRpsSessionGroup(sessionGroup);
		return context;
	}
	
	@Override
	protected void setJobValueByContext(RPSJobContext context){
		// A null context is logged and every field keeps its current value.
		if(context==null) {
			logger.error("Resume replication job context is null");
			return;}
		
		super.setJobValueByContext(context);
		sessionGroup=context.getRpsSessionGroup();
		
	}
	
	@Override
	protected void setJobContext(JJobContext context){
		super.setJobContext(context);
		// Derives the data store ID and display name from the policy; a lookup failure is only
		// logged, leaving those fields unchanged.
		policyID = context.getPolicyGUID();
		rpsuuid = context.getRpsUUID();
		try{
			if(!StringUtil.isEmptyOrNull(policyID)){
				DataStoreSettingInfo datastore = RPSPolicyManager.getInstance().getDataStore4Policy(policyID);
				if(datastore!=null){
					dataStoreID= datastore.getDatastore_name();
					dataStoreName= datastore.getDisplayName();
				}
			}
		}
		catch(Exception e)
		{
			logger.error("set job context failed : "+e.getMessage());
		}
	}
		
	protected void generateThreadPoolContext()
	{
		try {
			// Reverse replication builds its context from the pseudo policy ID alone; other jobs
			// look up the stored policy. Any exception leaves poolContext as it was.
			if (policyID.equalsIgnoreCase("RevRep_Out_Pseudo_PolicyID")) {
				this.poolContext = RPSReplicationUtil.getRPSThreadPoolContextRevRep(policyID); 
			} else {
				RPSPolicy localPolicy = RPSPolicyManager.getInstance().getRPSPolicy(policyID);
				this.poolContext = RPSReplicationUtil.getRPSThreadPoolContext(localPolicy);
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	private boolean isReplicationNeedRun(){
		logger.info("isReplicationNeedRun starting ....");
		// Asks the native layer whether the session root has sessions not yet replicated, using
		// the session group's credentials. If there are none, it cancels the makeup schedule,
		// writes an info activity log and returns false.
		if(RPSCommonService.getInstance().getRPSNativeFacade().
    		rpsCheckNewSessionsToReplicate(
    				sessionGroup.getSessionRootPath(),
    				sessionGroup.getUserName(),
    				sessionGroup.getPassword()) == false){
			
			logger.info("replication for node" +d2dServerName+"don't need launch because no new session need to be replicated");
			String msg = WebServiceMessages.getResource("RPSReplicationSkipJobBecauseNoNewSession",
                    d2dServerName);
			RPSReplicationService.getInstance().removeMakeupJobSchedule(dataStoreID,d2duuid);
			RPSActivityLogUtil.writeInfoALog(msg,
        			MessageIDEnum.MsgID_rpsreplicationskipjobbecausenonewsession,
        			d2duuid,
        			jobType);
			return false;
		}
		logger.info("isReplicationNeedRun ending ....");
		return true;
	}
	
	@Override
	protected boolean getJobLock(){
		logger.info("Get replication job lock for client: "+d2dServerName);
		
        //get lock...
			boolean canGetKey=RPSSimpleJobLock.requestReplicationJobLock(
					d2duuid,dataStoreID, jobUUID);
			if(!canGetKey){
				// A regular job that loses the lock is recorded as pending, so releaseJobLock can
				// launch it once the holder finishes.
				addPendJobToPendingList();
			}
		return canGetKey;
	}
	
	//addReplicationPendingJob
	private void addPendJobToPendingList(){
		RPSReplicationService service = RPSReplicationService.getInstance();
		// Makeup jobs are never added to the pending list.
		if(!service.isMakeupJob(jobFlag)){
			RPSReplicationService.getInstance().addReplicationPendingJob(rpsuuid,dataStoreID,d2duuid,jobFlag);
		}
	}
	
	@Override
	protected void releaseJobLock(){
		logger.info("Release replication job lock for client: "+d2dServerName);
		
        //release lock.
		boolean isReleaseCorrectKey = RPSSimpleJobLock.releaseReplicationJobLock(
				d2duuid,dataStoreID, jobUUID);
		//launch pending replication job.
		if(isReleaseCorrectKey){
			// Runs only when the released key belonged to this job, so a job that never held the
			// lock does not launch pending work.
			RPSReplicationService.getInstance().launchReplicationPendingJob(rpsuuid,dataStoreID,d2duuid);
		}
	}
	
	@Override
	public long launchJob() {
		

		//try lock.
		if(!tryRWLockBetweenDNJobAndOtherJobs()){
			return ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS;
		}
		
		super.launchJob();
		
        //check if get lock for replication job							
		if(!getJobLock()){
			logger.info("skip rps job for node "+ d2dServerName+". Because another job is running for this node");
			if(RPSReplicationService.getInstance().isMakeupJob(jobFlag)){
				String msg = WebServiceMessages.getResource(
						"RPSReplicationMakeUpJobSkiped", d2dServerName,
						String.valueOf(triggeredTimes),
						String.valueOf(repeatCnt));
                logger.info(msg);
			}
			// afterLaunchFailed treats this code as a skip and does not schedule a makeup run.
			return REP_SKIP_ERROR;
		}
		// the job is launched now, so drop it from the pending list
		RPSReplicationService.getInstance().removeReplicationPendingJob(
				rpsuuid, dataStoreID, d2duuid);

		if (RPSReplicationService.getInstance().isMakeupJob(jobFlag)) {
			String msg = WebServiceMessages.getResource(
					"RPSReplicationMakeUpJobLaunched", d2dServerName,
					String.valueOf(triggeredTimes),
					String.valueOf(repeatCnt));
			RPSActivityLogUtil.writeInfoALog(
					msg,
					MessageIDEnum.MsgID_rpsreplicationmakeupjoblaunched,
					d2duuid, jobType);
		}
	 
		// register the job with the target; skipped for reverse replication
		if (!isRevRep) {
			// If registration with the target fails, the target settings are looked up, an
			// activity log and a job history entry are written, and the launch returns -1.
			if (!RPSReplicationService.getInstance().registerReplicationJobInfo(
					ReplicationRegisterType.REP_JOB_START, ReplicationJobWaiting, rpsuuid,
					dataStoreID, d2duuid)) {
				String targetHost = "";
				RPSReplicationSettings rpsReplicationSettings = null;
				try {
					rpsReplicationSettings = RPSPolicyManager
							.getInstance().getRPSPolicy(policyID)
							.getRpsSettings().getRpsReplicationSettings();
					if (rpsReplicationSettings != null)
						targetHost = rpsReplicationSettings.getHostName();
				} catch (Exception e) {
					logger.error(e.getMessage());
				}
				// rpsReplicationSettings is still null here if the policy lookup threw.
				String debugLog = RPSSpogUtil.logActivityCannotConnectTarget(
						rpsReplicationSettings, d2dServerName, d2duuid, jobType,
						jobID);
				logger.error(debugLog);
				JJobHistory jobHistory = RPSCommonUtil.generateJobHistory(
						this.getJobID(),
						this.getJobType(),
						RPSConfiguration.getRPSNodeID(),
						this.getD2duuid(),
						this.getD2dServerName(),
						RPSConfiguration.getRPSNodeID(),
						RPSCommonUtil.getRemoteRPSUUID(rpsReplicationSettings),
						this.getDataStoreUUID(),
						this.getDataStoreVersion(this.getDataStoreUUID()),
						"", 0L, this.getPlanID(), "");
				RPSCommonService.getInstance().getRPSNativeFacade()
						.updateRPSJobHistory(jobHistory);
				// -1 is non-zero and is neither REP_SKIP_ERROR nor the version error, so for a
				// scheduled regular job afterLaunchFailed schedules a makeup run.
				return -1;
			}
		}
		BaseRepJobLauncher launcher = new BaseRepJobLauncher(this, sessionGroup);
		return launcher.launchJob();
	}
	
	@Override public void afterLaunchFailed(long errorCode) {
		super.afterLaunchFailed(errorCode);
		// Marks the job as ended with status 3 and sends email for a monitor with status 3 and
		// start time 0.
		RPSCommonService.getInstance().getRPSNativeFacade().markRPSJobEnd(
				this.jobID,
				3L);
		FlashJobMonitor monitor = new FlashJobMonitor();
		monitor.setJobStatus(3L);
		monitor.setStartTime(0);
		sendEmail(monitor, false);
		// A makeup run is scheduled only when every condition holds: the job is not manual, the
		// code is non-zero, it is not a lock skip, the job is not already a makeup job, and it is
		// not the version error.
		if(!this.isManual() && errorCode!=0 && errorCode != REP_SKIP_ERROR && 
				!RPSReplicationService.getInstance().isMakeupJob(jobFlag) && errorCode != RPSRepCommonValue.repLaunchErrorVersion){
				logger.info("launch replication job failed with : " + errorCode);
				RPSReplicationService.getInstance().scheduleMakeupJob(dataStoreID,d2duuid);
		}
	}
	
	
	@Override protected FlashJobMonitor getJobMonitor(
			FlashJobMonitor jJM, long jobMonitorHandle) {
		FlashJobMonitor monitor = super.getJobMonitor(jJM, jobMonitorHandle);
		// Attaches the target RPS UUID only when the monitor is a JobMonitor.
		if (monitor != null && monitor instanceof JobMonitor) {
			((JobMonitor)monitor).setTargetRpsUUID(targetRpsUUID);
		}
		
		return monitor;
	}
	
	@Override
	protected void afterComplete(FlashJobMonitor jJM){
		// With a null monitor, neither the makeup schedule nor the lock is touched, but email is
		// still attempted.
		if(jJM!=null)
		{
			// Failure statuses keep the makeup schedule, so a makeup run can still retry.
			if(jJM.getJobStatus() == ReplicationJobFinished
					|| jJM.getJobStatus() == ReplicationJobSkipped
					|| jJM.getJobStatus() == ReplicationJobCancelled)
			{
				try{
					RPSReplicationService.getInstance().removeMakeupJobSchedule(dataStoreID,d2duuid);
				}catch(Exception ex){
					logger.error("Remove makeup job schedule failed"+ ex.getMessage());
				}
			}
			releaseJobLock();			
		}
		sendEmail(jJM, false);
		logger.warn("+++ Replication job completed!! JobType: "+jobType+", JobID:"+jobID+", client:"+d2dServerName
				+", clientID:"+d2duuid+", shrmemid:" + shrmemid);
	}
	
	@Override
	protected void sendEmail(FlashJobMonitor monitor, boolean missed)
	{
		// No email is sent when the policy ID is empty or for the reverse-replication pseudo
		// policy.
		if(StringUtil.isEmptyOrNull(policyID))
		{
			return;
		}
		if (policyID.equalsIgnoreCase("RevRep_Out_Pseudo_PolicyID")) 
		{
			return;
		}
		super.sendEmail(monitor, missed);
	}
	
	@Override
	protected Observer[] getObservers(){
		return observers;
	}

	@Override
	public long getJobType() {
		// Used together with the node and data store UUIDs as the key for
		// RPSJobQueue.isJobWaiting.
		return 22L;
	}
	
    public static boolean isJobFailed(long ulStatus)
    {
        // Any status outside the four listed counts as failed; for example, status 3, which
        // afterLaunchFailed reports, is failed, while 100 is not.
        return ((ulStatus != RPSReplicationJob.ReplicationJobFinished)
                && (ulStatus != RPSReplicationJob.ReplicationJobCancelled)
                && (ulStatus != RPSReplicationJob.ReplicationJobSkipped) 
                && (ulStatus != RPSReplicationJob.ReplicationJobWaiting));
    }
    
    public static boolean isJobWaiting(long ulStatus) {
    	return (ulStatus == RPSReplicationJob.ReplicationJobWaiting);

    }

    
	@Override
	protected int addToWaitingQueue(){
		int ret = RPSJobQueueErrorCode.jobQueueSuccess;
		// A job already waiting for the same node, type and data store is treated as a duplicate
		// without calling the base queue.
		if(RPSJobQueue.isJobWaiting(getD2duuid(), getJobType(), getDataStoreUUID())){
			ret = RPSJobQueueErrorCode.jobQueueDuplicate;
		}else{
			ret = super.addToWaitingQueue();
		}
		// A duplicate, whether found here or returned by the base queue, records a pending job so
		// the request is not lost.
		if(ret==RPSJobQueueErrorCode.jobQueueDuplicate){
			addPendJobToPendingList();
		}
		return ret;
	}


	@Override
	public String getTargetPlanUUID(){
		// An explicitly set target plan UUID wins; otherwise it is derived from the policy.
		if (!StringUtil.isEmptyOrNull(targetPlanUUID)){
			return targetPlanUUID;
		}
		return RPSPolicyManager.getInstance().getTargetPlanUUIDByPolicy(policyID);
	}
	
	@Override
	protected boolean enableEmailAlert(RpsEmailAlertSettings emailAlertSetting,FlashJobMonitor monitor, boolean missed){
		boolean send = false;
		// Missed jobs depend only on the missed-job flag. Otherwise a job whose status is not the
		// finish value uses the general flag, and a finished job uses the success flag.
		if(missed){
			if(emailAlertSetting.isEnableEmailOnMissedJob()){
				send = true;
			}
		}else
			if((emailAlertSetting.isEnableEmail() && monitor.getJobStatus()!= MergeJobStatus.EJS_JOB_FINISH.getValue())
				||(emailAlertSetting.isEnableEmailOnSuccess()&&monitor.getJobStatus()== MergeJobStatus.EJS_JOB_FINISH.getValue())){
				send = true;
			}
		return send;
		
	}

	public String getTargetRpsUUID() {
		return targetRpsUUID;
	}

	public void setTargetRpsUUID(String targetRpsUUID) {
		this.targetRpsUUID = targetRpsUUID;
	}
	
	public RPSThreadPoolContext getPoolContext() {
		// Built lazily; it can still return null if building the context fails.
		if (this.poolContext == null) {
			this.generateThreadPoolContext();
		}
		return this.poolContext;
	}
	
	private boolean isInTimeRange(){
		RPSPolicy policy = null;
		try{
			// A ServiceException only prints a stack trace; the null check below then returns
			// false.
			policy = RPSPolicyManager.getInstance().getRPSPolicy(policyID);
		}catch(ServiceException e){
			e.printStackTrace();
		}
		if(policy==null){
			logger.error("No rps policy for this server, cannot launch merge job");
			return false;
		}
		// check time range
        if(RPSReplicationService.getInstance().isInReplicationTimeRange(policy.getAdvanceSchedule())==false){
        	return false;
        }
		return true;
	}
}
