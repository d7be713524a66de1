/*
 * Runs a catalog job from Quartz and launches it through the catalog service. execute reads the
 * job data and remaps the type for VM clients. It then takes the catalog job lock and, when a
 * makeup wait is given, parks on makeupLock until startMakeup notifies it or the wait elapses,
 * before calling run. launchJob later takes the read-write lock and asks RPSFsCatalogService to
 * start the job. Completion and launch failure both end in sendEmail. getRPSJobContext and
 * setJobValueByContext carry the queue type and backup destination through the persisted job
 * context.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.rps.common.RPSContext;
import com.ca.arcflash.rps.webservice.data.policy.RpsEmailAlertSettings;
import com.ca.arcflash.rps.webservice.job.RPSSimpleJobLock;
import com.ca.arcflash.rps.webservice.service.RPSFsCatalogService;
import com.ca.arcflash.rps.webservice.service.RPSJobService4D2D;
import com.ca.arcflash.rps.webservice.service.RPSReplicationService;
import com.ca.arcflash.service.jni.model.JJobContext;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArg;
import com.ca.arcflash.webservice.data.job.rps.CatalogJobArg;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;
import com.ca.arcflash.webservice.data.merge.MergeJobStatus;

import java.io.File;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class RPSFsCatalogJob extends AbstractRPSJob
{
	private static final Logger	logger						= Logger.getLogger(RPSFsCatalogJob.class);
	/**
	 * Shared by every instance and returned by getObservers; it holds both service singletons.
	 */
	private static final Observer[] observers = new Observer[]{
		RPSFsCatalogService.getInstance(), 
		RPSReplicationService.getInstance()};
	
	/**
	 * Consulted by canStartMergeAfterDone: if any entry reports needRun for this job, merge is
	 * held back.
	 */
	protected static final IJobDependency[] jobDependencies = new IJobDependency[]{
		RPSReplicationService.getInstance()
	};
	private long				          	queueType;
	/**
	 * Each instance gets its own empty CatalogJobArg; nothing here fills it, and getJobArg hands
	 * out the same object.
	 */
	private CatalogJobArg                   jobArg=new CatalogJobArg();
	private String fullBackupDestination;
	
	/**
	 * Monitor shared by the timed wait in execute and the notify in startMakeup; both must lock
	 * this same object.
	 */
	private Object makeupLock=new Object();
	
	public boolean keepWait=true;
	
	public RPSFsCatalogJob()
	{
		super();
		// Default type; execute may remap it to 15 for a VM client.
		jobType = 11L;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try{
			super.execute(context);
			
			// VM catalog jobs use their own job types
			if(this.isVM){
				// Example: a VM job of type 11 becomes 15 and one of type 16 becomes 20; any other
				// type is left as is. The remap happens before the lock request and before launch,
				// so both see the final type.
				if(this.jobType==11L)
					this.jobType=15L;
				else if(this.jobType==16L)
					this.jobType=20L;
			}
			
			// The lock is keyed by client UUID, datastore ID and job UUID; when it is refused the
			// job returns quietly, without an exception and without releasing anything.
			if (!getJobLock()) {
				logger.info("FS catalog skipped because job lock can't get");
				return;
			}
			
			
			JobDataMap dataMap = context.getJobDetail().getJobDataMap();
			this.queueType=dataMap.getLong("queueType");
			this.fullBackupDestination=dataMap.getString("FullBackupDestination");
			
			// makeupWait is optional: when it is absent the wait stays 0 and the job runs at once;
			// when present it must hold a Long, or the cast fails into the catch below.
			Object waitTime=dataMap.get("makeupWait");
			long wait=0;
			if(waitTime!=null)
				wait=(Long)waitTime;
			
			// A makeup job waits until it is started or the wait time elapses
			if(wait!=0)
			{
				// Registering under the client UUID lets the service find this job and call
				// startMakeup; the entry is removed after the wait whether it ended by notify or
				// by timeout.
				RPSFsCatalogService.getInstance().setMakeupJob(d2duuid,this);
				synchronized(makeupLock)
				{
					// Object.wait takes milliseconds, so a makeupWait of 60000 holds the Quartz
					// thread for up to one minute.
					makeupLock.wait(wait);
				}
				RPSFsCatalogService.getInstance().removeMakeupJob(d2duuid);
			}

			jobPhase = 0L;
			run();
		}
		catch(Throwable t){
			logger.error("FS catalog job execute failed for client: " + d2dServerName, t);
			releaseJobLock();
			throw new JobExecutionException(t);
		}
	}
	
	/**
	 * Wakes the thread parked in execute on makeupLock so the makeup job stops waiting early.
	 */
	public void startMakeup()
	{
		synchronized(makeupLock)
		{
			makeupLock.notify();
		}
	}
	
	protected void setJobContext(JJobContext jobContext)
	{		
		super.setJobContext(jobContext);
		
		this.queueType = jobContext.getDwQueueType();
	}
	
	@Override
	protected boolean getJobLock() {
		logger.info("Get rpsfscatalog job lock for client: " + d2dServerName);
		return RPSSimpleJobLock
				.requestCatalogJobLock(d2duuid, dataStoreID, jobUUID);
	}

	@Override
	protected void releaseJobLock() {
		logger.info("Release RpsFsCatalogJob job lock for client: "
				+ d2dServerName);
		RPSSimpleJobLock.releaseCatalogJobLock(d2duuid, dataStoreID, jobUUID);
	}
	
	@Override
	public long launchJob() {
		// When the read-write lock is refused, super.launchJob is not called and that error code
		// is returned instead.
		if(!tryRWLockBetweenDNJobAndOtherJobs()){
			return ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS;
		}
		
		super.launchJob();
		
		if (logger.isDebugEnabled()){
			logger.debug("Launch catalog job for " + this.d2dServerName);
		}
		
		// The service's return code goes back to the caller, which passes it to isLaunchSuccess.
		return RPSFsCatalogService.getInstance().launchCatalogJob(jobID, jobType, queueType, d2dServerName, 
				d2duuid, dataStoreID, policyID, rpsuuid, fullBackupDestination);
	}
	
	@Override
	protected  void afterComplete(FlashJobMonitor jobMonitor){
		// isMissed is false here, so enableEmailAlert chooses between the general switch and the
		// success switch by job status.
		sendEmail(jobMonitor,false);
	}
	@Override
	public void afterLaunchFailed(long errorCode){
		super.afterLaunchFailed(errorCode);
		
		// isMissed is true here, so only the missed-job switch decides whether mail is sent.
		sendEmail(null,true);
	}

	
	@Override
	protected Observer[] getObservers() {
		return observers;
	}
	
	@Override
	public long getJobType(){
		return jobType;
	}

	@Override
	public boolean canStartMergeAfterDone() {
		// Every dependency must say it does not need to run; only then is the decision passed to
		// RPSJobService4D2D with this client's dependency names.
		JobDependencySource source = new JobDependencySource(d2duuid, getJobType(), jobStatus);
		for (IJobDependency jobDep : jobDependencies) {
			if (jobDep.needRun(source)) {
				return false;
			}
		}
		return this.canRunMerge4D2D(getDefaultClientJobDependency(), source);
	}

	protected boolean canRunMerge4D2D(String[] currentDependency, JobDependencySource source) {
		BaseJobArg jobArg = new BaseJobArg();
		jobArg.setD2dServerName(this.d2dServerName);
		jobArg.setD2dServerUUID(d2duuid);
		
		return RPSJobService4D2D.getInstance().canRunMerge4D2D(jobArg,
				currentDependency, source);
	}

	/**
	 * Protect types 3 to 6 are tested first and win over the job type. Otherwise the job type
	 * picks the list; for example, type 13 with another protect type gives {"CatalogJob"}. Any
	 * unlisted type gives null, which is passed on as is.
	 */
	private String[] getDefaultClientJobDependency() {
		
		if(getProtectType()==3)
		{
			return new String[] {"CIFSCatalogJob", "CIFSCopyJob"};
		}
		else if(getProtectType()==4)
		{
			return new String[] {"Office365CopyJob"};
		}
		else if(getProtectType()==5)
		{
			return new String[] {"SharePointCopyJob"};
		}
		else if(getProtectType()==6)
		{
			return new String[] {"OneDriveCopyJob"};
		}
		
					
		if (jobType == 11L) {
			return new String[] {"CatalogJob", "FileCopyJob", "CopyJob" };
		} else if ((jobType == 16L) || (jobType == 13L)) {
			return new String[] {"CatalogJob"};
		} else if((jobType==15L)||(jobType==20L)){
			return new String[] { "VSphereCatalogJob" };
		}
		return null;
	}

	public CatalogJobArg getJobArg()
	{
		return this.jobArg;
	}
	
	public String getFullBackupDestination()
	{
		return this.fullBackupDestination;
	}

	@Override
	protected boolean enableEmailAlert(RpsEmailAlertSettings emailAlertSetting,
			FlashJobMonitor monitor, boolean isMissed) {
		boolean hasEnabled = false;
		// With isMissed set, only the missed-job switch counts. Otherwise a finished job needs the
		// success switch, and any other status needs the general switch.
		if (isMissed) {
			if (emailAlertSetting.isEnableEmailOnMissedJob()) {
				hasEnabled = true;
			}
		} else {
			// Example: with the general switch on, the success switch off and a finished job,
			// neither branch holds and no mail is sent.
			if ((emailAlertSetting.isEnableEmail() && monitor.getJobStatus() != MergeJobStatus.EJS_JOB_FINISH.getValue())
					|| (emailAlertSetting.isEnableEmailOnSuccess() && monitor.getJobStatus() == MergeJobStatus.EJS_JOB_FINISH.getValue())) {
				hasEnabled = true;
			}
		}
		return hasEnabled;
	}	
	
	@Override
	public void flushJobToDisk(String fileName) {
		try {

			// Serialization errors are only logged, so a job that fails to persist still goes on
			// running.
			RPSContext context = RPSContext.newInstance(RPSJobContext.class);
			context.serializedToDisk(getRPSJobContext(), fileName);

		} catch (Throwable t) {
			logger.error("Failed to serialize the job to disk");
		}
	}

	@Override
	public String getJobIdentity() {
		return this.jobIdentity;
	}

	@Override
	public void removeJobFromDisk(String fileName) {
		File file = new File(fileName);
		// A missing path or a directory is a no-op; the result of delete is not checked.
		if (file.exists() && file.isFile()) {
			file.delete();
		}
	}
	
	@Override
	protected RPSJobContext getRPSJobContext() {
		// These two fields must match the ones read back in setJobValueByContext, or a resumed job
		// loses its queue type or destination.
		RPSJobContext context = super.getRPSJobContext();
		context.setCatalogQueueType(this.queueType);
		context.setBackupDestination(this.fullBackupDestination);
		return context;
	}

	protected void setJobValueByContext(RPSJobContext context) {
		// With a null context, both the base fields and this class's fields keep their current
		// values.
		if (null == context) {
			logger.error("resume RPSFsCatalogJob context is null");
			return;
		}

		super.setJobValueByContext(context);
		this.queueType = context.getCatalogQueueType();
		this.fullBackupDestination = context.getBackupDestination();

	}
}
