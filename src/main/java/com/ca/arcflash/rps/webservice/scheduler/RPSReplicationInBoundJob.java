/*
 * Receives an inbound replication job on this server and drives it from arrival to completion
 * email. The constructor copies identity fields from the incoming job info and replication model.
 * It then looks up the target policy to fill in the data store name and file copy settings, and
 * records whether the matching client is marked as coming from Spog. launchJob takes the shared
 * lock, validates the caller's credentials and then tells the client to run. Each failed step
 * instead sends the client a stop command with its own reason. Waiting-queue results are also
 * reported to the client as stop commands.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.common.RPSDataStoreInfo;
import com.ca.arcflash.rps.jni.RPSNativeFacade;
import com.ca.arcflash.rps.jni.model.JRPSJobInfo;
import com.ca.arcflash.rps.json.model.RPSReplicationExtendsModel;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.data.policy.RpsEmailAlertSettings;
import com.ca.arcflash.rps.webservice.job.RPSRepCommonValue;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.service.RPSArService;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.service.RPSConversionService;
import com.ca.arcflash.rps.webservice.service.RPSFileCopyService;
import com.ca.arcflash.rps.webservice.service.RPSMSPService;
import com.ca.arcflash.rps.webservice.service.RPSReplicationService;
import com.ca.arcflash.service.common.CommonService;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.archive.ArchiveConfiguration;
import com.ca.arcflash.webservice.data.archive.JJobScriptArchiveInfo;
import com.ca.arcflash.webservice.data.merge.MergeJobStatus;

import java.util.List;
import java.util.Observer;

import org.apache.log4j.Logger;

public class RPSReplicationInBoundJob extends AbstractRPSJob {

	private Logger logger = Logger.getLogger(RPSReplicationInBoundJob.class); 
	
	private JRPSJobInfo jRpsJobInfo;
	
	public JRPSJobInfo getjRpsJobInfo() {
		return jRpsJobInfo;
	}

	public void setjRpsJobInfo(JRPSJobInfo jRpsJobInfo) {
		this.jRpsJobInfo = jRpsJobInfo;
	}

	/**
	 * Set at the end of the constructor and copied into each JobMonitor returned by getJobMonitor.
	 */
	private boolean isFromSpog;

	private static Observer[] observers = new Observer[]{	
		RPSReplicationService.getInstance(),
		RPSFileCopyService.getInstance(),
		RPSConversionService.getInstance(),
		RPSArService.getInstance()
		};	

	/**
	 * Order matters here: policyID and d2duuid must be assigned before isFromSpog() runs at the
	 * end, because that lookup matches on both.
	 */
	public RPSReplicationInBoundJob(JRPSJobInfo jRpsJobInfo,RPSReplicationExtendsModel model) {
		
		logger.info("Begin to get parameters of RPS Replication in-bound job... jobid : " + jRpsJobInfo.getJobId() + ", d2d: " + jRpsJobInfo.getD2dNodeName() + ", d2dGUID:" + jRpsJobInfo.getD2duuid());
		// getJobType is overridden to return 24, so this always stores 24.
		jobType = this.getJobType();
		
		jobID = jRpsJobInfo.getJobId();
		
		this.d2duuid = jRpsJobInfo.getD2duuid();
		this.d2dServerName = jRpsJobInfo.getD2dNodeName();
		this.rpsServerName = RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo().GetD2DName();
		this.rpsuuid = RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo().getClientUUID();
		this.policyID = model.getTargetPolicyUUID();	
		this.isManual = model.isManual();
		// A failed policy lookup is only logged, which leaves dataStoreID unset and the job info
		// without archive settings.
		try{
			RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(policyID);
			if(policy != null){
				this.dataStoreID = policy.getRpsSettings()
						.getRpsDataStoreSettings().getDataStoreName();
				jRpsJobInfo.setArchiveInfo(getArchiveInfo(policy.getFileCopyConfiguration()));
			}
		}catch(Exception e){
			logger.error(e.getMessage(),e);
		}
		
		this.planID = jRpsJobInfo.getSrcPlanUUID();
		this.targetPlanUUID = jRpsJobInfo.getTargetPlanUUID();
		this.timestamp = System.currentTimeMillis();
		
		this.jRpsJobInfo = jRpsJobInfo;
		
		this.isFromSpog = isFromSpog();
	}
	
	/**
	 * Walks the client list of every data store and returns the flag of the first client whose
	 * policy UUID and client UUID both match, ignoring case. Returns false when there are no data
	 * stores or no client matches.
	 */
	private boolean isFromSpog(){
		List<RPSDataStoreInfo> dsList = RPSCommonFunction.getInstance().GetRPSRole().getDataStoreInfoList();
		
		if(dsList == null || dsList.isEmpty())
			return false;

		
		for(RPSDataStoreInfo ds : dsList){
			List<RPSD2DServerInfo> clientList =
					RPSCommonFunction.getInstance().GetRPSRole().getD2DList(ds.getDataStoreUUID());
			
			if(clientList == null)
				continue;
			
			for(RPSD2DServerInfo client : clientList){
				if(client.GetPolicyUUID().equalsIgnoreCase(this.policyID) && client.getClientUUID().equalsIgnoreCase(d2duuid)){
					return client.isFromSpog();
				}
			}
		}
		
		
	
		return false;
	}

	public RPSReplicationInBoundJob() {
		logger.info("RPSReplicationInBoundJob()...");
		jobType = this.getJobType();
	}

	/**
	 * Three gates run in order: the lock, then authentication, then the run command. A stop
	 * command goes to the client at the first one that fails.
	 */
	@Override
	public long launchJob() {
		boolean bLogin = false;

		RPSNativeFacade rpsFacade = RPSCommonService.getInstance().getRPSNativeFacade();
		logger.info("+++ Replication job in begin work!!  jobType: " + jobType + ", jobID:" + jobID + ", d2d: " + d2dServerName + " d2dGUID:" + d2duuid);
		//If the lock between data node jobs and other jobs can't be taken,
		//tell the client to stop and report error code -998.
		if(!this.tryRWLockBetweenDNJobAndOtherJobs())
		{
			rpsFacade.rpsSendClientJobStopCmdOnJobArrival(jRpsJobInfo, RPSRepCommonValue.RPSRepStopReason_PURGING);
            return ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS;
		} 

		// Any exception from either validator counts as an authentication failure, because bLogin
		// stays false.
		try {
			if(jRpsJobInfo.isMspUser()){
				RPSMSPService.validateMSPUser(jRpsJobInfo.getUserName(), jRpsJobInfo.getPassword());
			}else{
				CommonService.getInstance().validateUser(jRpsJobInfo.getUserName(),jRpsJobInfo.getPassword(), jRpsJobInfo.getDomain());
			}
			bLogin = true;
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
		
		if (!bLogin) {
			rpsFacade.rpsSendClientJobStopCmdOnJobArrival(jRpsJobInfo, RPSRepCommonValue.RPSRepStopReason_AUTHENTICATION_FAILED);
			logger.info("Authentication failed for user : " + jRpsJobInfo.getUserName());
			return -1L;
		}
			
		// Returns 0 only when the native facade accepts the run command; otherwise -1.
		if (rpsFacade.rpsSendClientJobRunCmdOnJobArrival(jRpsJobInfo))
		{
			logger.info("RPSReplicationInBoundJob successfully start, jobid : " + jRpsJobInfo.getJobId());
			return 0L;
		}
		
		logger.info("RPSReplicationInBoundJob failed to start, jobid : " + jRpsJobInfo.getJobId());
		
		return -1L;
	}
	
	@Override
	public void run() {
		logger.info("Begin to start RPS Replication in-bound job : " + this.jobID);
		
		super.run();
	}
	
	@Override
	protected void afterComplete(FlashJobMonitor monitor){
		sendEmail(monitor,false);
	}
	
	@Override 
	protected FlashJobMonitor getJobMonitor(FlashJobMonitor jJM,long jobMonitorHandle){
		// The base monitor may be null or may not be a JobMonitor; in either case it is returned
		// without the flag.
		FlashJobMonitor monitor = super.getJobMonitor(jJM,jobMonitorHandle);
		if(monitor != null && monitor instanceof JobMonitor)
		{
			((JobMonitor)monitor).setReplicateFromArcserveCloud(isFromSpog);
		}
		return monitor;
	}
	
	@Override
	protected void sendEmail(FlashJobMonitor monitor, boolean missed){
		// No email when there is no policy or when the policy ID is the fixed pseudo ID.
		if(StringUtil.isEmptyOrNull(policyID)){
			return;
		}
		if(policyID.equalsIgnoreCase("RevRep_In_Pseudo_PolicyID")){
			return;
		}
		super.sendEmail(monitor, missed);
	}
	
	@Override
	protected Observer[] getObservers() {
		return observers;
	}

	@Override
	public long getJobType() {
		// replication in-bound task type
		return 24L;
	}

	@Override
	public String getRpsuuid() {
		return jRpsJobInfo.getSourceRpsUUID();
	}
	
    @Override
    protected int addToWaitingQueue()
    {
    	// A positive result is treated as queued and tells the client the job count limit was
    	// exceeded. Any other value except jobQueueSuccess is treated as a failure and reported as
    	// a duplicate. Both send stop commands, so the client does not keep waiting on this side.
    	int ret = super.addToWaitingQueue();
    	
    	if(ret > 0)
    	{
    		logger.info("Replication in-bound job : " + jRpsJobInfo.getJobId() + " is waiting, inform client the waiting status");
    		RPSCommonService.getInstance().getRPSNativeFacade().rpsSendClientJobStopCmdOnJobArrival(jRpsJobInfo, RPSRepCommonValue.RPSRepStopReason_JOB_COUNT_EXCEED_LIMIT);
    	}
        else if(ret != RPSJobQueueErrorCode.jobQueueSuccess)
        {
        	logger.info("Replicatin in-bound job: " + jRpsJobInfo.getJobId() + " add to waiting queue failed, inform client the failed status");
        	RPSCommonService.getInstance().getRPSNativeFacade().rpsSendClientJobStopCmdOnJobArrival(jRpsJobInfo, RPSRepCommonValue.RPSRepStopReason_REP_JOB_IN_DUP);
        }
    	
    	return ret;
    }
    
	@Override
	protected boolean enableEmailAlert(
			RpsEmailAlertSettings emailAlertSetting, FlashJobMonitor monitor,boolean missed) {
		// Missed jobs depend only on the missed-job setting. Otherwise, a status other than
		// finished needs the general email setting, and a finished status needs the success
		// setting. For example, a finished job with only the general setting enabled sends
		// nothing.
		boolean send = false;
		
		if(missed){
			if(emailAlertSetting.isEnableEmailOnMissedJob()){
				send= true;
			}
		}else{
			if( (emailAlertSetting.isEnableEmail() && monitor.getJobStatus()!=MergeJobStatus.EJS_JOB_FINISH.getValue()) || 
				(emailAlertSetting.isEnableEmailOnSuccess() && monitor.getJobStatus()==MergeJobStatus.EJS_JOB_FINISH.getValue()) ){
				send= true;
			}
		}
		return send;
	}
    
	@Override
	public void afterLaunchFailed(long result){
		super.afterLaunchFailed(result);
		// Sends the missed-job email with a null monitor, which enableEmailAlert leaves untouched
		// when missed is true.
		sendEmail(null,true);
	}
    
	/**
	 * A null configuration yields a default object. When copy-after-backup is on, "Advanced" mode
	 * uses schedule type 2 and copies the daily, weekly and monthly flags. Any other mode uses
	 * type 1, clears those flags and copies the after-N-backups count.
	 */
	private JJobScriptArchiveInfo getArchiveInfo(ArchiveConfiguration fileCopyConfig){
		JJobScriptArchiveInfo archiveInfo = new JJobScriptArchiveInfo();
		if(fileCopyConfig != null){
			archiveInfo.setbFileCopyFeatureEnabled(fileCopyConfig.
							isbArchiveAfterBackup());
			if(fileCopyConfig.isbArchiveAfterBackup()){
				if("Advanced".equalsIgnoreCase(fileCopyConfig.
						getStrScheduleMode())){
					archiveInfo.setDwFileCpySchType(2);
					archiveInfo.setbDailyBackup(
							fileCopyConfig.isbDailyBackup());
					archiveInfo.setbWeeklyBackup(
							fileCopyConfig.isbWeeklyBackup());
					archiveInfo.setbMonthlyBackup(
							fileCopyConfig.isbMonthlyBackup());
				}else{
					archiveInfo.setDwFileCpySchType(1);
					archiveInfo.setbDailyBackup(false);
					archiveInfo.setbWeeklyBackup(false);
					archiveInfo.setbMonthlyBackup(false);
					archiveInfo.setDwSubmitArchiveAfterNBackups(
							fileCopyConfig.getiArchiveAfterNBackups());
				}
			}
		}
		
		return archiveInfo;

	}
}
