/*
 * Base class for scheduled RPS jobs, covering scheduling, resume, monitoring and clean-up. A
 * Quartz trigger calls execute, which reads the node, policy and data store from the JobDataMap.
 * run then gets a job ID and joins RPSJobQueue's waiting queue, and startRunning drives
 * jobRunning. jobRunning polls the native job monitor until the job ends or times out, then calls
 * afterComplete, cleanup and updateJobStatus to notify observers. The job's fields are saved to an
 * RPSJobContext file so that resumeActiveJobs can rebuild jobs the native layer still reports
 * after a restart. jobExit releases the job lock, wakes threads waiting on jobLock, frees the data
 * store read/write lock and deletes the saved file.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSContext;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.common.RPSJobEmailGenerator;
import com.ca.arcflash.rps.common.RPSSessionGroup;
import com.ca.arcflash.rps.webservice.data.RPSJobInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.data.policy.RpsEmailAlertSettings;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.job.RPSRepCommonValue;
import com.ca.arcflash.rps.webservice.job.RPSSimpleJobLock;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.service.RPSBaseJobService;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.service.RPSJobMonitorService;
import com.ca.arcflash.rps.webservice.util.RPSActivityLogUtil;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;
import com.ca.arcflash.service.common.ActivityLogSyncher;
import com.ca.arcflash.service.jni.model.JJobContext;
import com.ca.arcflash.service.jni.model.JMergeActiveJob;
import com.ca.arcflash.service.mail.EmailGenerator;
import com.ca.arcflash.service.util.EmailHelper;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.job.rps.JobSourceInfo;
import com.ca.arcflash.webservice.edge.email.CommonEmailInformation;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@SuppressWarnings({ "unchecked", "rawtypes" })
public abstract class AbstractRPSJob extends Observable implements Job, Runnable {
	// Creation time of this object; it is saved with the job and replaced from the context on
	// resume.
	protected Date initTime = Calendar.getInstance().getTime();
    // Identity that stays the same across a restart: it is saved to disk, copied onto the resumed
    // job and set as the job UUID on the monitor and on queue status updates.
    protected String jobIdentity = UUID.randomUUID().toString();
	private static final Logger logger = Logger.getLogger(AbstractRPSJob.class);

	// Three minutes in milliseconds; isInScheduledTimeRange uses it to expire type 24 jobs.
	protected static final long DEFAULT_TIMEOUT = 180000;

	// Launch error code that afterLaunchFailed handles apart from the others: it logs a "skipped
	// because another job is running" message instead of a launch failure.
	public static final long ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS = -998;
	
	protected RPSSessionGroup sessionGroup;
	protected String d2dServerName;
	protected String rpsServerName;
	protected String d2duuid;
	protected String rpsuuid;
	protected long jobID = 0;
	protected long jobType = 0;
	protected String policyID;
	protected String dataStoreID;
	protected String planID;
	protected String targetPlanUUID;
	protected String dataStoreName;
	protected String jobStatusSyncUuid = UUID.randomUUID().toString(); 
	protected boolean isVM = false;
	protected int protectType;
	protected boolean isLinux = false;
	protected long jobFlag;
	protected StringBuffer scriptPath = new StringBuffer();
	// Job ID used in the activity log and on the monitor. isJobIdAvailable sets it to jobID, and
	// on resume it is restored from the saved job ID.
	protected long shrmemid;

	// Stays -1 until updateJobStatus copies the final monitor status into it.
	protected long jobStatus = -1;
	// Native monitor handle; 0 means none. releaseJobMonitor frees it only when it is positive.
	protected long jobMonitorHandle = 0;
	// Set when jobRunning starts; getJobMonitor measures its minutes-without-progress timeout from
	// here.
	long startTime = 0;
	// Threads waiting on this object are woken by jobExit when the job finishes.
	protected Object jobLock = new Object();
	protected long jobPhase = 0;
	protected boolean isJobResume = false;
	protected String jobUUID = UUID.randomUUID().toString();

	protected int jobMethod = 0;
	protected long timestamp;

	// Nodes covered by the delete-nodes read/write lock. tryRWLockBetweenDNJobAndOtherJobs fills
	// it, and for type 51 it is restored from the saved purged-node list.
	protected List<String> nodesUUID = new ArrayList<String>();
	
	protected long fireTime;	
	protected boolean isManual = false;
	
	// Default hook that always succeeds; subclasses that need exclusive running override it
	// together with releaseJobLock.
	protected boolean getJobLock() {
		return true;
	}

	protected void releaseJobLock() {
	}

	// Called once, after the monitoring loop ends and before cleanup, with the last monitor, which
	// may be null.
	abstract protected void afterComplete(FlashJobMonitor jobMonitor);

	// Subclass decides whether sendEmail should go ahead for these settings and this outcome.
	abstract protected boolean enableEmailAlert(RpsEmailAlertSettings setting,
			FlashJobMonitor monitor, boolean isMissed);

	// Observers that run registers before queueing; updateJobStatus notifies them with the final
	// monitor.
	abstract protected Observer[] getObservers();
	
	// Records whether tryRWLockBetweenDNJobAndOtherJobs got the lock, so that release happens only
	// after a successful acquire.
	private  boolean hasLockedRWJobs =  false;	
	
	private boolean isReplicateToArcserveCloud;
	private String hybridStoreName;
	
	
	public boolean isReplicateToArcserveCloud() {
		return isReplicateToArcserveCloud;
	}

	public void setReplicateToArcserveCloud(boolean isReplicateToArcserveCloud) {
		this.isReplicateToArcserveCloud = isReplicateToArcserveCloud;
	}

	public String getHybridStoreName() {
		return hybridStoreName;
	}

	public void setHybridStoreName(String hybridStoreName) {
		this.hybridStoreName = hybridStoreName;
	}

	protected void printJobErrorLog(String msg) {
		logger.error("RPS job error :" + msg + "Job ID: " + jobID
				+ "Job Type: " + getJobType() + "Policy ID :" + policyID
				+ "Ds ID: " + dataStoreID);
	}

	// Quartz entry point that only fills the fields from the JobDataMap. The plan UUID is looked
	// up from the policy, and the VM flag and protect type come from the role's node record. A
	// missing manual flag means false, and a node missing from the role only logs an error,
	// leaving isVM false.
	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.info("Begin to get parameters of RPS job...");
		JobDetail jobDetail = context.getJobDetail();
		jobID = jobDetail.getJobDataMap().getLong(RPSBaseJobService.JOB_ID);
		d2dServerName = jobDetail.getJobDataMap().getString(RPSBaseJobService.D2D_SERVER_NAME);
		rpsServerName = jobDetail.getJobDataMap().getString(RPSBaseJobService.RPS_SERVER_NAME);
		policyID = jobDetail.getJobDataMap().getString(RPSBaseJobService.RPS_POLICY_ID);

		d2duuid = getStringFromDataMap(jobDetail.getJobDataMap(), RPSBaseJobService.D2D_SERVER_UUID);
		rpsuuid = getStringFromDataMap(jobDetail.getJobDataMap(), RPSBaseJobService.RPS_SERVER_UUID);
		dataStoreName = getStringFromDataMap(jobDetail.getJobDataMap(), RPSBaseJobService.RPS_DATA_STORE_NAME);
		dataStoreID = getStringFromDataMap(jobDetail.getJobDataMap(), RPSBaseJobService.RPS_DATA_STORE_UUID);
		planID = RPSPolicyManager.getInstance().getPlanUUIDByPolicy(policyID);
		isManual = !jobDetail.getJobDataMap().containsKey(RPSBaseJobService.FLAG_ISMANUAL) ?
				false : jobDetail.getJobDataMap().getBooleanValue(RPSBaseJobService.FLAG_ISMANUAL);
		
		RPSD2DServerInfo node = RPSCommonFunction.getInstance().GetRPSRole().getD2D(dataStoreID, d2duuid);
		if (node == null) {
			logger.error("Failed to get D2D information");
		} else {
			isVM = node.isVM();
			protectType = node.getProtectType();
		}

		// The scheduled fire time is kept separately from the wall-clock time at which the job
		// actually runs.
		fireTime = context.getFireTime().getTime();
		jobType = getJobType();
		logger.info("Executing " + RPSCommonUtil.jobType2String(jobType) + " for " + d2dServerName + ", jobID= " + jobID + ", policyID= " + policyID);
	}
		
	// Returns "" when the key is absent or its value is null or empty, so callers never get null
	// for these IDs.
	protected String getStringFromDataMap(JobDataMap map, String key) {
		if(map.containsKey(key)) {
			if(StringUtil.isEmptyOrNull(map.getString(key))) {
				return "";
			}
			return map.getString(key);
		}
		return "";
	}
		
	// A positive jobID means the job is being resumed, so the existing ID is reused and a monitor
	// handle is attached. Otherwise the native layer hands out a new ID, which becomes both jobID
	// and shrmemid. Both paths return true.
	protected boolean isJobIdAvailable() {
		if(jobID > 0){
			shrmemid = jobID;		
			logger.info("Resume jobid(shrmemid): " + shrmemid + ", jobType: "
					+ jobType + ", client: " + d2dServerName + ".");
			jobMonitorHandle = getJobMonitorHandle(jobID);
		}
		else {
			shrmemid = jobID = RPSCommonService.getInstance().getRPSNativeFacade().getJobID();
			logger.info("Generate jobid(shrmemid): " + shrmemid + ", jobType: "
					+ jobType + ", client: " + d2dServerName + ".");
		}
		return true;
	}

	@Override
	public void run() {
        if (!isJobIdAvailable()) {
            return;
        }

		// Observers must be registered before queueing, because the queue may start the job and
		// updateJobStatus notifies only those already added.
		addObservers(getObservers());
		int ret = addToWaitingQueue();
		logger.info("Add job to waiting queue jobid(shrmemid): " + shrmemid
				+ ", jobType: " + jobType + ", client: " + d2dServerName + ". ret: " + ret);
	}

	// Creates a fresh monitor handle for jobID and returns 0, which isLaunchSuccess treats as
	// success; subclasses add the real launch.
	public long launchJob() {		
		jobMonitorHandle = this.getJobMonitorHandle(jobID);
		logger.info("launch job, type:" + this.getJobType() + ", jobid:" + jobID + ", jobMonitor:" + jobMonitorHandle);	
		return 0;
	}
	

	// Writes an activity-log entry for a failed launch. For the read/write-lock error, only job
	// types that run on the server log anything, and a missing data store name is first looked up
	// from the data store status. For other errors, type 22 with any of the four listed
	// replication errors always logs an error. A server-side job with a shrmemid logs a warning,
	// and everything else logs an error.
	public void afterLaunchFailed(long errorCode) {
		logger.warn(RPSCommonUtil.jobType2String(jobType) + " launch failed. jobId: " + shrmemid + ", errorCode: " + errorCode);
		
		String message = null;
		if(errorCode == ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS) {
			if(RPSCommonUtil.isJobRunningOnServer(jobType)) {
				if(dataStoreName == null || dataStoreName.equals("")) {
					DataStoreStatusListElem []dataStoreStatusListElem = RPSDataStoreManager.getInstance().getDataStoreStatus(dataStoreID);
					if(dataStoreStatusListElem != null && dataStoreStatusListElem.length > 0) {
						dataStoreName = dataStoreStatusListElem[0].getDataStoreSetting().getDisplayName();
					}									
				}
				message = WebServiceMessages.getResource("RPSJobOnDataStoreSkippedBecauseOtherJobRunning", RPSCommonUtil.jobType2String(jobType), dataStoreName);	
				RPSActivityLogUtil.writeErrALog(jobID, message, MessageIDEnum.MsgID_rpsjobondatastoreskippedbecauseotherjobrunning, (d2duuid == null ? "" : d2duuid), jobType);
			}
		} else {
			message = WebServiceMessages.getResource("jobFailToLaunch", RPSCommonUtil.jobType2String(jobType), this.getD2dServerName());
			
			if(jobType == 22L &&
					(errorCode == RPSRepCommonValue.repLaunchErrorCannotConnectRemote || 
					 errorCode == RPSRepCommonValue.repLaunchErrorVersion ||
					 errorCode == RPSRepCommonValue.repLaunchErrorPlanDisabled ||
					 errorCode == RPSRepCommonValue.repLaunchOneDriveErrorVersion)) {
				RPSActivityLogUtil.writeErrALog(jobID, message, MessageIDEnum.MsgID_jobfailtolaunch, d2duuid, jobType);
			} else if (shrmemid > 0 && RPSCommonUtil.isJobRunningOnServer(jobType)) {
				RPSActivityLogUtil.writeWarnALog(shrmemid, MessageIDEnum.MsgID_jobfailtolaunch, message);
			} else {
				RPSActivityLogUtil.writeErrALog(jobID, message, MessageIDEnum.MsgID_jobfailtolaunch, d2duuid, jobType);
			}
		}
	}


	// Order matters: the job lock is released before waiters on jobLock are woken, so woken
	// threads can take it. The data store read/write lock is freed next, and the queue file is
	// deleted last so that a crash before this point still leaves the job resumable.
	protected void jobExit() {
		releaseJobLock();
		synchronized (jobLock) {
			jobLock.notifyAll();
		}
		releaseRWLockBetweenDNJobAndOtherJobs();
		removeJobFromDisk(RPSCommonUtil.getRPSJobQueueFile(this));
		logger.info("Release lock and notify");
	}

	// A resumed job did not go through the normal queue path, so it takes the job lock again here
	// before monitoring.
	public void startRunning() throws InterruptedException {
		if (isJobResume()) {
			this.getJobLock();
		}
		this.jobRunning(shrmemid);
	}

	protected FlashJobMonitor getJobMonitor(long jobMonitorHandle) {
		return RPSJobMonitorService.getInstance().getJobMonitor(jobMonitorHandle);
	}

	// Copies this job's identity onto the monitor before it is published. A name with "@" after
	// the first character, such as "vm1@host", is reported as "vm1" with d2duuid set as the VM
	// instance UUID. Any other name is used as it is, with d2duuid as the agent UUID. The agent
	// node name falls back to the server name when it is blank.
	protected void setJobRelevantInfo(FlashJobMonitor jJM) {
		if (jJM != null) {
			jJM.setJobId(shrmemid);
			if (!StringUtil.isEmptyOrNull(d2dServerName)) {
				int index = d2dServerName.indexOf("@");
				if (index > 0) {
					jJM.setD2dServerName(d2dServerName.substring(0, index));
					jJM.setVmInstanceUUID(d2duuid);
				} else {
					jJM.setD2dServerName(d2dServerName);
					jJM.setD2dUuid(d2duuid);
				}
			}
			if (StringUtil.isEmptyOrNull(jJM.getAgentNodeName())) {
			    jJM.setAgentNodeName(jJM.getD2dServerName());
            }
			jJM.setServerNodeName(rpsServerName);
			jJM.setJobType(getJobType());
			jJM.setDataStoreUUID(dataStoreID);
			jJM.setPlanUUID(planID);
			jJM.setTargetPlanUUID(targetPlanUUID);
			jJM.setJobUUID(jobIdentity);
			jJM.setRpsDataStoreName(dataStoreName);
		}
	}
	
	// Fills a missing policy ID, data store and node name from the monitor. The data store is
	// taken from the policy, and its internal name becomes dataStoreID while its display name
	// becomes dataStoreName.
	protected void initRPSInfoFromJobMonitor(FlashJobMonitor jJM) {
		//policyID is empty, take it from the job monitor
		if(StringUtil.isEmptyOrNull(policyID) && jJM instanceof JobMonitor) {
			policyID = jJM.getRpsPolicyUUID();
			DataStoreSettingInfo datastore = 
					RPSPolicyManager.getInstance().getDataStore4Policy(policyID);
			if (datastore != null) {
				dataStoreID = datastore.getDatastore_name();
				dataStoreName = datastore.getDisplayName();
			}			
		}
		if(StringUtil.isEmptyOrNull(d2dServerName) && jJM != null) {
			d2dServerName = jJM.getD2dServerName();
		}
	}

	// Poll counter; with debug logging on, the full monitor is printed on every fifth call (the
	// counter runs 0 to 4, then prints and resets).
	private int debugCount = 0;
	// Get and update job monitor
	protected FlashJobMonitor getJobMonitor(FlashJobMonitor jJM, long jobMonitorHandle) {
		// The jJM argument is replaced by a fresh read from the handle, so each poll sees current
		// native state.
		jJM = getJobMonitor(jobMonitorHandle);
		initRPSInfoFromJobMonitor(jJM);
		// initialize the job monitor
		setJobRelevantInfo(jJM);

		long current = System.currentTimeMillis();
		// Whole minutes since jobRunning started; integer division makes 10 min 59 s count as 10.
		long duration = (current - startTime)/1000/60;
		// print debug details only every few polls to avoid too frequent output
		if (logger.isDebugEnabled()) {
			if (debugCount > 3) {
				logger.debug(CommonUtil.detailString(jJM));
				debugCount = 0;
			} else {
				debugCount ++;
			}
		}
		// A job with no monitor or still at phase 0 after more than 10 minutes is treated as never
		// started. It is cleaned up, and null tells jobRunning to stop polling. A valid monitor is
		// pushed to the monitor service on every poll.
		if (duration > 10 && (jJM == null || jJM.getJobPhase() == 0)) {
			logger.info(duration + " min passed for job:" + shrmemid);
			logger.debug("Clean up and notify for timeout job monitor");
			cleanup(jJM);
			return null;
		} else if (isValidJobMonitor(jJM)) {
			logger.debug(jJM);
			RPSJobMonitorService.getInstance().updateJobMonitor(policyID,
			        d2duuid, jJM, true);
		}
		return jJM;
	}

	// Only monitors with a positive job ID, a non-negative type and a positive phase are
	// published. Type 11 at phase 176 or 177 is also held back.
	protected boolean isValidJobMonitor(FlashJobMonitor jobMonitor) {
		if (jobMonitor == null) {
			return false;
		} else if (jobMonitor.getJobId() <= 0
				|| jobMonitor.getJobType() <0
				|| jobMonitor.getJobPhase() <=0) {
		    logger.warn("JobMonitor is not valid, no need to update and sync");
		    if (logger.isDebugEnabled()) {
		        logger.debug("JobMonitor is " + jobMonitor);
		    }
			return false;
		} else if ( jobMonitor.getJobType() == 11L &&
				 (jobMonitor.getJobPhase() == 176L || jobMonitor.getJobPhase() == 177L) ) {
			return false;
		} else {
			return true;
		}
	}

	// Removes the monitor from the service, frees the native handle, then runs jobExit's lock and
	// file clean-up.
	public void cleanup(FlashJobMonitor jJM) {
		RPSJobMonitorService.getInstance().removeJobMonitor(d2duuid, jJM);
		this.releaseJobMonitor();
		jobExit();
	}

	protected synchronized void releaseJobMonitor() {
		if (jobMonitorHandle > 0) {
			// The service's return value replaces the handle, so a second call acts on whatever
			// the release returned.
			jobMonitorHandle = RPSJobMonitorService.getInstance().releaseJobMonitorHandle(jobMonitorHandle);
		}
	}

	protected long getJobMonitorHandle(long id) {
		long jobMonitorHandle = RPSCommonService.getInstance().getRPSNativeFacade().createJobMonitor(id);
		logger.debug("Job monitor handle:" + jobMonitorHandle);
		return jobMonitorHandle;
	}

	public long getJobType() {
		return this.jobType;
	}

	public String getRPSPolicyUUID() {
		return this.policyID;
	}

	// Queue status update keyed by node, data store, type and jobIdentity; a job ID is attached
	// only when it is positive.
	protected void updateRPSJobInfo(RPSJobInfo.RPSJobStatus status, long jobId) {
		RPSJobInfo context = new RPSJobInfo(d2duuid, dataStoreID, jobType);
		context.setJobIdentity(getJobIdentity());
		context.setJobStatus(status);
		if(jobId > 0) {
			context.setJobId(jobId);
		}
		RPSJobQueue.updateJobStatus(context);
	}

	// Polls every 3 seconds until the job is done or getJobMonitor gives null on timeout. The
	// queue status moves from ToRun to Running on the first non-null monitor. Errors while polling
	// are logged and polling goes on, but an interrupt during the sleep ends the method.
	// Afterwards the status is set to Completed, then afterComplete, cleanup and observer
	// notification run in that order.
	protected void jobRunning(long shrmemid) throws InterruptedException {
		logger.info("Job running: " + this.jobID + ", Node: "
						+ d2dServerName + ", Type: "
						+ this.jobType);
		FlashJobMonitor jJM = new FlashJobMonitor();
		startTime = System.currentTimeMillis();

		RPSJobInfo.RPSJobStatus status = RPSJobInfo.RPSJobStatus.ToRun;
		updateRPSJobInfo(status, jobID);
		while (true) {
			try {
				jJM = getJobMonitor(jJM, jobMonitorHandle);
				if (jJM == null) {
					break;
				}
				logger.debug("Job running status monitor : JobID:"
						+ this.jobID + ", Node: " + d2dServerName
						+ ", JobType: " + jJM.getJobType()
						+ ", JobPhase: " + jJM.getJobPhase() + ", JobStatus: "
						+ jJM.getJobStatus());
				if (jJM != null) {
					// The cloud flag and store name are set on each fresh monitor, because every
					// poll builds a new object.
					jJM.setReplicateToArcserveCloud(isReplicateToArcserveCloud());
					jJM.setHybridStoreName(getHybridStoreName());
					if(status == RPSJobInfo.RPSJobStatus.ToRun) {						
						status = RPSJobInfo.RPSJobStatus.Running;						
						updateRPSJobInfo(status, jobID);
					}
					if (isJobDone(jJM.getJobPhase(), jJM.getJobStatus())) {
						// The finished monitor is published once more so that clients see the end
						// state before clean-up removes it.
						jJM.setFinished(true);
						RPSJobMonitorService.getInstance().updateJobMonitor(policyID,
								d2duuid, jJM, true);

						// Activity logs are synced and the method waits 5 seconds so that the
						// final monitor stays visible for a while before it is removed.
						ActivityLogSyncher.getInstance().sync(null);
						Thread.sleep(5000);
						logger.info("Remove job monitor for " + d2dServerName
						        + ". jobType: " + jJM.getJobType()
								+ ", jobId: " + shrmemid
								+ ", jobPhase: " + jJM.getJobPhase()
								+ ", jobStatus: " + jJM.getJobStatus());
						break;
					}					
				}							
			} catch (Throwable e) {
				logger.error("get job monitor", e);
			}
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				logger.error("run()", e);
				throw e;
			}
		}

		updateRPSJobInfo(RPSJobInfo.RPSJobStatus.Completed, jobID);
		this.afterComplete(jJM);
		this.cleanup(jJM);
		this.updateJobStatus(jJM);
	}

	// Done when the phase is 32 or 191, or when the status is one of the finished statuses. For
	// example, phase 5 with status 3 counts as done.
	protected boolean isJobDone(long jobPhase, long jobStatus) {
		if (jobPhase == 32L ||
				jobPhase == 191L ||
				isJobFinishedWithStatus((new Long(jobStatus)).intValue())) {
			return true;
		}
		return false;
	}

	// Status values 1, 3, 4 and 7 count as final; any other value keeps the job running.
	protected boolean isJobFinishedWithStatus(int status) {
		switch (status) {
		case 1:
		case 3:
		case 4:
		case 7:
			return true;
		default:
			return false;
		}
	}

	protected void addObservers(Observer[] observers) {
		if (observers != null) {
			for (Observer o : observers)
				this.addObserver(o);
		}
	}

	// Records the final status and notifies observers even when the monitor is null, so observers
	// get called on the timeout path too. setChanged is needed, or notifyObservers does nothing.
	protected void updateJobStatus(FlashJobMonitor monitor) {
		try {
			if (monitor != null) {
				logger.info("update job monitor id : "
						+ monitor.getJobId() + " job : "
						+ RPSCommonUtil.jobType2String(monitor.getJobType()));
				jobStatus = monitor.getJobStatus();
			}
			this.setChanged();
			this.notifyObservers(monitor);
		} catch (Throwable t) {
			logger.error("Update job status failed : " + t.getMessage(), t);
		}
	}

	// Run after a service restart. It matches queue files on disk against jobs the native layer
	// still reports. If the active-job query fails, nothing is resumed or deleted. Client jobs are
	// skipped. Type 32 entries are matched against active merge jobs with the same ID and merge
	// type 65537, and other types by job ID. Entries with no match are deleted from disk.
	public static void resumeActiveJobs() {
		List<JJobContext> jobs = new ArrayList<JJobContext>();
		long ret = RPSCommonService.getInstance().getRPSNativeFacade().getRPSActiveJobs(jobs);

		String jobQueuePath = RPSCommonUtil.getRPSJobQueuePath();
		List<AbstractRPSJob> list = RPSJobQueue.loadJobQueue(jobQueuePath, false);

		List<JMergeActiveJob> mergeInfo = RPSCommonService.getInstance().getRPSNativeFacade().getActiveMergeJobInfo();

		if (ret != 0) {
			logger.error("get rps active jobs failed : " + ret);
		} else {
			for (AbstractRPSJob rpsJob : list) {
				boolean isFinished = true;
				if(rpsJob instanceof RPSBaseClientJob) {
					continue;
				}
				// for rps merge job
				if (rpsJob.getJobType() == 32L)  {
					for (JMergeActiveJob merge : mergeInfo) {
						// resume rps merge job
						if (merge.getJobId() == rpsJob.getJobID() &&
								merge.getJobType() == 65537) {
							resumeRPSMergeJob(merge, rpsJob);
							isFinished = false;
							break;
						}
					}
				} else {
					for (JJobContext j : jobs) {
						if (j.getDwJobId() == rpsJob.getJobID()) {
							resumeActiveJobs(j, rpsJob);
							// job is running
							isFinished = false;
							break;
						}
					}
				}

				if (isFinished) {
					// job is no longer active, remove it from disk
					rpsJob.removeJobFromDisk(RPSCommonUtil.getRPSJobQueueFile(rpsJob));
				}
			}
		}
	}

	// The merge job is built from the native merge record, and its plan, server and data store
	// fields are copied from the queued entry.
	private static void resumeRPSMergeJob(JMergeActiveJob merge, AbstractRPSJob rpsJob) {
		RPSMergeJob job = new RPSMergeJob(merge);
		job.isJobResume = true;
		job.jobType = rpsJob.getJobType();
		job.policyID = rpsJob.getRPSPolicyUUID();
		job.rpsuuid = rpsJob.getRpsuuid();
		job.rpsServerName = rpsJob.getRpsServerName();
		job.dataStoreID = rpsJob.getDataStoreUUID();
		job.dataStoreName = rpsJob.getDataStoreName();
		// The node name is taken from the current role data, or from the queued entry if the node
		// is no longer in the role data.
		RPSD2DServerInfo node = RPSCommonFunction.getInstance().GetRPSRole().getD2D(rpsJob.getDataStoreUUID(), rpsJob.getD2duuid());
		job.d2dServerName = node != null ? node.GetD2DName() : rpsJob.getD2dServerName();
		job.runAfterRestartWebService();
	}

	// Chooses the subclass from the native job type; several catalog types (11, 15, 16, 20) all
	// resume as RPSFsCatalogJob. Unknown types are only logged, and their queue file stays on
	// disk. The queued identity is carried over so that status updates match the existing queue
	// entry.
	private static void resumeActiveJobs(JJobContext j , AbstractRPSJob rpsJob) {
		AbstractRPSJob job = null;
		if (j.getDwJobType() == 22L) {
			job = new RPSReplicationJob();
		} else if (j.getDwJobType() == 24L) {
			job = new RPSReplicationInBoundJob();
		} else if (j.getDwJobType() == 43L) {
			job = new RPSSeedingOutBoundJob();
		} else if (j.getDwJobType() == 44L) {
			job = new RPSSeedingInBoundJob();
		} else if (j.getDwJobType() == 51L) {
			job = new RPSDeleteNodesJob();
		} else if(j.getDwJobType() == 8L) {
			job = new RPSFileCopyJob();
		} else if(j.getDwJobType() == 70L) {
			job = new RPSFileArchiveJob();
		} else if(j.getDwJobType() == 9L) {
			job = new RPSFileCopyPurgeJob();
		} else if(j.getDwJobType() == 11L 
				|| j.getDwJobType() == 16L
				|| j.getDwJobType() == 15L
				|| j.getDwJobType() == 20L) {
			job = new RPSFsCatalogJob();
		} else {
			logger.warn("Invalid job type " + j.getDwJobType());
			return;
		}
		job.jobIdentity = rpsJob.getJobIdentity();
		resumeActiveJobs(job, j);
	}

	// setJobContext runs first so that the job carries the native ID, node and type when its queue
	// file is looked up. The saved context then overwrites those fields. If reading fails, the
	// context is null and the native values stay. Type 51 also restores its purged-node list, and
	// run() puts the job back in the waiting queue.
	private static void resumeActiveJobs(AbstractRPSJob job, JJobContext context) {
		if (job == null) {
			logger.error("Unsupport job id: " + context.getDwJobId() + " Type : " + context.getDwJobType());
			return;
		}
		job.setJobContext(context);
		job.isJobResume = true;

		RPSJobContext jobContext = null;
		try {
			RPSContext rpsContext = RPSContext.newInstance(RPSJobContext.class);
			jobContext = (RPSJobContext) rpsContext.deserializedFromDisk(RPSCommonUtil.getRPSJobQueueFile(job));
		} catch (JAXBException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		job.setJobValueByContext(jobContext);
		if(job.jobType == 51L && jobContext != null) {
			job.nodesUUID = jobContext.getPurgedNodes();
		}

		try {
			 job.run();
		} catch (Exception e) {
			logger.error(e);
		}
	}

	protected void setJobContext(JJobContext context) {
		jobID = context.getDwJobId();
		// The node UUID comes from the native context in encrypted form.
		d2duuid = RPSCommonUtil.decryptStr(context.getD2dUUID());
		jobType = context.getDwJobType();
	}

	// Serialization errors are only logged, so a job whose file could not be written will not be
	// resumed after a restart.
	public void flushJobToDisk(String fileName) {
		try {
			RPSContext context = RPSContext.newInstance(RPSJobContext.class);
			context.serializedToDisk(getRPSJobContext(), fileName);
		} catch (Throwable t) {
			logger.error("Failed to serialize the job to disk");
		}
	}

	public void removeJobFromDisk(String fileName) {
		File file = new File(fileName);
		// Directories and missing paths are left alone; the result of the delete is not checked.
		if (file.exists() && file.isFile()) {
			file.delete();
		}
	}

	protected void loadFromContext(RPSJobContext context) {
		setJobValueByContext(context);
	}

	// Counterpart of setJobValueByContext; any field added here must also be restored there, or it
	// is lost on resume.
	protected RPSJobContext getRPSJobContext() {
		RPSJobContext context = new RPSJobContext();
		context.setInitTime(initTime);
		context.setD2dServerName(d2dServerName);
		context.setD2duuid(d2duuid);
		context.setDataStoreID(dataStoreID);
		context.setJobFlag(jobFlag);
		context.setJobID(jobID);
		context.setJobType(jobType);
		context.setPolicyID(policyID);
		context.setRpsServerName(rpsServerName);
		context.setRpsuuid(rpsuuid);
		context.setShrmemid(shrmemid);
		context.setJobIdentity(jobIdentity);
		context.setDataStoreName(dataStoreName);
		JobSourceInfo sourceInfo = new JobSourceInfo();
		sourceInfo.setVM(isVM);
		context.setJobSource(sourceInfo);
		context.setPlanID(planID);
		context.setManual(isManual);
		return context;
	}

	protected void setJobValueByContext(RPSJobContext context) {
		if (context == null) {
			logger.error("Resume job rpsjobcontext is null");
			return;
		}

		initTime = context.getInitTime();
		d2dServerName = context.getD2dServerName();
		d2duuid = context.getD2duuid();
		dataStoreID = context.getDataStoreID();
		jobFlag = context.getJobFlag();
		jobID = context.getJobID();
		jobType = context.getJobType();
		policyID = context.getPolicyID();
		rpsServerName = context.getRpsServerName();
		rpsuuid = context.getRpsuuid();
		// shrmemid is restored from the saved job ID, not from the saved shrmemid.
		shrmemid = context.getJobID();
		jobIdentity = context.getJobIdentity();
		dataStoreName = context.getDataStoreName();
		if (context.getJobSource() != null) {
			isVM = context.getJobSource().isVM();
		}
		planID = context.getPlanID();
		isManual = context.isManual();
	}

	protected String getD2DServerUUID4Job() {
		return null;
	}

	public String getD2duuid() {
		return d2duuid;
	}

	public String getRpsuuid() {
		return rpsuuid;
	}

	public long getJobFlag() {
		return this.jobFlag;
	}

	public String getDataStoreUUID() {
		return this.dataStoreID;
	}
	// Version of the first data store instance, or 0 when the data store is unknown.
	public long getDataStoreVersion(String dataStoreUUID) {
		// get data store version info
		DataStoreSettingInfo[] settings = RPSDataStoreManager.getInstance()
				.getDataStoreInstance(dataStoreUUID);
		if (settings == null || settings.length < 1) {
			logger.error("Data store information is empty : " + dataStoreUUID);
		} else {
			return settings[0].getVersion();
		}
		return 0;
	}

	public String getD2dServerName() {
		return d2dServerName;
	}

	public long getJobID() {
		return jobID;
	}

    public String getJobIdentity() {
        return this.jobIdentity;
    }

	public boolean isJobResume() {
		return this.isJobResume;
	}

	public String getDataStoreName() {
		return this.dataStoreName;
	}

	public boolean canStartMergeAfterDone() {
		return true;
	}

	public long getJobStatus() {
		return this.jobStatus;
	}

	public int getJobMethod() {
		return this.jobMethod;
	}

	public void setJobMethod(int jobMethod) {
		this.jobMethod = jobMethod;
	}

	protected int addToWaitingQueue() {
		return RPSJobQueue.addToWaitingQueue(this);
	}

	// Only type 24 jobs expire: they are in range only until DEFAULT_TIMEOUT has passed since
	// timestamp. For example, a timestamp set 200,000 ms ago exceeds 180,000 and gives false. All
	// other types are always in range.
	protected boolean isInScheduledTimeRange() {
	    if (jobType == 24L) {
	        if (System.currentTimeMillis() - timestamp > DEFAULT_TIMEOUT) {
                return false;
            }
	        return true;
	    }
	    return true;
	}

	// Native launch calls report success as 0; any other value is an error code for
	// afterLaunchFailed.
	public boolean isLaunchSuccess(long result) {
		if (result == 0)
			return true;
		return false;
	}

	public String getRpsServerName() {
		return rpsServerName;
	}

    // Prefers the stored plan and otherwise looks it up from the policy, so jobs resumed without a
    // saved plan still resolve one.
    public String getPlanID() {
        if (!StringUtil.isEmptyOrNull(planID)) {
            return planID;
        }
        return RPSPolicyManager.getInstance()
                .getPlanUUIDByPolicy(policyID);
    }

	public void setPlanID(String planID) {
        this.planID = planID;
    }

	public String getTargetPlanUUID() {
        return "";
    }

	public void setTargetPlanUUID(String targetPlanUUID) {
        this.targetPlanUUID = targetPlanUUID;
    }

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	// sends the email and also promotes the alert to the edge server
	protected void sendEmail(FlashJobMonitor monitor, boolean missed) {
		logger.debug("Enter sending mail");
		// A zero start time is set to the current time so that the email shows a start time.
		if (monitor != null && monitor.getStartTime() == 0) {
			monitor.setStartTime(new Date().getTime());
		}
		try {
			//when policyID is empty, cannot send email.
			if(StringUtil.isEmptyOrNull(policyID)) {
				return;
			}
			RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(policyID);
			if(policy == null) {
                logger.error("No rps policy for the job, cannot send email.");
				return;
			} else if(policy.getRpsSettings() == null) {
                logger.error("No email alert setting.");
                return;
			}
			RpsEmailAlertSettings emailAlertSetting = policy.getRpsSettings()
					.getRpsEmailAlertSettings();
			if (emailAlertSetting == null || !emailAlertSetting.isEnableSettings()) {
			    logger.error("No email alert setting or setting is not enabled");
			    return;
			}
			// The subclass decides whether this outcome triggers an alert; nothing is sent or
			// promoted when it declines.
			boolean send = enableEmailAlert(emailAlertSetting, monitor, missed);
			if (send) {
				// decrypt the password
				String mailPassword = emailAlertSetting.getMailPassword();
				String proxyPassword = emailAlertSetting.getProxyPassword();
				// The stored passwords are decrypted and written back into the settings object
				// before it is given to EmailHelper.
				if (!StringUtil.isEmptyOrNull(mailPassword)) {
					emailAlertSetting.setMailPassword(RPSCommonService.getInstance().getRPSNativeFacade().decrypt(mailPassword));
				}

				if (!StringUtil.isEmptyOrNull(proxyPassword)) {
					emailAlertSetting.setProxyPassword(RPSCommonService.getInstance().getRPSNativeFacade().decrypt(proxyPassword));
				}

				int num_jobStatus = 0;
                if (missed) {
                    // A missed job has no real monitor status, so the fixed value 10000 is passed
                    // as the status for the edge alert.
                    num_jobStatus = 10000;
                } else {
                    num_jobStatus = (int) monitor.getJobStatus();
                }

				EmailGenerator emailGenerator = new RPSJobEmailGenerator(this,
						monitor, emailAlertSetting, missed);

				EmailHelper emailHelper = new EmailHelper(emailAlertSetting,
						emailGenerator);

				emailHelper.sendEmail();
				emailHelper.promoteAlertMessageToEdgeServer(num_jobStatus, CommonEmailInformation.PRODUCT_TYPE.ARCFlash.getValue(), jobType, d2dServerName);
			}

		} catch (Exception e) {
			logger.error("Failed to send " + RPSCommonUtil.jobType2String(jobType) + " email: ", e);
		}
		logger.info("Send email complete");
	}

	public String toString() {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("[");
		sbuf.append("jobType: ").append(jobType);
		sbuf.append("d2dServerName: ").append(d2dServerName);
		sbuf.append("d2duuid: ").append(d2duuid);
		sbuf.append("rpsServerName: ").append(rpsServerName);
		sbuf.append("rpsuuid: ").append(rpsuuid);
		sbuf.append("dataStoreID: ").append(dataStoreID);
		sbuf.append("policyID: ").append(policyID);
		sbuf.append("]");
		return sbuf.toString();

	}

	// A reason of -1 means no message is written. Reason 1 logs a remove message, 2 a modify
	// message, and 3 or any other value a stop message.
	protected void printLogForCancelReason(int reason) {
		if(reason != -1) {
			String jobTypeName = RPSCommonUtil.jobType2String(jobType);
			String msg = WebServiceMessages.getResource("cancelJobStopDataStore", jobTypeName);
			MessageIDEnum msgIDEnum = MessageIDEnum.MsgID_canceljobstopdatastore;
			switch(reason) {
				case 1:
					msg = WebServiceMessages.getResource("cancelJobRemoveDataStore", jobTypeName);
					msgIDEnum = MessageIDEnum.MsgID_canceljobremovedatastore;
					break;
				case 2:
					msg = WebServiceMessages.getResource("cancelJobModifyDataStore", jobTypeName);
					msgIDEnum = MessageIDEnum.MsgID_canceljobmodifydatastore;
					break;
				case 3:
					msg = WebServiceMessages.getResource("cancelJobStopDataStore", jobTypeName);
					msgIDEnum = MessageIDEnum.MsgID_canceljobstopdatastore;
					break;
				default:
					break;
			}
			RPSActivityLogUtil.writeWarnALog(jobID, msgIDEnum, msg);
		}
	}

	// Returns a non-zero native result without logging. Zero writes the cancel-reason entry, and
	// an exception gives -1.
	public long cancelJob(int reason) {
        try {
            long ret = RPSCommonService.getInstance().getRPSNativeFacade().rpsCancelJob(jobID);
            if (ret != 0) {
                return ret;
            }

            printLogForCancelReason(reason);
            return ret;
        } catch (Throwable e) {
            logger.error(e.getMessage());
        }
        return -1;
    }

    public Date getInitTime() {
        return initTime;
    }

    public void setInitTime(Date initTime) {
        this.initTime = initTime;
    }

    // Releases only what tryRWLockBetweenDNJobAndOtherJobs actually acquired, and nothing when the
    // job has no data store.
    protected void releaseRWLockBetweenDNJobAndOtherJobs() {
		if(dataStoreID == null || dataStoreID.equals("")) {
			return;
		}
		if(hasLockedRWJobs) {
			RPSSimpleJobLock.releaseRWLockBetweenDeleteNodesJobAndOtherJobsOnDataStore(dataStoreID, nodesUUID, jobType);	
		}
	}
    
    // Without a data store there is nothing to lock, so the job may go ahead. Job types 51, 43 and
    // 44 bring their own node list. Every other type locks just its own node, which is added to
    // nodesUUID first.
    protected boolean tryRWLockBetweenDNJobAndOtherJobs() {
    	if(dataStoreID == null || dataStoreID.equals("")) {
			return true;
		}
		if(jobType != 51L && jobType != 43L && jobType != 44L) {
			nodesUUID.add(this.d2duuid);
		}
		hasLockedRWJobs = RPSSimpleJobLock.getRWLockBetweenDeleteNodesJobAndOtherJobsOnDataStore(dataStoreID, nodesUUID, jobType);
		return hasLockedRWJobs;	    
    }
    
    // True only for job types 32, 22, 11, 16, 43, 8 and 70; every other type skips the data store
    // check.
    public boolean needCheckDataStore() {
		if((jobType == 32L ||
			jobType == 22L ||
			jobType == 11L ||
			jobType == 16L ||
			jobType == 43L ||
			jobType == 8L ||
			jobType == 70L)) {
			return true;
		}
		return false;
	}

	public boolean isManual() {
		return isManual;
	}
	
	
	public int getProtectType() {
		return protectType;
	}

	public void setProtectType(int protectType) {
		this.protectType = protectType;
	}
}
