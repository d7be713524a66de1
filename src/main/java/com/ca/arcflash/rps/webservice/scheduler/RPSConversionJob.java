/*
 * Runs a scheduled conversion of a node's new recovery points on a separate converter machine.
 * execute first does the inherited setup and then takes a conversion lock keyed on node UUID, data
 * store ID and job UUID. Once it holds the lock, it fills converterInfo from the job data map,
 * loads the recovery points into sessionGroup and calls run(). launchJob, cancelJob,
 * createSessionBitmap and the monitor lookup all pass converterInfo to the services, so they
 * depend on execute having filled it. The lock is released in afterComplete, or in execute when a
 * step throws.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.webservice.data.policy.RpsEmailAlertSettings;
import com.ca.arcflash.rps.webservice.job.RPSSimpleJobLock;
import com.ca.arcflash.rps.webservice.service.RPSConversionService;
import com.ca.arcflash.rps.webservice.service.RPSJobMonitorService;
import com.ca.arcflash.rps.webservice.service.RPSReplicationService;
import com.ca.arcflash.webservice.data.FlashJobMonitor;

import java.util.Observer;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class RPSConversionJob extends RPSBaseProxyJob {
	private static final Logger logger = Logger
			.getLogger(RPSConversionJob.class);
	/**
	 * Stays null until execute fills it from the data map keys ConverterName, ConverterProtocol,
	 * ConverterPort and ConverterUUID.
	 */
	private RPSD2DServerInfo converterInfo;

	@Override
	protected boolean getJobLock() {
		return RPSSimpleJobLock.requestConversionJobLock(d2duuid,
				dataStoreID, jobUUID);
	}

	@Override
	protected void releaseJobLock() {
		RPSSimpleJobLock.releaseConversionJobLock(d2duuid, dataStoreID,
				jobUUID);
	}

	private void fromDataMap(RPSD2DServerInfo converterInfo, JobDataMap dataMap) {
		converterInfo.SetD2DName(dataMap.getString("ConverterName"));
		converterInfo.SetD2DProtocol(dataMap.getString("ConverterProtocol"));
		converterInfo.SetD2DPort(dataMap.getLong("ConverterPort"));
		converterInfo.SetLoginUUID(dataMap.getString("ConverterUUID"));
	}

	@Override
	public void execute(JobExecutionContext ctx) throws JobExecutionException {
		super.execute(ctx);

		// If another holder has the lock, execute returns without releasing it, because this job
		// never acquired it; the new sessions are left for a later run.
		if (!getJobLock()) {
			logger.info(String
					.format("Another rps conversion job is running for node %s, the new session will be converted in the next round. ",
							d2dServerName));
			return;
		}

		try {
			converterInfo = new RPSD2DServerInfo();
			fromDataMap(converterInfo, ctx.getJobDetail().getJobDataMap());
			sessionGroup = RPSReplicationService.getInstance()
					.getRecoveryPointList(rpsuuid, dataStoreID, d2duuid);
			// Each execution starts again from phase 0 before run().
			jobPhase = 0;
			run();
		} catch (Throwable th) {
			logger.error(th);
			// The lock is released here only when a step throws; on the normal path it stays held
			// until afterComplete.
			releaseJobLock();
		} finally {
			logger.info("RPSConversionJob execute done. ");
		}
	}

	@Override
	protected void afterComplete(FlashJobMonitor flashJobMonitor) {
		releaseJobLock();
	}

	@Override
	protected Observer[] getObservers() {
		return null;
	}

	@Override
	public long launchJob() {
		// If the read/write lock shared with delete-nodes jobs is not obtained, the error code is
		// returned and the converter is never contacted.
		if (!tryRWLockBetweenDNJobAndOtherJobs()) {
			return ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS;
		}
		
		return RPSConversionService.getInstance().launchConversionJob(jobID,
				rpsServerName, d2dServerName, d2duuid, sessionGroup,
				converterInfo, jobUUID);
	}

	@Override
	public void afterLaunchFailed(long reason) {
		// A reason of 0 counts as no failure, so nothing is logged or passed to the base class.
		if (reason == 0L) {
			return;
		}
		// 2: skipped on the converter
		if (reason == 2) {
			logger.info("Conversion job was skipped on the converter.");
		} else
			// let the base class handle the failure
			super.afterLaunchFailed(reason);
	}

	@Override
	public long getJobType() {
		return 41L;
	}

	public long cancelJob() {
		return RPSConversionService.getInstance().cancelConversionJob(jobID,
				rpsServerName, d2dServerName, d2duuid, converterInfo);
	}

	public long createSessionBitmap() {
		return RPSConversionService.getInstance().createSessionBitmap(jobID,
				rpsServerName, d2dServerName, d2duuid, converterInfo);
	}

	@Override
	protected boolean enableEmailAlert(RpsEmailAlertSettings settings,
			FlashJobMonitor jm, boolean isMissedJob) {
		return false;
	}

	@Override
	protected FlashJobMonitor getJobMonitorFromProxy() {
		// Monitors are read from the converter named in converterInfo, and the inherited
		// getJobMonitor chooses one from the returned array.
		FlashJobMonitor[] monitors = RPSJobMonitorService.getInstance()
				.getJobMonitorFromConverter(converterInfo, d2duuid);
		return getJobMonitor(monitors);
	}
}
