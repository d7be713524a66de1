/*
 * Drives one queued job on its own thread, either resuming it or launching it fresh. A resumed job
 * goes straight to the running queue, is written to its queue file and starts running. A fresh job
 * first loses its waiting record on disk, is dropped if it is outside its scheduled range, and is
 * checked against the datastore list and datastore status. Only then does doLaunchJob launch it.
 * doLaunchJob pauses merge around the launch, persists and starts the job on success, and on
 * failure takes it off the running queue and cleans it up. Missed-job mail goes through sendEmail
 * with isMissed set.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreUtil;
import com.ca.arcflash.rps.webservice.util.RPSActivityLogUtil;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;

import java.util.Date;
import java.util.Set;

import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;

public class RPSJobQueueTask extends Thread {
	private static final Logger logger = Logger
			.getLogger(RPSJobQueueTask.class);
	private AbstractRPSJob currentJob;// current Job in the task.

	// Initialization time of the job.
	private Date startTime;

	public RPSJobQueueTask(AbstractRPSJob rpsJob) {
		this.currentJob = rpsJob;
		this.startTime = rpsJob.getInitTime();
	}
	
	public AbstractRPSJob getJob() {
		return this.currentJob;
	}

	@Override
	public void run() {
		logger.info("Run jobid(shrmemid): " + this.currentJob.getJobID() + ", jobType: " + this.currentJob.getJobType() + ", client: " + this.currentJob.getD2dServerName() + ".");
		// A resumed job skips the scheduled-time and datastore checks and never calls launchJob.
		if (this.currentJob.isJobResume()) {
			resumeJob();
			return;
		}

		launchJob();
	}
	

	private void resumeJob(){
		RPSJobQueue.addToRunningQueue(this.currentJob);
		this.currentJob.flushJobToDisk(RPSCommonUtil.getRPSJobQueueFile(this.currentJob));
		// An interruption while running is only logged.
		try{
			this.currentJob.startRunning();	
		}	
		catch (InterruptedException e) {    		
    		logger.error(e);
    	} 
	}

	/**
	 * Check whether the current datastore has already been removed
	 * @param datastores, datastore set
	 * @param dataStoreUUID
	 * @param jobName
	 * @return true if the datastore has been removed and the job was cleaned up
	 */
	private boolean isDataStoreRemoved(Set<String> datastores, String dataStoreUUID, String jobName) {
		boolean result = false;
		// When the UUID is absent the job is logged as not run and cleaned up, and true tells
		// launchJob to send missed mail and stop.
		if (!datastores.contains(dataStoreUUID)) {
			String activityLogStr = WebServiceMessages
					.getResource("jobNotRunRemoveDataStore",
							this.currentJob.getDataStoreName(), jobName, this.currentJob.getD2dServerName());
			RPSActivityLogUtil.writeWarnALog(activityLogStr,
					MessageIDEnum.MsgID_jobnotrunremovedatastore,
					currentJob.getD2duuid(), this.currentJob.getJobType());
			logger.warn("The datastore " + dataStoreUUID
					+ " is removed. The job will not run");
			this.currentJob.cleanup(null);
			result = true;
		}
		
		return result;
	}


	/**
	 * If the datastore is stopped, can't start the job
	 * @param datastores, datastore set
	 * @param dataStoreUUID
	 * @param jobName
	 */
	private void handleDataStoreStopped(Set<String> datastores, String dataStoreUUID, String jobName) {
		DataStoreSettingInfo[] datastore = null;
		// A SOAP fault here only writes an error log and returns, with no cleanup.
		try {
			datastore = RPSDataStoreManager.getInstance()
					.getDataStoreInstance(dataStoreUUID);
		} catch (SOAPFaultException se) {
			String activityLogStr = WebServiceMessages.getResource(
							"jobNotRunDataStoreException", jobName,
							this.currentJob.getD2dServerName(), se.getMessage());

			RPSActivityLogUtil.writeErrALog(activityLogStr, MessageIDEnum.MsgID_jobnotrundatastoreexception,
					currentJob.getD2duuid(), this.currentJob.getJobType());

			return;
		}
		// A null or empty instance list adds the UUID to the set and returns without logging or
		// cleanup.
		if (null == datastore || datastore.length == 0) {
			datastores.add(dataStoreUUID);
			return;
		}

		DataStoreStatusListElem[] element = RPSDataStoreManager.getInstance()
				.getDataStoreStatus(dataStoreUUID);

		// The status stays 0 when no status element comes back; otherwise only the first element
		// is read.
		long overAllStatus = 0;
		if (element != null && element.length != 0) {
			overAllStatus = element[0].getDataStoreStatus().getOverallStatus();
		}

		String activityLogStr = WebServiceMessages.getResource("jobNotRunStoppedDataStore",
				datastore[0].getDisplayName(), RPSCommonUtil.getLocalServername(), RPSDataStoreUtil
						.convertDataStoreStatus2String(overAllStatus),
				jobName, this.currentJob.getD2dServerName());

		RPSActivityLogUtil.writeWarnALog(activityLogStr,
				MessageIDEnum.MsgID_jobnotrunstoppeddatastore,
				this.currentJob.getD2duuid(), this.currentJob.getJobType());

		if (logger.isDebugEnabled()) {

			logger.warn("datastore :" + dataStoreUUID
					+ "is stopped skip job for current node :"
					+ this.currentJob.d2dServerName + "type :"
					+ this.currentJob.jobType);
		}

		// The job is cleaned up only after the datastore was found and its status was logged.
		this.currentJob.cleanup(null);
	}


	private void doLaunchJob(String jobName) {
		// start job now
		boolean bResumeMerg = true;
		try {
			RPSJobQueue.addToRunningQueue(this.currentJob);
			// Merge is paused for every type except 51; the finally block decides whether to
			// resume it.
			if (this.currentJob.getJobType() != 51L) {
				RPSJobQueue.pauseMerge(this.currentJob);
			}

			long result = this.currentJob.launchJob();
			if (currentJob.isLaunchSuccess(result)) {
				// After launch job success flush job to disk
				this.currentJob.flushJobToDisk(RPSCommonUtil.getRPSJobQueueFile(this.currentJob));

				this.currentJob.startRunning();

			} else {
				// Order on failure: leave the running queue, clean up, then run afterLaunchFailed;
				// for a catalog job that sends missed-job mail.
				RPSJobQueue.removeFromRunningQueue(this.currentJob);
				this.currentJob.cleanup(null);
				this.currentJob.afterLaunchFailed(result);
				logger.error("Failed to run job " + this.currentJob.getJobType());
			}
		} catch (InterruptedException e) {
			logger.info("set bResumeMerge as false");
			bResumeMerg = false;
			return;
		}
		catch (WebServiceException wse) {

			String hostname = this.currentJob.d2dServerName;

			// For types 28 and 62 run by an RPSArJob, the error is reported against the proxy's
			// D2D name instead of the client.
			if ((this.currentJob.getJobType() == 28L
					|| this.currentJob.getJobType() == 62L) && this.currentJob instanceof RPSArJob) {
				hostname = ((RPSArJob) this.currentJob).getArProxy()
						.GetD2DName();
			}

			String errorMessage = RPSCommonUtil.processWebServiceException(wse,
					hostname);

			// Activity log entries are written only when a message was produced; removal and
			// cleanup follow either way.
			if (!StringUtil.isEmptyOrNull(errorMessage)) {
				String activityLogMsg = WebServiceMessages.getResource("jobFailTOLaunchWSError", jobName, this.currentJob.getD2dServerName());

				RPSActivityLogUtil.writeErrALog(
						activityLogMsg,
						MessageIDEnum.MsgID_jobfailtolaunchwserror, 
						this.currentJob.getD2duuid(), this.currentJob.getJobType());

				
				RPSActivityLogUtil.writeErrALog(errorMessage, MessageIDEnum.MsgID_UninitResKey,
						this.currentJob.getD2duuid(), this.currentJob.getJobType());
			}

			logger.error(
					"Failed to launch job " + currentJob, wse);
			RPSJobQueue.removeFromRunningQueue(this.currentJob);
			this.currentJob.cleanup(null);
		} catch (Throwable t) {
			logger.error(
					"Failed to launch job " + currentJob, t);
			RPSJobQueue.removeFromRunningQueue(this.currentJob);
			this.currentJob.cleanup(null);
		}
		finally{			

			// Resume merge unless interrupted or the job is a manual merge stop
			if(bResumeMerg)
			{	
				// Merge stays paused only when the job is both manual and of type 32; a manual
				// type 11 job, or a scheduled type 32 job, resumes it.
				if(!this.currentJob.isManual || this.currentJob.getJobType() != 32L)
				{
					RPSJobQueue.resumeMerge(this.currentJob);
				}
			}
			logger.info("Finish jobid(shrmemid): " + this.currentJob.getJobID() + ", jobType: " + this.currentJob.getJobType() + ", client: " + this.currentJob.getD2dServerName() + ".");
		}
	}

	private void launchJob() {


		// The waiting record is removed first, so even a job dropped below no longer remains in
		// the waiting file.
		RPSJobQueue.removeWaitingJobFromDisk(this.currentJob);

		String jobName = RPSCommonUtil.jobType2String(this.currentJob.getJobType());
		
		//Job is started only within the scheduled time range
		if(!this.currentJob.isInScheduledTimeRange()){
			
			logger.info("Not in scheduled time range, drop this job.");
			return;
		}
		

		if (this.currentJob.needCheckDataStore()) {
			String dataStoreUUID = this.currentJob.getDataStoreUUID();
			Set<String> datastores = null;
			try {
				datastores = RPSDataStoreManager.getInstance()
						.getAllDataStores();
			} catch (SOAPFaultException se) {
				String activityLogStr = WebServiceMessages.getResource(
						"jobNotRunDataStoreException", jobName,
						this.currentJob.getD2dServerName(), se.getMessage());

				RPSActivityLogUtil.writeErrALog(activityLogStr, 
						MessageIDEnum.MsgID_jobnotrundatastoreexception,
						this.currentJob.getD2duuid(), this.currentJob.getJobType());
				return;
			}

			if(isDataStoreRemoved(datastores, dataStoreUUID, jobName)) {
				sendMail();
				return;
			}
			
			// A true result stops the job: missed mail is sent and the job is cleaned up here.
			if (RPSJobQueue.checkDataStoreStatus(this.currentJob, dataStoreUUID, jobName))
			{
				sendMail(); 
				this.currentJob.cleanup(null);
				return;
			}
		}

		doLaunchJob(jobName);
	}

	/**
	 * @return the startTime
	 */
	public Date getStartTime() {
		return startTime;
	}

	private void sendMail() {
		this.currentJob.sendEmail(null,true);
	}
	
	/**
	 * Cleanup errors are logged by message only and never rethrown to the caller.
	 */
	public void cleanupWaitingJob(){
		try{
			this.currentJob.cleanup(null);
		}catch(Exception e)
		{
			logger.error(e.getMessage());
		}
	}


}
