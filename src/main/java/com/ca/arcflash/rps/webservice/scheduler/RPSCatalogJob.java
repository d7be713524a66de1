/*
 * Runs an agent's catalog request as a data store job and decides, once it ends, whether a merge
 * may start. The replication service is both an observer of the job and a dependency that can hold
 * back merge; the job argument can name further dependencies, which are checked after it.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.rps.webservice.service.RPSJobService4D2D;
import com.ca.arcflash.rps.webservice.service.RPSReplicationService;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArg;
import com.ca.arcflash.webservice.data.job.rps.CatalogJobArg;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;

import java.util.Observer;

/**
 * Catalog job an agent asked for, queued on the data store and then run by the agent. When it
 * ends, replication of the node may follow.
 */
public class RPSCatalogJob extends RPSBaseClientJob {

	/**
	 * Shared by every catalog job and built once when the class loads, so the replication service
	 * instance must be available then.
	 */
	private static final Observer[] observers = new Observer[] { RPSReplicationService.getInstance() };

	private static final IJobDependency[] jobDependencies = new IJobDependency[] {
			RPSReplicationService.getInstance() };

	public RPSCatalogJob(BaseJobArg arg) {
		super(arg);
	}

	public RPSCatalogJob() {
	}

	@Override
	public long launchJob() {
		if (!tryRWLockBetweenDNJobAndOtherJobs()) {
			return ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS;
		}
		return RPSJobService4D2D.getInstance().launchCatalog((CatalogJobArg) jobArg);
	}

	@Override
	protected Observer[] getObservers() {
		return observers;
	}

	/**
	 * Merge waits while a replication still needs this node's sessions, and for the jobs the
	 * argument names as depending on this one.
	 */
	@Override
	public boolean canStartMergeAfterDone() {
		// Gives each dependency this node, the job type and the current status, so it can judge
		// whether it still needs to run for this node.
		JobDependencySource source = new JobDependencySource(d2duuid, getJobType(), jobStatus);
		for (IJobDependency jobDep : jobDependencies) {
			if (jobDep.needRun(source)) {
				return false;
			}
		}
		// Reached only when no built-in dependency needs to run; the argument's own dependencies
		// decide the rest.
		return canRunMerge4D2D(jobArg.getJobDependencies(), source);
	}

	@Override
	protected BaseJobArg deserializeJobArgByContext(RPSJobContext context) {
		jobArg = RPSClientJobArgs.read(context, CatalogJobArg.class, jobArg, true);
		return jobArg;
	}

	@Override
	protected String serializedJobArg() {
		return RPSClientJobArgs.write(jobArg, CatalogJobArg.class);
	}
}
