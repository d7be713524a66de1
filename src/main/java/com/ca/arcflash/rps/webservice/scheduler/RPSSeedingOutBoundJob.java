/*
 * Runs a Quartz-scheduled seeding job that copies a node's recovery points into a data store, or,
 * when the migrate-from-share flag is set, migrates recovery points from a network share into a
 * target data store. execute reads the job data map, builds the session group from the share or
 * from RPSSeedingService, builds the thread pool context and then calls run(). launchJob takes the
 * read-write lock, writes job history and takes the replication lock that seeding shares with
 * replication, then hands off to MigrationJobLauncher or BaseRepJobLauncher. cleanup removes this
 * node's job and, once every job of the policy is done, drops the seeding queue and deletes the
 * seeding policy together with its replication target policy.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.webservice.data.RPSThreadPoolContext;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.data.policy.RpsEmailAlertSettings;
import com.ca.arcflash.rps.webservice.job.RPSSimpleJobLock;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.replication.BaseRepJobLauncher;
import com.ca.arcflash.rps.webservice.replication.MigrationJobLauncher;
import com.ca.arcflash.rps.webservice.replication.MigrationRPItem;
import com.ca.arcflash.rps.webservice.service.RPSBaseJobService;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.service.RPSReplicationService;
import com.ca.arcflash.rps.webservice.service.RPSSeedingService;
import com.ca.arcflash.rps.webservice.util.RPSActivityLogUtil;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.webservice.data.FlashJobMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class RPSSeedingOutBoundJob extends AbstractRPSJob{
	private static final Logger logger = Logger.getLogger(RPSSeedingOutBoundJob.class);
	
	protected RPSThreadPoolContext poolContext;
	
	private boolean isMigrateFromShare =  false;
	
	private String targetDataStoreUUID = "";
	
	private String srcSharePath = "";
	
	private String srcShareUser = "";
	
	private String srcSharePwd = "";
	
	private List<MigrationRPItem> migrationRPInfo = null;

	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		super.execute(context);
		JobDetail jobDetail = context.getJobDetail();
		JobDataMap dataMap = jobDetail.getJobDataMap();
		// This flag picks the migration or seeding branch here and in launchJob,
		// setJobRelevantInfo and needCheckDataStore.
		isMigrateFromShare = dataMap.getBoolean(RPSBaseJobService.TAG_BOOLEAN_IS_MIGRATE_FROM_SHARE);	
		
		try
		{
			jobFlag = jobDetail.getJobDataMap().getLong(RPSBaseJobService.JOB_FLAG);
		}
		catch(Exception e) 
		{
			//default to 0 when the flag is missing
			jobFlag = 0;
		}
		//for migration cases
		if(isMigrateFromShare){
			targetDataStoreUUID = getStringFromDataMap(dataMap, RPSBaseJobService.TAG_STR_TARGET_DSUUID);
			srcSharePath = getStringFromDataMap(dataMap, RPSBaseJobService.TAG_STR_SRC_SHARE_PATH);
			srcShareUser = getStringFromDataMap(dataMap, RPSBaseJobService.TAG_STR_SRC_SHARE_USER);
			srcSharePwd = getStringFromDataMap(dataMap, RPSBaseJobService.TAG_STR_SRC_SHARE_PWD);
			migrationRPInfo = (List<MigrationRPItem>)dataMap.get(RPSBaseJobService.TAG_OBJ_RPI);
			// The password is decrypted only for this lookup; srcSharePwd keeps the value exactly
			// as it was read from the data map.
			sessionGroup = RPSCommonUtil.getSessionGroup(srcSharePath, srcShareUser, RPSCommonUtil.decryptStr(srcSharePwd), d2dServerName, false);
		}
		else{
			// For seeding, the session group is the recovery point list of node d2duuid in data
			// store dataStoreID.
			sessionGroup = RPSSeedingService.getInstance().getRecoveryPointList(dataStoreID, d2duuid, d2dServerName);
		}
		
		if(!isMigrateFromShare){
			// Only the seeding path records the node UUID in nodesUUID.
			nodesUUID.add(d2duuid);
		}
		
		// A null session group ends the job here, before a pool context is built or run() is
		// called.
		if(sessionGroup == null){
			logger.error("Can't get session group by dsID : " +dataStoreID
					+ " d2duuid : " + d2duuid + " d2dServerName : " + d2dServerName);
			return;
		}
		
		generateThreadPoolContext(jobDetail);
		// A missing or irregular pool context is only logged; the job still runs.
		if(poolContext == null || !poolContext.isRegular()){
			logger.warn("Invalid" +
					"thread pool context: " + poolContext);
		}
		// The phase is reset to 0 before run() starts.
		jobPhase = 0;
		run();
	}
	
	
	private void generateThreadPoolContext(JobDetail jobDetail){
		try
		{
			// The context is created before any step that can throw, so after a caught exception
			// it stays non-null with no regular pool settings.
			poolContext = new RPSThreadPoolContext();
			
			//init uuid
			if(isMigrateFromShare){
				// The pool is keyed by the target data store when migrating, otherwise by the
				// source data store; cleanup later removes the seeding queue by this same UUID.
				poolContext.setUuid(targetDataStoreUUID);
			}
			else{
				poolContext.setUuid(dataStoreID);
			}
			
			//init job type
			poolContext.setJobType(43L);
			
			//init pool setting
			int poolSize = jobDetail.getJobDataMap().getInt(RPSBaseJobService.POOL_THREAD_SIZE);
			if(poolSize > 0){
				poolContext.setRegular(true);
				poolContext.setCorePoolSize(poolSize);
				poolContext.setMaximumPoolSize(poolSize);
			}
		}
		catch(Exception e)
		{
			logger.error(e);
		}
		
	}
	
	
	@Override
	public long launchJob() {
		// If the read-write lock fails, the method returns before any job history is written.
		if(!tryRWLockBetweenDNJobAndOtherJobs()) {
			return ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS;
		}
		super.launchJob();
		// History is written before the job lock is requested, so a launch rejected below still
		// has a history record.
		updateJobHistory();
		if(!getJobLock()){// mark job as launch failed if job can't get job lock
			logger.info("skip rps job for node "+d2dServerName +". Because another job is running for this node");
			String message = WebServiceMessages.getResource("RPSJumpstartFailedByOtherJobRunning",d2dServerName);  
			RPSActivityLogUtil.writeErrALog(jobID, MessageIDEnum.MsgID_rpsjumpstartfailedbyotherjobrunning, message);
			// A rejected launch is reported with an activity log entry and -1.
			return -1;
		}
		BaseRepJobLauncher launcher = null;
		// A migration uses MigrationJobLauncher; otherwise a plain BaseRepJobLauncher runs over
		// the same session group.
		if(isMigrateFromShare){
			launcher = new MigrationJobLauncher(this, sessionGroup);
		}
		else{
			launcher = new BaseRepJobLauncher(this, sessionGroup);
		}
		return launcher.launchJob();
	}
	
	/**
	 * Returns the native facade's result, which launchJob does not check.
	 */
	private long updateJobHistory(){
		//update job history
		JJobHistory jobHistory = RPSCommonUtil.generateJobHistory(jobID,
				43L, rpsuuid, d2duuid, d2dServerName, rpsuuid,
				rpsuuid, dataStoreID, getDataStoreVersion(dataStoreID), "", 0L,
				"", "");
		
		return RPSCommonService.getInstance().getRPSNativeFacade().updateRPSJobHistory(jobHistory);
	}

	@Override
	protected void setJobRelevantInfo(FlashJobMonitor jJM) {
		super.setJobRelevantInfo(jJM);
		// The monitor gets the source share path only for migrations.
		if(isMigrateFromShare){
			jJM.setSrcCommonPath(this.srcSharePath);
		}		
	}

	@Override
	protected void afterComplete(FlashJobMonitor monitor) {
		
	}

	@Override
	protected boolean enableEmailAlert(RpsEmailAlertSettings emailAlertSetting,
			FlashJobMonitor monitor, boolean missed) {
		return false;
	}

	@Override
	protected Observer[] getObservers() {
		return null;
	}

	@Override
	public void cleanup(FlashJobMonitor jJM) {
		super.cleanup(jJM);
		// This node's job is removed first, so isAllJobDone counts only the jobs still pending.
		RPSSeedingService.getInstance().removeJob(policyID, d2duuid);
		if(RPSSeedingService.getInstance().isAllJobDone(policyID)){
			// Uses the UUID set in generateThreadPoolContext or restored by setJobValueByContext.
			RPSJobQueue.removeSeedingJobQueue(poolContext.getUuid());
			RPSPolicy policy = null;
			try {
				policy = RPSPolicyManager.getInstance().getRPSPolicy(policyID);
			} catch (ServiceException e) {
				logger.error(e);
			}
			
			// If the policy lookup failed, the list stays empty and deleteRPSPolicies is still
			// called with it.
			List<String> pList = new ArrayList<String>();
			if (policy != null) {
				logger.debug("remove seeding policy for " + policyID);
				pList.add(policy.getId());

				// replication target policy should be removed too.
				String pTarget = policy.getRpsSettings().getRpsReplicationSettings().getReplicationPolicySettings()
						.getUuid();
				logger.debug("remove seeding target policy for " + pTarget);
				pList.add(pTarget);
			}
			try {
				RPSPolicyManager.getInstance().deleteRPSPolicies(pList);
			} catch (ServiceException e) {
				logger.error(e.getMessage());
			}
		}
	}
	
	@Override
	protected boolean getJobLock(){
		//Seeding job re-uses the replication job lock.
		logger.info("Get seeding job lock for client: " + d2dServerName);
		// Uses the same key as replication (node, data store, job UUID), so seeding and
		// replication of one node exclude each other.
		return RPSSimpleJobLock.requestReplicationJobLock(d2duuid, dataStoreID, jobUUID);
	}
	
	@Override
	public void afterLaunchFailed(long errorCode) {
		super.afterLaunchFailed(errorCode);
		// The job end is marked with status 3L, and a new monitor with that status and a zero
		// start time drives the email.
		RPSCommonService.getInstance().getRPSNativeFacade().markRPSJobEnd(jobID, 3L);
		FlashJobMonitor monitor = new FlashJobMonitor();
		monitor.setJobStatus(3L);
		monitor.setStartTime(0);
		sendEmail(monitor, false);	
	}
	
	@Override
	protected void releaseJobLock(){
		logger.info("Release seeding job lock for client: " + d2dServerName);
		boolean isReleaseCorrectKey = RPSSimpleJobLock.releaseReplicationJobLock(d2duuid, dataStoreID, jobUUID);
		// Pending replication for the node is launched only when the lock released belonged to
		// this job's key.
		if(isReleaseCorrectKey){
			RPSReplicationService.getInstance().launchReplicationPendingJob(rpsuuid, dataStoreID, d2duuid);
		}
	}


	@Override
	public long getJobType() {
		return 43L;
	}
	
	@Override
	protected RPSJobContext getRPSJobContext()
	{   
		// The session group and pool context are saved in the context so that setJobValueByContext
		// can restore them when the job resumes.
		RPSJobContext context = super.getRPSJobContext();
		context.setRpsSessionGroup(sessionGroup);
		context.setPoolContext(poolContext);
		return context;
	}

	@Override
	protected void setJobValueByContext(RPSJobContext context) 
	{
		// With a null context, nothing is restored and all fields keep their current values.
		if(context == null)
		{
			logger.error("resume seeding job context is null");
			return;
		}
		super.setJobValueByContext(context);
		this.sessionGroup = context.getRpsSessionGroup();
		
		this.poolContext = context.getPoolContext();
	}

	public RPSThreadPoolContext getPoolContext() {
		return poolContext;
	}

	

	public List<MigrationRPItem> getMigrationRPInfo() {
		return migrationRPInfo;
	}

	public void setMigrationRPInfo(List<MigrationRPItem> migrationRPInfo) {
		this.migrationRPInfo = migrationRPInfo;
	}


	@Override
	public boolean needCheckDataStore() {
		// A migration skips the data store check.
		if(isMigrateFromShare){
			return false;
		}
		return true;
	}


	public boolean isMigrateFromShare() {
		return isMigrateFromShare;
	}

	public String getSrcSharePath() {
		return srcSharePath;
	}
}
