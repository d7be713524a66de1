/*
 * Follows an agent-side job from the RPS until the job finishes. Construction, or loadFromContext
 * on resume, copies the job's identity from a BaseJobArg. startRunning then polls once a second
 * for a job monitor until one reports finished, and after that it marks the job completed and
 * calls cleanup. Monitors come from RPSJobMonitorService's cache when the agent is managed here,
 * and otherwise straight from the agent web service. The agent is also queried when the cached
 * monitor is stale or none has been seen for three minutes. getRPSJobContext and loadFromContext
 * carry the job to disk and back, and subclasses supply the argument serialization hooks.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSContext;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.webservice.data.RPSJobInfo;
import com.ca.arcflash.rps.webservice.data.policy.RpsEmailAlertSettings;
import com.ca.arcflash.rps.webservice.job.LinuxBaseJobArg;
import com.ca.arcflash.rps.webservice.service.RPSJobMonitorService;
import com.ca.arcflash.rps.webservice.service.RPSJobService4D2D;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.job.rps.ArchiveJobArg;
import com.ca.arcflash.webservice.data.job.rps.BackupJobArg;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArg;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArgWithSourceInfo;
import com.ca.arcflash.webservice.data.job.rps.CatalogJobArg;
import com.ca.arcflash.webservice.data.job.rps.CopyJobArg;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;
import com.ca.arcflash.webservice.data.job.rps.JobSourceInfo;
import com.ca.arcflash.webservice.data.job.rps.RestoreJobArg;

import java.io.File;
import java.util.Observer;

import org.apache.log4j.Logger;

public class RPSBaseClientJob extends AbstractRPSJob {

	private static final Logger logger = Logger
			.getLogger(RPSBaseClientJob.class);
	/**
	 * Argument the job was built from. getRPSPolicyUUID, isManagedByRPS, getRPSJobContext and
	 * canRunMerge4D2D read it, so it must be set by the constructor or loadFromContext before any
	 * of them run.
	 */
	protected BaseJobArg jobArg;
	/**
	 * Chooses where getJobMonitor looks: the cache when true, the agent web service when false. It
	 * is recomputed whenever a cached monitor goes stale, so a job can switch sources while it
	 * runs.
	 */
	protected boolean isManagedD2D = true;

	public RPSBaseClientJob(BaseJobArg arg) {
		initializeClientJob(arg);
	}

	protected RPSBaseClientJob() {

	}

	/**
	 * Always returns true. A positive jobID is copied into shrmemid so the resumed job is keyed by
	 * it; otherwise the argument is only logged.
	 */
	protected boolean isJobIdAvailable()
	{
		if(jobID > 0)
		{
			shrmemid = jobID;
			logger.info("Resume jobid(shrmemid): " + shrmemid + ", jobType: "+ jobType + ", client: "+ d2dServerName + ".");
		}
		else
		{
			logger.error("jobID<=0 jobArg:" + StringUtil.convertObject2String(jobArg));
		}
		return true;
	}

	/**
	 * The login UUID on a non-Linux source-info argument is decrypted in place, so jobArg holds
	 * plain text afterwards and getRPSJobContext encrypts it again when saving. isManagedByRPS
	 * must run last because it reads jobArg.
	 */
	protected void initializeClientJob(BaseJobArg arg) {

		RPSD2DServerInfo localServer = RPSCommonFunction.getInstance()
				.GetRPSRole().getLocalServerInfo();
		this.rpsuuid = localServer.getClientUUID();
		this.rpsServerName = localServer.GetD2DName();

		if (arg instanceof BaseJobArgWithSourceInfo && !(arg instanceof LinuxBaseJobArg)){
			BaseJobArgWithSourceInfo baseSourceArg = (BaseJobArgWithSourceInfo)arg;
			baseSourceArg.setD2dLoginUUID(RPSCommonUtil.decryptStrWithEarlyVersion(baseSourceArg.getD2dLoginUUID()));
		}

		this.jobArg = arg;
		this.d2dServerName = arg.getD2dServerName();
		this.d2duuid = arg.getD2dServerUUID();
		this.policyID = arg.getPolicyUUID();
		this.dataStoreID = arg.getDataStoreUUID();
		this.dataStoreName = arg.getDataStoreName();

		this.isVM = arg.isVM();
		this.jobType = arg.getJobType();

		// jobID and shrmemid both start from the argument's job id. A value of 0 or less makes
		// getJobMonitor(FlashJobMonitor[]) take the first monitor of the type.
		this.jobID = arg.getJobId();
		this.shrmemid = arg.getJobId();

		this.isManual = arg.isManual();

		this.isManagedD2D = isManagedByRPS();
	}

	/**
	 * True only when the RPS knows this agent under the job's data store and has neither a source
	 * server name nor a UUID recorded for it. An agent it does not know counts as not managed, so
	 * its monitors are fetched directly.
	 */
	private boolean isManagedByRPS()
	{
		RPSD2DServerInfo d2dInfo = RPSCommonFunction.getInstance()
				.GetRPSRole().getD2D(this.jobArg.getDataStoreUUID(), this.jobArg.getD2dServerUUID());
		if (d2dInfo != null && StringUtil.isEmptyOrNull(d2dInfo.getSourceServerName()) &&
				StringUtil.isEmptyOrNull(d2dInfo.getSourceServerUUID()))
			return true;
		return false;
	}

	@Override
	public long launchJob() {
		return 0;
	}

	@Override
	public String getRPSPolicyUUID() {
		return this.jobArg.getPolicyUUID();
	}

	/**
	 * The parameter is ignored and replaced by a lookup on the agent. On null it reports the job
	 * status with no monitor and returns null, so startRunning leaves its polling loop and goes
	 * straight to completion. It resets the inherited startTime field, not the local timer in
	 * startRunning.
	 */
	protected FlashJobMonitor getResumedJobMonitor(FlashJobMonitor jobMonitor)
	{
		jobMonitor = getJobMonitorFromD2D();
		if(jobMonitor == null)
		{
			logger.info("Resume job but can't get job monitor from d2d web service, jobType :"+ RPSCommonUtil.jobType2String(jobType)+
					" for client : " + jobArg.getD2dServerName() + " may have already finished");
			updateJobStatus(null);
			return null;
		}
		startTime = System.currentTimeMillis();
		logger.info("Resume job for client : " + jobArg.getD2dServerName()+ " jobType : " + RPSCommonUtil.jobType2String(jobType) + " success");

		return jobMonitor;
	}

	/**
	 * Returns true only for a finished monitor, after handing it to updateJobStatus; the caller
	 * breaks out of polling on true.
	 */
	protected boolean updateJobMonitor(FlashJobMonitor jobMonitor) {

		if (logger.isDebugEnabled()) {
			logger.debug(jobMonitor);
		}

		if (jobMonitor.isFinished()) {
			logger.info("Job " + RPSCommonUtil.jobType2String(jobType)
					+ " finished, id is " + jobMonitor.getJobId()
					+ " status is " + jobMonitor.getJobStatus());
			updateJobStatus(jobMonitor);
			return true;
		}
		return false;
	}

	@Override
	public void startRunning() throws InterruptedException {

		// This local shadows the inherited startTime field and measures time since a monitor was
		// last seen, for the three-minute fallback below.
		long startTime = System.currentTimeMillis();

		RPSJobInfo.RPSJobStatus status = RPSJobInfo.RPSJobStatus.ToRun;
		FlashJobMonitor jobMonitor = null;
		// The outer loop restarts polling after any unexpected Throwable, following a one-second
		// pause, and keeps jobMonitor and status as they were. An interrupt is rethrown, so the
		// job is then left without being marked completed.
		while (true) {
			try {
				while (true) {
					// Runs only until a monitor is held. A resumed job whose monitor the agent no
					// longer has breaks out at once and is completed.
					if (isJobResume && jobMonitor == null) {

						jobMonitor = getResumedJobMonitor(jobMonitor);
						if(jobMonitor == null)
							break;
					}

					jobMonitor = getJobMonitor();
					// 3 * 60 * 1000 = 180000 ms. If the cache yields nothing for 180 s, the agent
					// is asked; if it also has nothing, the job is treated as ended and the loop
					// exits.
					if (jobMonitor == null
							&& System.currentTimeMillis() - startTime > 3 * 60 * 1000)
					{
						jobMonitor = getJobMonitorFromD2D();
						if (jobMonitor != null) {
							startTime = System.currentTimeMillis();
							if (updateJobMonitor(jobMonitor)) {
								break;
							}
						}
						else
						{
							logger.warn("The job may have ended in D2D side.");
							updateJobStatus(null);
							break;
						}
					}
					else if (jobMonitor != null) {
						startTime = System.currentTimeMillis();
						if (updateJobMonitor(jobMonitor)) {
							break;
						}
					}



					// Running is reported once, with the first monitor's job id; status then stops
					// further reports.
					if (jobMonitor != null
							&& status == RPSJobInfo.RPSJobStatus.ToRun) {
						status = RPSJobInfo.RPSJobStatus.Running;
						updateRPSJobInfo(RPSJobInfo.RPSJobStatus.Running,
								jobMonitor.getJobId());
					}

					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				logger.info("interrupt job thread : jobid : "
						+ this.jobID + " jobType : " + this.jobType);
				throw e;
			} catch (Throwable t) {
				logger.error("RPS " + RPSCommonUtil.jobType2String(jobType)
						+ " job running error", t);
				Thread.sleep(1000);
				continue;
			}
				// Reached only by a break from the inner loop: the job finished, vanished, or
				// could not be resumed.
				updateRPSJobInfo(RPSJobInfo.RPSJobStatus.Completed, -1L);
				cleanup(jobMonitor);
				break;
		}
	}


	/**
	 * When a type 11 lookup is empty and type 16 has monitors, jobType is switched to 16 for every
	 * later poll and log. When the cached monitor was last updated more than 20 s ago, this
	 * returns null so the caller's three-minute timer keeps running, and the managed flag is
	 * recomputed. For example, an update at t polled at t+25000 ms gives 25000 > 20000 and returns
	 * null. An update time of 0 or less skips this check. Monitors read from the agent are pushed
	 * into the cache under policyID.
	 */
	protected FlashJobMonitor getJobMonitor()
	{
		FlashJobMonitor[] monitors = null;
		FlashJobMonitor jobMonitor = null;
		if (isManagedD2D){
			monitors = RPSJobMonitorService.getInstance()
					.getJobMonitorsByType(jobArg.getD2dServerUUID(), jobType);
			// no monitor for job type 11, try job type 16 instead
			if ((monitors == null || monitors.length == 0) && jobType == 11L)
			{
				monitors = RPSJobMonitorService.getInstance().getJobMonitorsByType(jobArg.getD2dServerUUID(),
						16L);
				if (monitors != null && monitors.length != 0)
				{
					jobType = 16L;
				}
			}
			jobMonitor = getJobMonitor(monitors);

			if (jobMonitor != null )
			{
				long time = RPSJobMonitorService.getInstance().getJobMonitorUpdateTime(this.d2duuid,jobMonitor);

				//  exceed 20s timeout, need try to get job monitor from d2d web service
				if (time > 0 && (System.currentTimeMillis() - time > 20 * 1000) )
				{
					logger.info("job monitor is not null, but exceed 20s timeout");
					isManagedD2D = isManagedByRPS();
					return null;
				}
			}
		}
		else{
			jobMonitor = getJobMonitorFromD2D();
			if (jobMonitor != null) {
				RPSJobMonitorService
						.getInstance()
						.updateJobMonitor(policyID,this.d2duuid, jobMonitor, false);
			}
		}

		// Empty agent or server node names are filled with the agent name, and non-Linux monitors
		// are tagged with jobIdentity so they match this job.
		if (jobMonitor != null){
			if(StringUtil.isEmptyOrNull(jobMonitor.getAgentNodeName())){
				jobMonitor.setAgentNodeName(this.d2dServerName);
			}
			if(StringUtil.isEmptyOrNull(jobMonitor.getServerNodeName())){
				jobMonitor.setServerNodeName(this.d2dServerName);
			}
			if(!jobMonitor.isLinuxNode()){
				jobMonitor.setJobUUID(this.jobIdentity);
			}
		}

		return jobMonitor;
	}

	/**
	 * With a positive jobID only the monitor with that id is returned, or null if none matches;
	 * otherwise the first element is returned.
	 */
	protected FlashJobMonitor getJobMonitor(FlashJobMonitor[] jobMonitors) {
		if (jobMonitors != null && jobMonitors.length > 0) {
			if (jobID > 0) {
				for (FlashJobMonitor jobMonitor : jobMonitors) {
					if (jobMonitor.getJobId() == jobID) {
						return jobMonitor;
					}
				}
			} else {
				return jobMonitors[0];
			}
		}
		return null;
	}

	/**
	 * InstantVMJob uses its own lookup and skips the 11-to-16 fallback. The fallback here switches
	 * jobType only when the type 16 array is non-empty.
	 */
	protected FlashJobMonitor getJobMonitorFromD2D()
	{
		FlashJobMonitor[] monitors = null;
		if (this instanceof InstantVMJob){
			return RPSJobMonitorService.getInstance().getInstantVMJobMonitorFromD2d(this);
		}
		else{
			monitors = RPSJobMonitorService.getInstance().getJobMonitorFromD2D(this,jobType);
		}
		if ((monitors == null || monitors.length == 0) && jobType == 11L)
		{
			monitors = RPSJobMonitorService.getInstance().getJobMonitorFromD2D(this,16L);
			if (monitors != null && monitors.length != 0)
				this.jobType = 16L;
		}
		// The same id rule as the cache lookup picks the monitor from the agent's array.
		return getJobMonitor(monitors);
	}

	@Override
	public String getJobIdentity() {
		return this.jobIdentity;
	}


	/**
	 * Serializes getRPSJobContext, so the login UUID and client argument are written encrypted.
	 * Failures are only logged, so the caller cannot tell whether the file was written.
	 */
	@Override
	public void flushJobToDisk(String fileName) {
		try
		{
			RPSContext context = RPSContext.newInstance(RPSJobContext.class);
			context.serializedToDisk(this.getRPSJobContext(),fileName);
		}
		catch(Throwable t)
		{
			logger.error("Failed to serialize the job to disk");
		}
	}

	@Override
	public void removeJobFromDisk(String fileName)
	{
		// Deletes only a regular file that exists; the delete result is ignored.
		File file = new File(fileName);
		if (file.exists() && file.isFile()){
			file.delete();
		}
	}

	@Deprecated
	public static AbstractRPSJob getJobFromDisk(String fileName)
	{
		try{
			// Any failure to read or rebuild the job gives null.
			RPSContext context = RPSContext.newInstance(RPSJobContext.class);
			RPSJobContext jobContext = (RPSJobContext) context.deserializedFromDisk(fileName);
			return getRPSJobByContext(jobContext);
		}
		catch(Exception e)
		{
			logger.error("Failed to get job from disk",e);
			return null;
		}
	}

	@Override
	protected void loadFromContext(RPSJobContext context)
	{
		super.loadFromContext(context);
		// Relies on the subclass's deserializeJobArgByContext; the base version returns null, and
		// initializeClientJob reads fields from the argument.
		BaseJobArg arg = deserializeJobArgByContext(context);


		// A Linux job source requires this object to be an RPSLinuxBaseJob and the argument a
		// LinuxBaseJobArg.
		if (context.getJobSource() != null && context.getJobSource().isLinux())
		{
			((RPSLinuxBaseJob)this).initResumeJob(context,(LinuxBaseJobArg)arg);
		}
		else
		{
			initializeClientJob(arg);
		}

	}

	protected BaseJobArg deserializeJobArgByContext(RPSJobContext context) {
		return null;
	}

	/**
	 * Whatever this returns is encrypted and stored as the client argument in getRPSJobContext.
	 */
	protected String serializedJobArg() {
		return null;
	}

	@Deprecated
	protected static void getJobArgByJobContext(RPSJobContext context, BaseJobArg arg )
	{
		// The job id comes from shrmemid, and the detail and job names are blanked. Source fields,
		// including the login UUID exactly as stored, are copied only when the context has a job
		// source.
		arg.setD2dServerName(context.getD2dServerName());
		arg.setD2dServerUUID(context.getD2duuid());
		arg.setDataStoreUUID(context.getDataStoreID());
		arg.setDataStoreName(context.getDataStoreName());


		arg.setJobDetailGroup("");
		arg.setJobDetailName("");
		arg.setJobName("");
		arg.setJobType(context.getJobType());
		arg.setPolicyUUID(context.getPolicyID());
		arg.setJobId(context.getShrmemid());

		JobSourceInfo sourceInfo = context.getJobSource();
		if (sourceInfo != null)
		{
			arg.setVM(sourceInfo.isVM());
			if (arg instanceof BaseJobArgWithSourceInfo)
			{
				((BaseJobArgWithSourceInfo)arg).setVM(sourceInfo.isVM());
				((BaseJobArgWithSourceInfo)arg).setLocalD2DName(sourceInfo.getLocalD2DName());
				((BaseJobArgWithSourceInfo)arg).setLocalD2DPort(sourceInfo.getLocalD2DPort());
				((BaseJobArgWithSourceInfo)arg).setLocalD2DProtocol(sourceInfo.getLocalD2DProtocol());
				((BaseJobArgWithSourceInfo)arg).setD2dLoginUUID(sourceInfo.getD2dLoginUUID());
			}
		}

		arg.setJobDependencies(context.getDependencies());
	}

	@Override
	protected RPSJobContext getRPSJobContext()
	{
		// The inherited context must already carry a job source, since it is written without a
		// null check.
		RPSJobContext context = super.getRPSJobContext();
		JobSourceInfo sourceInfo = context.getJobSource();
		sourceInfo.setVM(isVM);
		sourceInfo.setLinux(isLinux);
		if (jobArg instanceof BaseJobArgWithSourceInfo)
		{
			BaseJobArgWithSourceInfo srcArg = (BaseJobArgWithSourceInfo)jobArg;
			sourceInfo.setD2dLoginUUID(RPSCommonUtil.encryptStrWithEarlyVersion(srcArg.getD2dLoginUUID()));
			sourceInfo.setLocalD2DName(srcArg.getLocalD2DName());
			sourceInfo.setLocalD2DPort(srcArg.getLocalD2DPort());
			sourceInfo.setLocalD2DProtocol(srcArg.getLocalD2DProtocol());
		}

		context.setJobSource(sourceInfo);
		context.setDependencies(jobArg.getJobDependencies());

		context.setClientJobArg(RPSCommonUtil.encryptStr(serializedJobArg()));
		return context;
	}

	@Deprecated
	protected static AbstractRPSJob getRPSJobByContext(RPSJobContext context)
	{

		// Chooses the argument and job class from the stored job type code. Codes not listed here
		// return null. A built job is flagged as resumed so that startRunning first looks for its
		// existing monitor.
		AbstractRPSJob rpsJob = null;
		if (context.getJobType() == 0L
				|| context.getJobType() == 3L)
		{
			BackupJobArg backupArg = new BackupJobArg();
			getJobArgByJobContext(context,backupArg);

			rpsJob = new RPSBackupJob(backupArg);
		}
		else if (context.getJobType() == 11L
				|| context.getJobType() == 16L
				|| context.getJobType() == 15L
				|| context.getJobType() == 20L
				|| context.getJobType() == 13L)
		{
			CatalogJobArg arg = new CatalogJobArg();
			getJobArgByJobContext(context,arg);
			rpsJob = new RPSCatalogJob(arg);
		}
		else if (context.getJobType() == 1L)
		{
			RestoreJobArg arg = new RestoreJobArg();
			getJobArgByJobContext(context,arg);
			rpsJob = new RPSRestoreJob(arg);
		}
		else if (context.getJobType() == 2L)
		{
			CopyJobArg arg = new CopyJobArg();
			getJobArgByJobContext(context,arg);
			rpsJob = new RPSCopyJob(arg);
		}
		else if (context.getJobType() == 8L
				|| context.getJobType() == 14L
				|| context.getJobType() == 9L
				|| context.getJobType() == 10L)
		{
			ArchiveJobArg arg = new ArchiveJobArg();
			getJobArgByJobContext(context,arg);
			rpsJob = new RPSArchiveJob(arg);
		}

		if (rpsJob != null)
		{
			rpsJob.isJobResume = true;
			rpsJob.setJobValueByContext(context);
		}
		return rpsJob;
	}

	public BaseJobArg getJobArg() {
		return jobArg;
	}

	@Override
	protected void afterComplete(FlashJobMonitor jobMonitor) {

	}

	@Override
	protected Observer[] getObservers() {
		return null;
	}

	protected boolean canRunMerge4D2D(String[] dependencies,JobDependencySource source)
	{
		// With no dependencies the merge is allowed without asking the service.
		if (dependencies == null || dependencies.length == 0)
		{
			return true;
		}
		return RPSJobService4D2D.getInstance().canRunMerge4D2D(jobArg, dependencies, source);
	}

	@Override
	protected long getJobMonitorHandle(long id)
	{
		return 0;
	}

	@Override
	protected boolean enableEmailAlert( RpsEmailAlertSettings emailAlertSetting,
			FlashJobMonitor jobMonitor, boolean missed) {
		return false;
	}

	@Override
	public long cancelJob(int reason) {
		// Cancels every job on the agent resolved for this job, not just this one. Returns 0 on
		// success and -1 if anything throws.
		try {
			RPSD2DServerInfo d2d = RPSCommonUtil.getD2DFromJob(this);
			RPSJobService4D2D.getInstance().cancelAllJobs(d2d,reason);
			return 0;
		}
		catch (Exception e) {
			logger.error(e.getMessage());
			return -1;
		}
	}
}
