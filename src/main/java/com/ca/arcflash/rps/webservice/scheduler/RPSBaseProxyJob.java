/*
 * Follows a proxy-run job until it finishes, in the same polling shape as the client job. Once a
 * second it looks for the job's monitor, first in RPSJobMonitorService's cache and then through
 * the subclass's getJobMonitorFromProxy when the cached copy is missing or older than 20 seconds.
 * A finished monitor, or three minutes with none, ends polling, after which the job is marked
 * completed and cleanup runs.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.webservice.data.RPSJobInfo;
import com.ca.arcflash.rps.webservice.service.RPSJobMonitorService;
import com.ca.arcflash.webservice.data.FlashJobMonitor;

import java.util.Observer;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public abstract class RPSBaseProxyJob extends AbstractRPSJob {

	private static final Logger logger = Logger.getLogger(RPSBaseProxyJob.class);

	protected abstract FlashJobMonitor getJobMonitorFromProxy();

	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		super.execute(context);
		// Runs after the base execute returns and sets jobIdentity from jobUUID.
		this.jobIdentity = this.jobUUID;
	}

	@Override
	public void startRunning() throws InterruptedException {

		// This local shadows the inherited startTime field, which the resume branch sets instead.
		// Only this local drives the three-minute check.
		long startTime = System.currentTimeMillis();

		RPSJobInfo.RPSJobStatus status = RPSJobInfo.RPSJobStatus.ToRun;
		FlashJobMonitor jobMonitor = null;
		while (true) {
			try {
				while (true) {
					// A resumed job whose monitor the proxy no longer has is reported with no
					// monitor and goes straight to completion.
					if (isJobResume && jobMonitor == null) {
						jobMonitor = getJobMonitorFromProxy();
						if(jobMonitor == null)
						{
							logger.info("Resume job but can't get job monitor from proxy, jobType :"+ RPSCommonUtil.jobType2String(jobType)+
									" for client: " + d2dServerName + " may have already finished");
							updateJobStatus(null);
							break;
						}
						this.startTime = System.currentTimeMillis();
						logger.info("Resume job for client: " + d2dServerName+ " jobType: " + RPSCommonUtil.jobType2String(jobType) + " success");
					}

					jobMonitor = getJobMonitor();
					if (jobMonitor != null) {
						startTime = System.currentTimeMillis();

						if (updateJobMonitor(jobMonitor)) {
							break;
						}
					}
					else if (System.currentTimeMillis() - startTime > 3 * 60 * 1000) {
						jobMonitor = getJobMonitorFromProxy();
						if (jobMonitor != null) {
							startTime = System.currentTimeMillis();

							if (updateJobMonitor(jobMonitor)) {
								break;
							}
						}
						else
						{
							logger.warn("The job may have ended in proxy side.");
							updateJobStatus(null);
							break;
						}
					}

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

			updateRPSJobInfo(RPSJobInfo.RPSJobStatus.Completed, -1L);
			cleanup(jobMonitor);
			break;

		}
	}

	/**
	 * A cached monitor is returned only when its update time is positive and at most 20 s old. Any
	 * other case, including a missing update time, falls back to the proxy. A proxy monitor is
	 * stored in the cache only when its job phase is non-zero.
	 */
	protected FlashJobMonitor getJobMonitor()
	{
		FlashJobMonitor[] monitors = null;
		FlashJobMonitor jobMonitor = null;

		monitors = RPSJobMonitorService.getInstance().getJobMonitorsByType(this.d2duuid, jobType);
		jobMonitor = getJobMonitor(monitors);

		if (jobMonitor != null )
		{
			long time = RPSJobMonitorService.getInstance().getJobMonitorUpdateTime(this.d2duuid,jobMonitor);

			if (time > 0 && (System.currentTimeMillis() - time <= 20 * 1000))
			{
				return jobMonitor;
			}
		}

		//  no monitor or exceed 20s timeout, need try to get job monitor from proxy
		if (jobMonitor != null) {
			logger.info("job monitor is not null, but exceed 20s timeout");
		}

		jobMonitor = getJobMonitorFromProxy();
		if (jobMonitor != null && jobMonitor.getJobPhase() != 0){
			RPSJobMonitorService
				.getInstance()
					.updateJobMonitor(policyID,this.d2duuid, jobMonitor, false);
		}

		return jobMonitor;
	}

	/**
	 * Types 28, 62 and 41 are matched by jobUUID, case-insensitively, and others by jobID; both
	 * apply only when jobID is positive. Otherwise the first monitor is taken.
	 */
	protected FlashJobMonitor getJobMonitor(FlashJobMonitor[] jobMonitors) {
		if (jobMonitors != null && jobMonitors.length > 0) {
			if (jobID > 0) {
				for (FlashJobMonitor jobMonitor : jobMonitors) {
					// these job types are matched by job UUID instead of job ID
					if (jobType == 28L
							|| jobType == 62L
							|| jobType == 41L)
					{
						if (jobMonitor.getJobUUID().equalsIgnoreCase(jobUUID)) {
							return jobMonitor;
						}
					}
					else if (jobMonitor.getJobId() == jobID) {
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
	 * Returns true only for a finished monitor, after passing it to updateJobStatus, which tells
	 * startRunning to stop polling.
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
	protected Observer[] getObservers() {
		return null;
	}
}
