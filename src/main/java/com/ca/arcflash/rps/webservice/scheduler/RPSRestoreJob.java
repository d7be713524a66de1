/*
 * Queues a restore whose argument is a RestoreJobArg and hands it to
 * RPSJobService4D2D.launchRestore when launched. After a restart the argument is read back from
 * the context, with the saved job source's login UUID.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.rps.webservice.service.RPSJobService4D2D;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArg;
import com.ca.arcflash.webservice.data.job.rps.RestoreJobArg;

/**
 * Restore an agent asked for, queued on the data store and then run by the agent. Its monitor comes from the agent.
 */
public class RPSRestoreJob extends RPSBaseClientJob {

	public RPSRestoreJob(BaseJobArg arg) {
		super(arg);
	}

	public RPSRestoreJob() {
	}

	/**
	 * Returns -998 without asking the agent when the lock between delete-nodes jobs and other jobs
	 * is not granted.
	 */
	@Override
	public long launchJob() {
		if (!tryRWLockBetweenDNJobAndOtherJobs()) {
			return ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS;
		}
		// A jobArg of any other type fails here with ClassCastException.
		return RPSJobService4D2D.getInstance().launchRestore((RestoreJobArg) jobArg);
	}

	@Override
	protected BaseJobArg deserializeJobArgByContext(RPSJobContext context) {
		// Keeps the current jobArg when nothing can be read.
		jobArg = RPSClientJobArgs.read(context, RestoreJobArg.class, jobArg, true);
		return jobArg;
	}

	@Override
	protected String serializedJobArg() {
		return RPSClientJobArgs.write(jobArg, RestoreJobArg.class);
	}
}
