package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.rps.webservice.job.LinuxBackupJobArg;
import com.ca.arcflash.rps.webservice.job.RPSSimpleJobLock;
import com.ca.arcflash.rps.webservice.service.RPSArService;
import com.ca.arcflash.rps.webservice.service.RPSConversionService;
import com.ca.arcflash.rps.webservice.service.RPSJobService4LinuxD2D;
import com.ca.arcflash.rps.webservice.service.RPSReplicationService;

import java.util.Iterator;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

/**
 * Scheduler job for a Linux backup. A non-manual job merges into a queued Linux backup job for the
 * same node instead of taking a second queue slot.
 */
public class RPSLinuxBackupJob extends RPSLinuxBaseJob {

	private static final Logger logger = Logger.getLogger(RPSLinuxBackupJob.class);
	
	/**
	 * One array shared by every instance and returned by getObservers.
	 */
	private static Observer[] observers = new Observer[] {
			RPSReplicationService.getInstance(),
			RPSConversionService.getInstance(),
			RPSArService.getInstance()};

	public RPSLinuxBackupJob(LinuxBackupJobArg arg) {
		super(arg);
		jobType = 0; 
	}
	
	public RPSLinuxBackupJob() {
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.ca.arcflash.rps.webservice.scheduler.RPSLinuxBaseJob#convertLinuxJobMethod()
	 */
	@Override
	protected void convertLinuxJobMethod()
	{
		// Maps the argument's job type to the job method: 4 gives 1, 3 gives 0, 5 gives 2. Any
		// other type leaves jobMethod unchanged.
		if (jobArg.getJobType() == 4) {
			jobMethod = 1;
		}
		else if (jobArg.getJobType() == 3) {
			jobMethod = 0;
		}
		else if (jobArg.getJobType() == 5) {
			jobMethod = 2;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ca.arcflash.rps.webservice.scheduler.AbstractRPSJob#launchJob()
	 */
	@Override
	public long launchJob() 
	{
		RPSJobService4LinuxD2D jobService = RPSJobService4LinuxD2D.getInstance();

		//If the lock between data node jobs and other jobs can't be taken,
		//still hand the job over so it is reported as failed with error code -998.
		if (!this.tryRWLockBetweenDNJobAndOtherJobs())
        {
			if(jobArg != null)
				jobArg.setErrorCode(ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS);
			
			jobService.luanchLinuxJob((LinuxBackupJobArg) jobArg);
            return ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS;
        }
		
		// The lock is keyed by node UUID, data store and job UUID. When it can't be taken, nothing
		// is launched and -1 is returned.
		if (!getJobLock()) {
			logger.warn("There is another Linux backup job running, this job will not run");
			return -1;
		}
		
		return jobService.luanchLinuxJob((LinuxBackupJobArg) jobArg);
	}


	/**
	 * Add current job to data store waiting queue. We need to override this method because
	 * we want to check if there is already a linux backup job in the waiting queue and 
	 * whether we should replace the old one with this one.
	 * @return
	 */
	@Override
	protected int addToWaitingQueue()
	{
		BlockingQueue<Runnable> waitingQueue = RPSJobQueue.getWaitingJobQueue(this.getDataStoreUUID(), this.getJobType());
		
		//If there is no waiting queue or the job is manual, just add current job to the waiting queue.
		if(waitingQueue == null || isManual())
		{
			return super.addToWaitingQueue();
		}

		// Only the first queued RPSLinuxBackupJob for the same node is considered. It absorbs this
		// job, and returning 0 means this job gets no queue entry of its own. With no match, the
		// job is queued normally.
		Iterator<Runnable> it = waitingQueue.iterator();
		RPSLinuxBackupJob job;
		
		RPSJobQueueTask qTask; 
		AbstractRPSJob abstractJob;
		while(it.hasNext())
		{
			qTask = (RPSJobQueueTask) it.next();
			abstractJob = qTask.getJob();

			//Make sure the job is a RPSLinuxBackupJob job.
			if(!(abstractJob instanceof RPSLinuxBackupJob))
				continue;
			
			job = (RPSLinuxBackupJob) abstractJob;
			
			if(!this.getD2duuid().equals(job.getD2duuid()))
				continue;

			if(this.isManual())
			{
				if(RPSJobQueue.isManuallyBackupIgnoreQueue(job.getDataStoreUUID()))
					return super.addToWaitingQueue();
				else
				{
					//Check whether we need to replace the old job entry in waiting queue.
					replaceWithHighPriorityJob(job, this);
					return 0;
				}
			}
			else
			{
				// Returns 0 even when the queued job keeps its own settings.
				replaceWithHighPriorityJob(job, this); 
				return 0;
			}
		}
		
		return super.addToWaitingQueue();
	}
		
	@Override
	public LinuxBackupJobArg getJobArg()
	{
		return (LinuxBackupJobArg) jobArg;
	}

	/**
	 * Overwrites the queued job's method, session type and job type with the new job's. This
	 * happens when periods are equal and the new method ranks higher, or when
	 * comparePeriodRetention returns 1. The new job is never changed here.
	 */
	private void replaceWithHighPriorityJob(RPSLinuxBackupJob oldJob, RPSLinuxBackupJob newJob)
	{
		int oldPeriodFlag = oldJob.getJobArg().getAdvanceSessionType();
		int newPeriodFlag = newJob.getJobArg().getAdvanceSessionType();
		
		int oldMethod = oldJob.getJobMethod();
		int newMethod = newJob.getJobMethod();
		
		int result = comparePeriodRetention(oldPeriodFlag, newPeriodFlag);
		if(result == 0)//period Retention are the same
		{
			if(isNewMethodWithHigherPriority(oldMethod, newMethod))
			{
				replaceOldJob(oldJob, newJob);
			}
		}
		else if(result == 1) //old is higher, which means new has lower priority for raw file left
		{
			replaceOldJob(oldJob, newJob);
		}
	}
	
	/**
	 * Notice: If it is decided to pick up the old high priority job, then the backupType of the new job should be updated
	 * to old backupType
	 * 
	 * @param oldJob
	 * @param newJob
	 * @return
	 */
	private boolean pickUpHighPriorityJob(RPSLinuxBackupJob oldJob, RPSLinuxBackupJob newJob)
	{
		boolean ret = false;
		
		int oldPeriodFlag = oldJob.getJobArg().getAdvanceSessionType();
		int newPeriodFlag = newJob.getJobArg().getAdvanceSessionType();
		
		int oldMethod = oldJob.getJobMethod();
		int newMethod = newJob.getJobMethod();
		
		int result = comparePeriodRetention(oldPeriodFlag, newPeriodFlag);
		switch(result)
		{
			case 0: //period Retention are the same
			{
				if(isNewMethodWithLowerPriority(oldMethod, newMethod))
				{
					updateNewJob(oldJob, newJob);
					ret = true;
				}
				break;
			}
			case -1: //old is lower, which means new has higher priority for no raw file left
			{
				updateNewJob(oldJob, newJob);
				ret = true;
				break;
			}
			case 1: //old is higher, which means new has lower priority for raw file left
			{
				break;				
			}
			default:
				break;
		}
		
		return ret;
	}
	
	private void replaceOldJob(RPSLinuxBackupJob oldJob, RPSLinuxBackupJob newJob)
	{
		oldJob.setJobMethod(newJob.getJobMethod());
		oldJob.getJobArg().setAdvanceSessionType(newJob.getJobArg().getAdvanceSessionType());
		
		//Set job type
		((LinuxBackupJobArg) oldJob.jobArg).setJobType(newJob.jobArg.getJobType());
		
		// Saved again only after all three fields are copied.
		RPSJobQueue.saveJobToWaitingQueue(oldJob);
	}
	
	private void updateNewJob(RPSLinuxBackupJob oldJob, RPSLinuxBackupJob newJob)
	{
		newJob.setJobMethod(oldJob.getJobMethod());
		newJob.getJobArg().setAdvanceSessionType(oldJob.getJobArg().getAdvanceSessionType());

		//Set job type
		((LinuxBackupJobArg) newJob.jobArg).setJobType(((LinuxBackupJobArg) oldJob.jobArg).getJobType());
	}
	
	/**
	 * Compare 2 periods, check which is higher period
	 * @param oldPeriodFlag
	 * @param newPeriodFlag
	 * @return 
	 * 		0: the same level
	 * 		-1: old is lower level
	 * 		1: old is high level
	 */
	private int comparePeriodRetention(int oldPeriodFlag, int newPeriodFlag)
	{
		// Tests run in this order on the old flag. 0 always ranks higher. Bit 4 always ranks
		// lower. Bit 2 ranks higher only against a new flag with bit 4. Bit 1 ranks lower only
		// against new 0. Examples: old 6, new 4 gives -1 from the bit 4 test; old 2, new 5 gives
		// 1; old 8, new 1 falls through to 1.
		if(oldPeriodFlag == newPeriodFlag)//period Retention are the same
		{
			return 0;
		}
		else
		{
			//Raw
			if(oldPeriodFlag == 0)
				return 1;
			
			//Monthly
			if((oldPeriodFlag & 4) != 0)
			{
				return -1;
			}
			
			//Weekly
			if((oldPeriodFlag & 2) != 0)
			{
				if((newPeriodFlag & 4) != 0)
					return 1;
				else
					return -1;
			}

			//Daily
			if((oldPeriodFlag & 1) != 0)
			{
				if(newPeriodFlag == 0)
					return -1;
				else
					return 1;
			}
			
			return 1;
		}
	}

	/**
	 * Checks whether the new method should replace the old one.
	 * @param oldMethod
	 * @param newMethod
	 * @return
	 */
	private boolean isNewMethodWithHigherPriority(int oldMethod, int newMethod)
	{
		// True whenever the old method is 1, and for old 2 with new 0. So old 1, new 1 is true,
		// and old 0 with any new method is false.
		if(oldMethod == 2 && newMethod == 0)
			return true;
		
		if(oldMethod == 1)
			return true;
		
		return false;
	}

	/**
	 * Checks whether the old method should be kept instead of the new one.
	 * @param oldMethod
	 * @param newMethod
	 * @return
	 */
	private boolean isNewMethodWithLowerPriority(int oldMethod, int newMethod)
	{
		// True whenever the old method is 0, and for old 2 with new 1. Old 1 with any new method
		// is false.
		if(oldMethod == 2 && newMethod == 1)
			return true;
		
		if(oldMethod == 0)
			return true;
		
		return false;
	}
	
	@Override
	protected Observer[] getObservers() {
		return observers;
	}

	@Override
	protected boolean getJobLock() {
		logger.info("Request job lock: " + d2dServerName);
		// Must use the same key triple as releaseJobLock, or the lock taken here is not the one
		// released.
		return RPSSimpleJobLock.requestRPSBackupJobLock(this.d2duuid, this.dataStoreID, this.jobUUID);
	}

	@Override
	protected void releaseJobLock() {
		RPSSimpleJobLock.releaseRPSBackupJobLock(this.d2duuid, this.dataStoreID, this.jobUUID);
		logger.info("Release job lock: " +  d2dServerName);
	}
	
	
}
