/*
 * Tracks a BMR job that runs on a source node against one data store. submit queues the job under
 * a fresh job id and writes its job history at once. launchJob only takes the DN-job lock and sets
 * mergePaused, after which canRun checks the data store's state. startRunning then polls the
 * source's job monitor each second until the job finishes, the monitor goes stale, or canRun has
 * set stopRun; finally it marks the job ended. The job argument is stored JAXB-serialized and is
 * decrypted on load.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSContext;
import com.ca.arcflash.rps.webservice.data.RPSJobInfo;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.service.RPSJobMonitorService;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArg;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class RPSBMRJob extends RPSBaseClientJob {

	private static final Logger logger = Logger.getLogger(RPSBMRJob.class);
	private boolean mergePaused = false;
	private boolean stopRun = false;

	public RPSBMRJob(BaseJobArg jobArg) {
		super(jobArg);
	}

	public RPSBMRJob() {

	}

	public long submit() {
		logger.info("BMR job will run, source is " + getD2dServerName());

		jobID = RPSCommonService.getInstance().getRPSNativeFacade().getJobID();
		this.shrmemid = jobID;
        this.jobArg.setJobId(jobID);
		int ret = this.addToWaitingQueue();
		// A duplicate in the waiting queue yields -1 and writes no history row, while any other
		// queue result goes on to record history.
		if(ret == RPSJobQueueErrorCode.jobQueueDuplicate)
		{
			return -1;
		}

		/*
		 * job need to be inserted to jobhistory right now
		 */
		JJobHistory jh = RPSCommonUtil.generateJobHistory(jobID,
				42L, this.d2duuid,
				this.d2duuid, this.d2dServerName, "", "", this.dataStoreID,
				getDataStoreVersion(this.dataStoreID), "", 0, "", "");
		RPSCommonService.getInstance().getRPSNativeFacade().updateRPSJobHistory(jh);

		return jobID;
	}

	@Override
	public long launchJob() {
		//merge should pause when bmr is running
		if(!tryRWLockBetweenDNJobAndOtherJobs())
	    {
	    	return ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS;
	    }
		
		mergePaused = true;
		return 0;
	}

	/**
	 * Returns 1 while launchJob has not run, 0 when the data store is running or restore-only, 2
	 * for any other state, and 3 when no status or an error comes back; 2 and 3 also set stopRun.
	 * An empty status array, for example, gives 3.
	 */
	public long canRun() {
		if (!mergePaused) {
			return 1L;
		}
		try {
			DataStoreStatusListElem[] dsStatus = RPSDataStoreManager.getInstance()
					.getDataStoreStatus(getDataStoreUUID());
			if ((dsStatus == null) || (dsStatus.length <= 0)) {
				stopRun = true;
				return 3L;
			} else {
				if ((dsStatus[0].getDataStoreStatus().getOverallStatus() == DataStoreRunningState.RUNNING
						.getValue())
						|| (dsStatus[0].getDataStoreStatus().getOverallStatus() == DataStoreRunningState.ABNORMAL_RESTORE_ONLY
								.getValue())) {
					return 0L;
				} else {
					stopRun = true;
					logger.info("Datastore status is "
							+ dsStatus[0].getDataStoreStatus().getOverallStatus()
							+ " BMR cannot run now");
					return 2L;
				}
			}
		} catch (Throwable t) {
			logger.error(
					"Failed to get data store status for "
							+ this.getDataStoreUUID(), t);
			stopRun = true;
			return 3L;
		}
	}

	@Override
	public void startRunning() throws InterruptedException {
		logger.info("BMR job start running, id is " + this.jobID);
		long updateTime = System.currentTimeMillis();
		RPSJobInfo.RPSJobStatus jobStatus = RPSJobInfo.RPSJobStatus.ToRun;

		FlashJobMonitor jobMonitor = null;
		// If canRun has already set stopRun, the loop is skipped and the job ends with code 7 and
		// no monitor.
		while (!stopRun) {
			try {
				jobMonitor = getJobMonitor();
				if ((jobMonitor == null)
						&& ((System.currentTimeMillis() - updateTime) > 600000)) {
					logger.warn("The job monitor has not been updated for 10 minutes, it may have ended in source side, exit it.");
					updateJobStatus(null);
					break;
				}
				if (jobMonitor != null) {
					updateTime = System.currentTimeMillis();
					if(updateJobMonitor(jobMonitor))
					{
						break;
					}
				}
				// The first monitor seen moves the job from ToRun to Running, only once, recording
				// the monitor's own job id.
				if (jobMonitor != null && jobStatus == RPSJobInfo.RPSJobStatus.ToRun) {
					jobStatus = RPSJobInfo.RPSJobStatus.Running;
					updateRPSJobInfo(jobStatus, jobMonitor.getJobId());
				}
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				logger.info("interrupt job thread : jobid : " + jobID
						+ " jobType : " + this.jobType);
				// An interrupt propagates and skips markRPSJobEnd and cleanup. Other errors are
				// logged and polling continues after the usual pause.
				throw e;
			} catch (Throwable t) {
				logger.error(
						"RPS " + RPSCommonUtil.jobType2String(jobType)
								+ " job running error", t);
				Thread.sleep(1000);
			}
		}

		// A finished monitor supplies its own status, while a missing or unfinished one ends the
		// job with code 7.
		if ((jobMonitor != null) && (jobMonitor.isFinished())) {
			RPSCommonService.getInstance().getRPSNativeFacade().markRPSJobEnd(this.jobID,
                jobMonitor.getJobStatus());
		} else {
			RPSCommonService.getInstance().getRPSNativeFacade().markRPSJobEnd(this.jobID,
					7L);
		}
		updateRPSJobInfo(RPSJobInfo.RPSJobStatus.Completed, -1);
		cleanup(jobMonitor);
	}

	@Override
	protected FlashJobMonitor getJobMonitor() {
		FlashJobMonitor[] jobMonitors = RPSJobMonitorService.getInstance()
				.getJobMonitorsByType(jobArg.getD2dServerUUID(), jobType);
		FlashJobMonitor jobMonitor = getJobMonitor(jobMonitors);
		if (jobMonitor != null) {
			// check whether job monitor have been updated
			// for one minute
			long t = RPSJobMonitorService.getInstance()
					.getJobMonitorUpdateTime(d2duuid, jobMonitor);
			// A non-positive update time counts as unknown and keeps the monitor. An update 90000
			// ms ago, for example, exceeds 60000 and the monitor is dropped.
			if ((t > 0) && ((System.currentTimeMillis() - t) > 60000)) {
				jobMonitor = null;
			}
		}
		return jobMonitor;
	}

	@Override
	protected BaseJobArg deserializeJobArgByContext(RPSJobContext context) {
		try {
			RPSContext rpsContext = RPSContext.newInstance(BaseJobArg.class);
			String encryptJobArg = context.getClientJobArg();
			String jobArgStr = RPSCommonUtil.decryptStr(encryptJobArg);
			Object o = rpsContext.deserializeFromString(jobArgStr);
			// A null result or a JAXBException leaves the current jobArg in place and returns it.
			if (o != null) {
				jobArg = (BaseJobArg) o;
			}
		} catch (JAXBException e) {
			logger.error("Failed to serialize job argument", e);
		}
		return jobArg;
	}

	@Override
	protected String serializedJobArg() {
		try {
			RPSContext rpsContext = RPSContext.newInstance(BaseJobArg.class);
			return rpsContext.serialize2String(jobArg);
		} catch (JAXBException e) {
			logger.error("Failed to serialize job argument", e);
		}
		// Null is returned when serialization fails.
		return null;
	}
}
