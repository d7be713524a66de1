/*
 * Builds a Linux node's client job from a LinuxBaseJobArg. The constructor marks the job as Linux,
 * copies the argument's job UUID into jobUUID and jobIdentity, then lets convertLinuxJobMethod set
 * the method. Launching and cancelling go to RPSJobService4LinuxD2D, and after a restart
 * initResumeJob repeats the same setup from the argument read back. The argument is saved and read
 * back through RPSClientJobArgs, with the class chosen by argClass.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.webservice.job.LinuxBackupJobArg;
import com.ca.arcflash.rps.webservice.job.LinuxBaseJobArg;
import com.ca.arcflash.rps.webservice.service.RPSJobService4LinuxD2D;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArg;

import org.apache.log4j.Logger;

/**
 * Job of a Linux node, queued on the data store and run by the Linux backup server the argument
 * names. The job is known there by the argument's job UUID, which is also this job's identity.
 */
public class RPSLinuxBaseJob extends RPSBaseClientJob {

	private static final Logger logger = Logger.getLogger(RPSLinuxBaseJob.class);

	public RPSLinuxBaseJob(LinuxBaseJobArg arg) {
		super(arg);
		initLinuxJob(arg);
	}

	protected RPSLinuxBaseJob() {
	}

	private void initLinuxJob(LinuxBaseJobArg arg) {
		isLinux = true;
		// An empty or null job UUID leaves both jobIdentity and jobUUID as they were.
		if (!StringUtil.isEmptyOrNull(arg.getJobuuid())) {
			jobIdentity = jobUUID = arg.getJobuuid();
		}
		convertLinuxJobMethod();
	}

	/**
	 * Sets jobMethod from the argument's job type; only backups have a method.
	 */
	protected void convertLinuxJobMethod() {
	}

	/**
	 * Rebuilds a queued job after a restart. The fields saved in the context are set already; the
	 * argument's job type is a Linux one, so the saved job type is kept.
	 */
	protected void initResumeJob(RPSJobContext context, LinuxBaseJobArg arg) {
		if (arg == null) {
			logger.error("Resume Linux job without job argument, jobID: " + context.getJobID());
			return;
		}
		initializeClientJob(arg);
		// Set after initializeClientJob so the saved value is the one that stays, whatever that
		// call assigned; initLinuxJob then restores the Linux flag and identity.
		jobType = context.getJobType();
		initLinuxJob(arg);
	}

	@Override
	public LinuxBaseJobArg getJobArg() {
		return (LinuxBaseJobArg) jobArg;
	}

	/**
	 * Without the lock between delete-nodes jobs and other jobs the job is still handed over,
	 * carrying error code -998, so the Linux server reports it as failed.
	 */
	@Override
	public long launchJob() {
		RPSJobService4LinuxD2D jobService = RPSJobService4LinuxD2D.getInstance();
		if (!tryRWLockBetweenDNJobAndOtherJobs()) {
			jobArg.setErrorCode(ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS);
			// The result of this call is ignored; the lock error constant is returned whatever it
			// gives back.
			jobService.luanchLinuxJob(getJobArg());
			return ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS;
		}
		return jobService.luanchLinuxJob(getJobArg());
	}

	@Override
	public long cancelJob(int reason) {
		return RPSJobService4LinuxD2D.getInstance().cancelLinuxJob(getJobArg(), jobUUID, reason);
	}

	/**
	 * The argument keeps its own login UUID, so the saved job source is not used for it.
	 */
	@Override
	protected BaseJobArg deserializeJobArgByContext(RPSJobContext context) {
		jobArg = RPSClientJobArgs.read(context, argClass(), jobArg, false);
		return jobArg;
	}

	@Override
	protected String serializedJobArg() {
		return RPSClientJobArgs.write(jobArg, argClass());
	}

	private Class<? extends BaseJobArg> argClass() {
		// read and write both use this, so the XML is parsed with the class it was written with;
		// for example, an RPSLinuxRestoreJob gets LinuxBaseJobArg.
		return this instanceof RPSLinuxBackupJob ? LinuxBackupJobArg.class : LinuxBaseJobArg.class;
	}
}
