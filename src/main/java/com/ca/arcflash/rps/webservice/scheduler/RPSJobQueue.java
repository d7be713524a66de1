/*
 * Manages server-side jobs through two static registries: per-data-store thread pools that hold
 * submitted jobs until a thread is free, and a map of jobs that have started running.
 * addToWaitingQueue rejects a job if the same client already runs that type on that data store.
 * Otherwise it saves the job as an XML file under the waiting folder and then hands it to a pool
 * chosen by its type, so the job can be reloaded after a restart. Pools are keyed by data store
 * UUID and a normalized job type and sized from the data store's node limit, while uncounted or
 * priority jobs go to one unbounded shared pool. Jobs enter and leave the running map through
 * addToRunningQueue, updateJobStatus and removeFromRunningQueue, and the query, cancel, pause and
 * merge helpers read the same structures.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSContext;
import com.ca.arcflash.rps.common.Utils;
import com.ca.arcflash.rps.jni.RPSWSJNI;
import com.ca.arcflash.rps.webservice.data.RPSJobInfo;
import com.ca.arcflash.rps.webservice.data.RPSThreadPoolContext;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreUtil;
import com.ca.arcflash.rps.webservice.job.RPSPendingJobThread;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.replication.RPSReplicationUtil;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.service.RPSMergeService;
import com.ca.arcflash.rps.webservice.util.RPSActivityLogUtil;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;
import com.ca.arcflash.service.common.FlashSyncher;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.ConvertJobMonitor;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.merge.MergeAPISource;
import com.ca.arcflash.webservice.data.merge.MergeJobStatus;
import com.ca.arcflash.webservice.data.merge.MergeStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;

public class RPSJobQueue {

	private static final Logger logger = Logger.getLogger(RPSJobQueue.class);
	/**
	 * Idle timeout, in seconds, for threads of both the shared pool and every per-data-store pool.
	 */
	private static long defaultCorePoolTimeoutInSeconds = 60;
	
	/**
	 * Outer key is the pool identity (a data store UUID, or the UUID a seeding or replication job
	 * supplies); inner key is the job type after fixJobType4VMJob, so related types share one
	 * pool. Writes and the whole submit step lock on this map.
	 */
	private static Map<String, Map<Long, ThreadPoolExecutor>> rpsJobPool = new HashMap<String, Map<Long, ThreadPoolExecutor>>();
	/**
	 * Core size 0 with a SynchronousQueue: each task is handed straight to an idle or new thread
	 * and never waits. Its queue therefore stays empty, and it is not in rpsJobPool, so jobs sent
	 * here never appear as waiting.
	 */
	private static ThreadPoolExecutor cachedPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, defaultCorePoolTimeoutInSeconds, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>());
	/**
	 * UUIDs of data stores whose schedules are paused, or which checkStoppedDataStore found not in
	 * the running state.
	 */
	private static Set<String> pausedDatastore = new HashSet<String>();
	
	/**
	 * Each waiting job is saved as one file in a per-data-store subfolder of this path;
	 * resumeWaitingJob reads the folder back recursively.
	 */
	private static final String waitingQueuePath = RPSCommonUtil.getRPSJobQueuePath() + "WaitingJobs\\";
	
	/**
	 * Phase value stamped on the monitors that ReportWaitingJobMonitorThread builds for queued
	 * jobs.
	 */
	public static final int PHASE_BACKUP_PHASE_WAITING = 8202;
	//map of active jobs objects keyed by their own info object (RPSJobInfo)
	private static Map<RPSJobInfo, AbstractRPSJob> allJobs = new HashMap<RPSJobInfo, AbstractRPSJob>();
	

		
	static{
		
		// Creates the monitor thread as a daemon so it cannot hold the JVM open.
		Thread syncThread = new Thread(new ReportWaitingJobMonitorThread());
		syncThread.setDaemon(true);
	}
	
	/**
	 * The return value is an error code or, on a normal submit, the pool's queue length after this
	 * job was added. For a job that went to the shared pool that length is 0.
	 */
	public static int addToWaitingQueue(AbstractRPSJob rpsJob){
		if(rpsJob == null){
			logger.debug("Invalid parameter, job is null");
			return RPSJobQueueErrorCode.jobQueueSuccess;
		}
		
		logger.info("add to waiting queue datastore uuid: " + rpsJob.getDataStoreUUID() +
				", jobid: " + rpsJob.getJobID() + ", jobType: " + rpsJob.getJobType());
		// Duplicate check against running jobs only: same client, same type and same data store.
		// Types that Utils allows to run several times per node skip the check.
		if(isJobRunning(rpsJob.getD2duuid(), rpsJob.getJobType(), rpsJob.getDataStoreUUID())){
			
			String msg = WebServiceMessages.getResource(
					"jobAlreadyRunning", new Object[]{RPSCommonUtil.jobType2String(rpsJob.getJobType()), rpsJob.getD2dServerName()});
			
			RPSActivityLogUtil.writeWarnALog(msg,
							MessageIDEnum.MsgID_jobalreadyrunning,rpsJob.getD2duuid(), rpsJob.getJobType());
			logger.warn("There is already " + rpsJob.getJobType() + " running for " + rpsJob.getD2dServerName());
			return RPSJobQueueErrorCode.jobQueueDuplicate;
		}
		
		// Holding the pool-map lock keeps pool creation and the submit from racing with
		// stopSchedule or updateJobQueueSize.
		synchronized(RPSJobQueue.rpsJobPool){			
			ThreadPoolExecutor pool = getThreadPool(rpsJob);
			logger.debug(pool);
			if(pool == null){
				return RPSJobQueueErrorCode.jobQueueFailed;
			}
			
			//Save before execute, prevent losing the job if the machine shuts down during execute
			RPSJobQueue.saveJobToWaitingQueue(rpsJob);
			pool.execute(new RPSJobQueueTask(rpsJob));
			if(pool instanceof ThreadPoolExecutor){
				logger.info("Currently, active jobs count is " + pool.getActiveCount());				
				return pool.getQueue().size();				
			}

			logger.debug("No job queue for job type " + rpsJob.getJobType());
			return RPSJobQueueErrorCode.jobQueueSuccess;			
		}		
	}	
	
	/**
	 * Called once the job starts; the key is a fresh RPSJobInfo built by job2JobInfo, and the
	 * return value is always 0.
	 */
	public static int addToRunningQueue(AbstractRPSJob rpsJob){
		
		synchronized(allJobs){
			RPSJobInfo context = job2JobInfo(rpsJob);
			logger.info("Add " + RPSCommonUtil.jobType2String(rpsJob.getJobType()) +
					" job to running queue for " + rpsJob.getD2dServerName());
			allJobs.put(context, rpsJob);
		}
		
		return 0;
	}
	
	/**
	 * Builds the map key and snapshot for a job, with status ToRun. Lookups such as getRunningJob
	 * and removeFromRunningQueue depend on RPSJobInfo equality matching a key built this way.
	 */
	private static RPSJobInfo job2JobInfo(AbstractRPSJob rpsJob){
		RPSJobInfo context = new RPSJobInfo(rpsJob.d2dServerName, rpsJob.rpsServerName,rpsJob.d2duuid,rpsJob.rpsuuid,
				rpsJob.policyID, rpsJob.dataStoreID, rpsJob.getJobType());
		context.setJobStatus(RPSJobInfo.RPSJobStatus.ToRun);
		context.setJobId(rpsJob.getJobID());
		context.setJobMethod(rpsJob.getJobMethod());
		context.setDataStoreName(rpsJob.getDataStoreName());
		context.setPlanUUID(rpsJob.getPlanID());
		context.setTargetPlanUUID(rpsJob.getTargetPlanUUID());
		context.setJobIdentity(rpsJob.getJobIdentity());
		return context;
	}
	
	public static RPSJobInfo[] getRunningJobs() {
		synchronized(allJobs){
			return allJobs.keySet().toArray(new RPSJobInfo[0]);
		}	
	}
	
	/**
	 * Client UUID match ignores case but data store match does not. With includeMerge false, a
	 * running type 32 job (the type getRunningMergeJob treats as merge) does not count.
	 */
	public static boolean isJobRunning(String clientUUID, boolean includeMerge, String dataStoreUUID) {
	
		synchronized(allJobs){
			for(RPSJobInfo jobInfo : allJobs.keySet()){
				if(clientUUID.equalsIgnoreCase(jobInfo.getD2duuid()) 
						&& dataStoreUUID.equals(jobInfo.getDataStoreUUID())){
					if(!includeMerge){
						if(jobInfo.getJobType() != 32){
							logger.info("There is job is running for this client");
							return true;
						}
					}else{
						logger.info("There is job is running for this client");
							return true;
					}
					
				}
			}
			
			logger.info("NO job is running for this client");
			return false;
		}	
	}
	
	/**
	 * Returns false without checking for an empty client UUID, for a type allowed to run several
	 * times per node, or for an empty data store UUID. Otherwise it is true only on an exact type
	 * match for that client and store.
	 */
	public static boolean isJobRunning(String clientUUID, long jobType, String dataStoreUUID) {
		if(StringUtil.isEmptyOrNull(clientUUID)){
			logger.error("Invalid uuid");
			return false;
		}
		if( Utils.canMultipleJobRun4SameNode(jobType) ){
			logger.info("current job " + jobType +" can submit mutiple jobs for the same node");
			return false;
		}
		if(StringUtil.isEmptyOrNull(dataStoreUUID)){
			logger.error("Invalid datastore uuid");
			return false;
		}
		synchronized(allJobs){
			for(RPSJobInfo jobInfo : allJobs.keySet()){
				if(clientUUID.equalsIgnoreCase(jobInfo.getD2duuid())
						&& jobType == jobInfo.getJobType()
						&& dataStoreUUID.equals(jobInfo.getDataStoreUUID())){
					return true;
				}
			}
			
			if(logger.isDebugEnabled()){
				logger.debug("NO job is running for this client, type is " + jobType);
			}

			return false;
		}
	}
	
	/**
	 * Scans the waiting queues of every pool. An empty dataStoreUUID matches any data store, and
	 * the first match in pool iteration order is returned.
	 */
	public static RPSJobInfo getWaitingJobByUUIDType(String clientUUID, long jobType, String dataStoreUUID){
		RPSJobInfo[] jobInfos = RPSJobQueue.getWaitingJobs(null);
		if(jobInfos == null){
			return null;
		}
		
		for(RPSJobInfo info:jobInfos){
			if(info.getD2duuid().equalsIgnoreCase(clientUUID)
					&& info.getJobType() == jobType 
					&& ("".equals(dataStoreUUID) || dataStoreUUID.equalsIgnoreCase(info.getDataStoreUUID()))){
				return info;
			}
		}
		
		return null;
	}
	
	public static boolean isJobWaiting(String clientUUID, long jobType, String dataStoreUUID){
		RPSJobInfo waitingJob = getWaitingJobByUUIDType(clientUUID, jobType, dataStoreUUID);
		if(waitingJob == null){
			return false;
		}		
		return true;
	}

	/**
	 * Replication (type 22) pools are keyed by a UUID derived from the policy; other types use the
	 * data store name from the policy settings.
	 */
	private static String getRpsJobPoolUUIDByRPSPolicyID(String policyUuid, long jobType) throws ServiceException {
		RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(policyUuid);
		if (jobType == 22L) {
			return RPSReplicationUtil.getRPSThreadPoolUUID(policy);
		} else {
			return policy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName();
		}
	}
	
	/**
	 * An empty or null data store returns every running job; otherwise the data store UUID must
	 * match exactly.
	 */
	public static RPSJobInfo[] getRunningJobs(String dataStoreUUID) {
		logger.debug("Get rps running jobs for data store " + dataStoreUUID);
		
	
		if(StringUtil.isEmptyOrNull(dataStoreUUID)){
			return getRunningJobs();
		}
		
		List<RPSJobInfo> jobs = new ArrayList<RPSJobInfo>();
		synchronized(allJobs){
			
			for(RPSJobInfo jobInfo : allJobs.keySet()){
				if (dataStoreUUID.equals(jobInfo.getDataStoreUUID()) ) {
					jobs.add(jobInfo);
				}
			}

			return jobs.toArray(new RPSJobInfo[0]);
		}	
	}
	
	/**
	 * Each result carries the pool-map key it came from as its job queue identity, which
	 * cancelWaitingJobs later uses to find the pool again.
	 */
	public static RPSJobInfo[] getWaitingJobs(String dataStoreUUID) {
		logger.debug("Get waiting jobs for data store " + dataStoreUUID);

		List<RPSJobInfo> jobs = new ArrayList<RPSJobInfo>();
		
		// No data store given: walks every pool of every data store.
		if(StringUtil.isEmptyOrNull(dataStoreUUID)){
			Set<String> keySet = rpsJobPool.keySet();
			for(String key:keySet){
				Map<Long, ThreadPoolExecutor> pools = rpsJobPool.get(key);
				for(ThreadPoolExecutor tp:pools.values()){
					getJobsFromQueue(jobs, tp.getQueue(), null,key);
				}
			}
		}else{
			Map<Long, ThreadPoolExecutor> pools = rpsJobPool.get(dataStoreUUID);
			if(pools != null){
				for(ThreadPoolExecutor pool:pools.values()){
					getJobsFromQueue(jobs, pool.getQueue(), null,dataStoreUUID);
				}
			}
		}

		return jobs.toArray(new RPSJobInfo[0]);
	}
	
	/**
	 * Only RPSJobQueueTask entries are reported, and their start time is copied from the task.
	 * When clientUUID is given it must match exactly, case included; with null or empty, all tasks
	 * are taken.
	 */
	private static void getJobsFromQueue(List<RPSJobInfo> jobs,
			BlockingQueue<Runnable> queue, String clientUUID,String jobQueueIdentity) {
		
		if(queue == null){
			return;
		}
		
		for(Runnable job: queue){
			if(job instanceof RPSJobQueueTask){
				RPSJobQueueTask task = (RPSJobQueueTask)job;
				if(!StringUtil.isEmptyOrNull(clientUUID)){
					if(clientUUID.equals(task.getJob().getD2duuid())){
						RPSJobInfo jobInfo = job2JobInfo(task.getJob());
						jobInfo.setStartTime(task.getStartTime());
						jobInfo.setJobQueueIdentity(jobQueueIdentity);
						jobs.add(jobInfo);
					}
				}else{
					RPSJobInfo jobInfo = job2JobInfo(task.getJob());
					jobInfo.setStartTime(task.getStartTime());
					jobInfo.setJobQueueIdentity(jobQueueIdentity);
					jobs.add(jobInfo);
				}
			}
		}		
	}

	/**
	 * An empty data store matches all stores, and the job type must match exactly with no
	 * normalization. For example, a running type 91 job is not returned for type 0.
	 */
	public static RPSJobInfo[] getRunningJobs(String dataStoreUUID, long jobType) {
		if(logger.isDebugEnabled()){
			logger.debug("Get rps running jobs for data store " + dataStoreUUID + ", job type is " + jobType);
		}
		
		
		List<RPSJobInfo> jobs = new ArrayList<RPSJobInfo>();
		synchronized(allJobs){
			
			for(RPSJobInfo jobInfo : allJobs.keySet()){
				if ((!StringUtil.isEmptyOrNull(dataStoreUUID) && dataStoreUUID.equals(jobInfo.getDataStoreUUID())) 
						|| StringUtil.isEmptyOrNull(dataStoreUUID)) {
					if (jobType == jobInfo.getJobType()) {
						jobs.add(jobInfo);
					}
				}
			}

			return jobs.toArray(new RPSJobInfo[0]);
		}	
	}

	/**
	 * Unlike the single-argument overload, an empty data store returns null. The type is
	 * normalized first, so asking for type 95 reads the pool keyed 0.
	 */
	public static RPSJobInfo[] getWaitingJobs(String dataStoreUUID, long jobType) {
		if(StringUtil.isEmptyOrNull(dataStoreUUID)){
			logger.error("Invalid uuid");
			return null;
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("Get waiting jobs for data store " + dataStoreUUID + ", type is " + jobType);
		}
		jobType = fixJobType4VMJob(jobType);
		List<RPSJobInfo> jobs = new ArrayList<RPSJobInfo>();
		
		Map<Long, ThreadPoolExecutor> pools = rpsJobPool.get(dataStoreUUID);
		if(pools != null){
			ThreadPoolExecutor pool = pools.get(new Long(jobType));
			if(pool != null){
				getJobsFromQueue(jobs, pool.getQueue(), null,dataStoreUUID);
			}
		}

		return jobs.toArray(new RPSJobInfo[0]);
	}
	
	/**
	 * Cancels at most one queued job, the first that matches client, type and data store, and then
	 * returns. An empty dataStoreUUID matches any store. Exceptions are logged and swallowed.
	 */
	public static void cancelWaitingJobs(String clientUUID, long jobType, String dataStoreUUID) {
		if(StringUtil.isEmptyOrNull(clientUUID)){
			logger.error("Invalid uuid");
			return;
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("Get waiting jobs for d2d " + clientUUID + ", type is " + jobType);
		}
		
		RPSJobInfo jobInfo = getWaitingJobByUUIDType(clientUUID, jobType, dataStoreUUID);
		
		
		try{
			// The identity set by getJobsFromQueue names the pool map that holds the job.
			String uuid_pool = jobInfo.getJobQueueIdentity();
			Map<Long, ThreadPoolExecutor> pools = rpsJobPool.get(uuid_pool);
			if(pools == null){
				return;
			}
			
			for(ThreadPoolExecutor tp : pools.values()){
				for(Runnable job : tp.getQueue()){
					AbstractRPSJob rpsJob = ((RPSJobQueueTask)job).getJob();
					
					if(clientUUID.equalsIgnoreCase(rpsJob.getD2duuid()) && 
							rpsJob.getJobType() == jobType &&("".equals(dataStoreUUID) || dataStoreUUID.equals(rpsJob.getDataStoreUUID()))){
						
						String msg = WebServiceMessages.getResource(
								"cancelWaitingJob", new Object[]{RPSCommonUtil.jobType2String(rpsJob.getJobType()), rpsJob.getD2dServerName()});
						RPSActivityLogUtil.writeWarnALog(msg, MessageIDEnum.MsgID_cancelwaitingjob, clientUUID, rpsJob.getJobType());
						
						
							// The order matters: delete the saved file so a restart won't reload
							// the job, release what the submit took, and interrupt the task. Only
							// then remove it from the queue so the pool never starts it. The
							// monitors are refreshed even when the queue removal returns false.
							removeWaitingJobFromDisk(rpsJob);		
							
							//cleanup the resources taken up by submitting the job
							((RPSJobQueueTask)job).cleanupWaitingJob();
							
							//interrupt any thread that has taken a lock on any resource
							((RPSJobQueueTask)job).interrupt();
							
							boolean bRet = tp.getQueue().remove(job);
							if(bRet){
								msg = WebServiceMessages.getResource(
										"canceledWaitingJob", new Object[]{RPSCommonUtil.jobType2String(rpsJob.getJobType()), rpsJob.getD2dServerName()});
								RPSActivityLogUtil.writeWarnALog(msg, MessageIDEnum.MsgID_canceledwaitingjob, clientUUID, rpsJob.getJobType());
								logger.info(msg + " jobID " + rpsJob.jobID);
							}						
							jobInfo.setStartTime(((RPSJobQueueTask)job).getStartTime());
						
						RPSPendingJobThread.getInstance().reportJobMonitor(jobInfo, true);
						RPSPendingJobThread.getInstance().reportPendingJobMonitor();
						return;
					} 
				}
			}
		}catch(Exception e){
			logger.error("Cancel waiting job got exception :" + e.getMessage());
		}
	}
	
	/**
	 * Cancels one waiting job per entry listed for the store. If a client has two waiting jobs of
	 * the same type, both get listed, and each call cancels one of them.
	 */
	public static void cancelWaitingJobsByDataStoreID(String dataStoreUUID,int reason){
		if(StringUtil.isEmptyOrNull(dataStoreUUID)){
			logger.error("Invalid dataStoreUUID");
			return;
		}
		
		logger.info("begin call cancelWaitingJobs for data store:"+dataStoreUUID + " Reason:"+reason);
		RPSJobInfo[] rpsjobs = getWaitingJobs(dataStoreUUID);
		if(rpsjobs!=null&&rpsjobs.length>0)
		{
			logger.info("there are "+rpsjobs.length+" waiting jobs for data store:"+dataStoreUUID+ " to cancel");
			for (RPSJobInfo rpsJobInfo : rpsjobs) {
				cancelWaitingJobs(rpsJobInfo.getD2duuid(), rpsJobInfo.getJobType(), dataStoreUUID);
			}
			logger.info("All the waiting jobs for data store:"+dataStoreUUID+ " have been cancelled");
		}
		else
		{
			logger.info("there is not waiting jobs for data store:"+dataStoreUUID+ " to cancel");
		}
	}
	
	/**
	 * Returns null when the store has no pools or no pool for the normalized type.
	 */
	static BlockingQueue<Runnable> getWaitingJobQueue(String dataStoreUUID, long jobType){
		Map<Long, ThreadPoolExecutor> pools = rpsJobPool.get(dataStoreUUID);
		if(pools != null){	
			jobType = fixJobType4VMJob(jobType);
			ThreadPoolExecutor pool = pools.get(new Long(jobType));
			if(pool != null){
				return pool.getQueue();
			}			
		}		
		return null;
	}

	/**
	 * Maps types to the pool key they share. For example, 3, 90, 91, 95 and 98 map to 0, and 15,
	 * 16 and 20 map to 11; any other type keeps its own value.
	 */
	private static long fixJobType4VMJob(long jobType) {
		//Job types that share a thread pool with another job type
		if (jobType == 3 || jobType == 91 || jobType == 90 || jobType == 95 || jobType == 98) {
			jobType = 0;
		} else if (jobType == 15 || jobType == 16 || jobType == 20) {
			jobType = 11;
		}
		return jobType;
	}
	/**
	 * Unlike isJobRunning, the client UUID must match exactly, case included. An empty UUID gives
	 * null rather than an empty array.
	 */
	public static RPSJobInfo[] getClientRunningJobs(String clientUUID) {
		logger.debug("Get rps running jobs for client");
		if(StringUtil.isEmptyOrNull(clientUUID)){
			logger.error("Invalid uuid");
			return null;
		}
		
		List<RPSJobInfo> jobs = new ArrayList<RPSJobInfo>();
		synchronized(allJobs){
			
			for(RPSJobInfo jobInfo : allJobs.keySet()){
				if (clientUUID.equals(jobInfo.getD2duuid())) {
					jobs.add(jobInfo);
				}
			}

			return jobs.toArray(new RPSJobInfo[0]);
		}	
	}
	
	public static RPSJobInfo[] getClientWaitingJobs(String clientUUID) {

		return null;
	}
	
	/**
	 * Returns the first running type 32 job for the client; an empty dataStoreUUID matches any
	 * store.
	 */
	public static RPSMergeJob getRunningMergeJob(String clientUUID, String dataStoreUUID){
		synchronized(allJobs){
			for(RPSJobInfo jobInfo : allJobs.keySet()){
				if(clientUUID.equalsIgnoreCase(jobInfo.getD2duuid())
						&& jobInfo.getJobType() == 32
						&& ("".equals(dataStoreUUID) || dataStoreUUID.equals(jobInfo.getDataStoreUUID()))){		
					return (RPSMergeJob)allJobs.get(jobInfo);
				}
			}			
		}	
		return null;
	}
	/**
	 * Same lookup as getRunningMergeJob but for type 41, cast to RPSConversionJob.
	 */
	public static RPSConversionJob getRunningConversionJob(String clientUUID, String dataStoreUUID){
		synchronized(allJobs){
			for(RPSJobInfo jobInfo : allJobs.keySet()){
				if(clientUUID.equalsIgnoreCase(jobInfo.getD2duuid())
						&& jobInfo.getJobType() == 41
						&& ("".equals(dataStoreUUID) || dataStoreUUID.equals(jobInfo.getDataStoreUUID()))){		
					return (RPSConversionJob)allJobs.get(jobInfo);
				}
			}			
		}	
		return null;
	}
	/**
	 * Type 42 lookup that also requires the exact job ID.
	 */
	public static RPSBMRJob getRunningBMRJob(String clientUUID, long jobID, String dataStoreUUID){
		synchronized(allJobs){
			for(RPSJobInfo jobInfo : allJobs.keySet()){
				if(clientUUID.equalsIgnoreCase(jobInfo.getD2duuid())
						&& jobInfo.getJobType() == 42
						&& jobInfo.getJobId() == jobID
						&& ("".equals(dataStoreUUID) || dataStoreUUID.equals(jobInfo.getDataStoreUUID()))){		
					return (RPSBMRJob)allJobs.get(jobInfo);
				}
			}			
		}	
		return null;
	}
	/**
	 * The caller's context is a separate instance, so the stored key equal to it is found first.
	 * The status and any positive job ID are copied onto that stored key. On Completed, the entry
	 * is removed and the job's file in the job queue folder is deleted.
	 */
	public static void updateJobStatus(RPSJobInfo context) {
		synchronized(allJobs){
			
			if (!allJobs.containsKey(context)) {
				logger.warn("No this job in running jobs:" + context);
				return;
			}
			
			Iterator<RPSJobInfo> iter = allJobs.keySet().iterator();
			RPSJobInfo currentOne = null;
			AbstractRPSJob job = null;
			while(iter.hasNext()){
				RPSJobInfo next =iter.next();
				if(next.equals(context)){
					currentOne = next;
					job = allJobs.get(currentOne);
					break;
				}
			}
			
			currentOne.setJobStatus(context.getJobStatus());
			if (context.getJobId() > 0) {
				currentOne.setJobId(context.getJobId());
			}
			if(context.getJobStatus() == RPSJobInfo.RPSJobStatus.Completed){
				AbstractRPSJob result = allJobs.remove(currentOne);
				if(result != null){
					logger.info("remove " + RPSCommonUtil.jobType2String(result.getJobType()) +
						" job from running queue for " + result.getD2dServerName());
				}else{
					logger.error("fail to remove the job: " + job.toString());
				}
				job.removeJobFromDisk(RPSCommonUtil.getRPSJobQueueFile(job));
			}
		}
	}
	
	/**
	 * Rebuilds a key from the job, adding the job ID only when positive, and removes the matching
	 * entry. The queue file is deleted even when no entry matched.
	 */
	public static synchronized int removeFromRunningQueue(AbstractRPSJob rpsJob){
		RPSJobInfo context = new RPSJobInfo(rpsJob.d2dServerName, rpsJob.rpsServerName,rpsJob.d2duuid,rpsJob.rpsuuid,
				rpsJob.policyID, rpsJob.dataStoreID, rpsJob.jobType);
		context.setJobIdentity(rpsJob.getJobIdentity());
		if (rpsJob.getJobID() > 0) {
			context.setJobId(rpsJob.getJobID());
		}
		synchronized(allJobs){
			AbstractRPSJob result = allJobs.remove(context);
			if(result != null){
				logger.info("remove " + RPSCommonUtil.jobType2String(result.getJobType()) +
					" job from running queue for " + result.getD2dServerName());
			}else{
				logger.error("fail to remove the job: " + rpsJob.toString());
			}
		}
		rpsJob.removeJobFromDisk(RPSCommonUtil.getRPSJobQueueFile(rpsJob));
		return 0;
	}
	
	/**
	 * Pool choice works in this order. Uncounted types go to the shared pool, then manual backups
	 * when the native switch is set, and every other job goes to a per-store pool sized from its
	 * context.
	 */
	private static ThreadPoolExecutor getThreadPool(AbstractRPSJob rpsJob){
		logger.debug("Get thread pool for job " + rpsJob.getJobType());
		
	
		logger.debug("The job manually flag: " + rpsJob.isManual());
				
		
		if(!needControlCount(rpsJob.getJobType())){
			return cachedPool;
		}
		
		if(needRunAtOnce(rpsJob)){
			return cachedPool;
		}
		
		RPSThreadPoolContext context = getThreadPoolContext(rpsJob);
		if(context != null){
			logger.info(context.toString());
		}

		return getThreadPool(context);		
	}

	/**
	 * The backup family: exactly the types fixJobType4VMJob folds into pool key 0.
	 */
	private static boolean isBackupJob(AbstractRPSJob rpsJob) 
	{
		return rpsJob.getJobType() == 0 
				|| rpsJob.getJobType() == 91 
				|| rpsJob.getJobType() == 90
				|| rpsJob.getJobType() == 95 
				|| rpsJob.getJobType() == 98
				|| rpsJob.getJobType() == 3;
	}

	/**
	 * Only a manual backup-family job can skip its data store's job limit, and only when the
	 * native switch allows it.
	 */
	private static boolean needRunAtOnce(AbstractRPSJob rpsJob)
	{
		if(rpsJob.isManual() && isBackupJob(rpsJob) ) {
			return isManuallyBackupIgnoreQueue(rpsJob.getDataStoreUUID());
		} else {
			return false;
		}	
	}

	/**
	 * The answer comes from one native switch and is the same for every data store.
	 */
	public static boolean isManuallyBackupIgnoreQueue(String datastoreUuid) 
	{
		return RPSWSJNI.getSwitchManualJobIgnoreJobLimit();
	}
	
	private static ThreadPoolExecutor getThreadPool(RPSThreadPoolContext context){
		
		if(context == null){
			logger.error("RPSThreadPoolContext is null, use cachePool.");
			return cachedPool;
		}
		
		// Creates the per-identity map on first use; the caller holds the rpsJobPool lock.
		Map<Long, ThreadPoolExecutor> jqPool = rpsJobPool.get(context.getUuid());
		if(jqPool == null){
			jqPool = new HashMap<Long, ThreadPoolExecutor>();
			rpsJobPool.put(context.getUuid(), jqPool);
		}
		
		ThreadPoolExecutor pool = jqPool.get(context.getJobType());
		if(pool == null){
			//caution: If lots of job type, need lots of threads. may be should change similar job type 
			//to same thread pool? Otherwise, may cause OutOfMemory?
			pool = new ThreadPoolExecutor(context.getCorePoolSize(), context.getMaximumPoolSize(), 
					defaultCorePoolTimeoutInSeconds, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>());
			pool.allowCoreThreadTimeOut(true);
			jqPool.put(context.getJobType(), pool);
		}else{
			// An existing pool is resized on every submit when the context gives a positive
			// maximum, so the latest limit wins. Prestarting creates idle threads up to the new
			// core size at once.
			if(context.getMaximumPoolSize() > 0){
				pool.setCorePoolSize(context.getCorePoolSize());
				pool.setMaximumPoolSize(context.getMaximumPoolSize());
				pool.prestartAllCoreThreads();
			}		
		}		
		
		return pool;
	}
	

	/**
	 * Seeding (43) and replication (22) jobs carry their own context. Other jobs get a context
	 * keyed by the data store and normalized type, with core and max both set to the store's node
	 * limit. For example, a type 91 job on a store with limit 4 lands in pool (store, 0) with 4
	 * threads.
	 */
	private static RPSThreadPoolContext getThreadPoolContext(AbstractRPSJob rpsJob){
		//Seeding and replication jobs provide their own pool context
		if(rpsJob.getJobType() == 43){
			return ((RPSSeedingOutBoundJob)rpsJob).getPoolContext();
		}else if(rpsJob.getJobType() == 22){
			return ((RPSReplicationJob)rpsJob).getPoolContext();
		}else{
			RPSThreadPoolContext context = new RPSThreadPoolContext();
			context.setUuid(rpsJob.getDataStoreUUID());
			context.setJobType(fixJobType4VMJob(rpsJob.getJobType()));
			int allowedCount = getAllowedJobCount(rpsJob.getDataStoreUUID(), rpsJob.getJobType());
			context.setCorePoolSize(allowedCount);
			context.setMaximumPoolSize(allowedCount);
			return context;
		}	
	}
	
	/**
	 * These types never wait for a slot: they always run on the shared pool.
	 */
	private static boolean needControlCount(long jobType){
		if(jobType == 1 || 
				jobType == 5 ||
				jobType == 10 ||
				jobType == 42 ||
				jobType == 24 ||
				jobType == 44 ||
				jobType == 60 ||
				jobType == 61 ||
				jobType == 80){
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reads the max node count of the first data store instance returned. It gives -1 when none is
	 * found or the lookup raises a SOAP fault.
	 */
	private static int getAllowedJobCount(String dataStoreUUID){
		
		try{
			DataStoreSettingInfo[] datastore = RPSDataStoreManager.getInstance().getDataStoreInstance(dataStoreUUID);
			if(datastore != null && datastore.length > 0){
				return datastore[0].getMaxNodeCount();
			}
		}catch(SOAPFaultException sf){
			logger.error("Failed to get data store instance for " + dataStoreUUID, sf);
		}
		
		return -1;	
	}

	/**
	 * Same lookup as the one-argument overload; the limit does not vary by job type.
	 */
	private static int getAllowedJobCount(String dataStoreUUID, long jobType){
		
		try{
			DataStoreSettingInfo[] datastore = RPSDataStoreManager.getInstance().getDataStoreInstance(dataStoreUUID);
			if(datastore != null && datastore.length > 0){
				return datastore[0].getMaxNodeCount();
			}
		}catch(SOAPFaultException sf){
			logger.error("Failed to get data store instance for " + dataStoreUUID, sf);
		}
		
		return -1;	
	}
	

	/**
	 * Adding the same UUID twice has no effect because the set keeps one copy.
	 */
	public static void pauseSchedule(String datastoreUUID) {
		logger.debug("Pause all the job schedule for datastore " + datastoreUUID);
		synchronized(pausedDatastore){
			pausedDatastore.add(datastoreUUID);	
		}			
		logger.debug("Pause all the job schedule for datastore " + datastoreUUID + " end");
	}
	
	public static void resumeSchedule(String datastoreUUID) {
		
		logger.debug("Resume all the job schedule for policy " + datastoreUUID);
		synchronized(pausedDatastore){
			pausedDatastore.remove(datastoreUUID);
		}			
		logger.debug("Resume all the job schedule for datastore " + datastoreUUID + " end");

	}

	/**
	 * Applies the store's new node limit to every pool of that store, including seeding and
	 * replication pools keyed by its UUID. Limits of 0 or below are rejected, and pools not yet
	 * created pick up the limit on their next submit.
	 */
	public static void dataStoreChanged(String dataStoreUUID, DataStoreSettingInfo dataStore) {
		logger.info("Data store " + dataStoreUUID + " changed, need to reset job queue count");
		if(StringUtil.isEmptyOrNull(dataStoreUUID) || dataStore == null){
			return;
		}
		
		if(dataStore.getMaxNodeCount() <= 0){
			logger.error("Invalid data store max job count " + dataStore.getMaxNodeCount());
			return;
		}
		
		Map<Long, ThreadPoolExecutor> pools = rpsJobPool.get(dataStoreUUID);
		if(pools != null){
			for(ThreadPoolExecutor pool:pools.values()){
				pool.setCorePoolSize(dataStore.getMaxNodeCount());
				pool.setMaximumPoolSize(dataStore.getMaxNodeCount());
				pool.prestartAllCoreThreads();
			}
		}
	}
	
	/**
	 * Throws a ServiceException when any instance of the store already has a seeding (type 43)
	 * pool. If none has one it returns false, and it also returns false when the store lookup
	 * gives null.
	 */
	public static boolean isSeedingRunning(String dataStoreUUID) throws ServiceException{
		logger.debug("Query seeding status for ds :" + dataStoreUUID);
		DataStoreSettingInfo[] settingInfos = RPSDataStoreManager.getInstance().getDataStoreInstance(dataStoreUUID);
		if(settingInfos == null){
			logger.error("Can't get datastore by uuid : " + dataStoreUUID);
			return false;
		}
		for(DataStoreSettingInfo info : settingInfos) {
			String dsid = info.getDatastore_name();
			Map<Long, ThreadPoolExecutor> pools = rpsJobPool.get(dsid);
			if(pools == null){
				logger.debug("pools is null, seeding is not running");
				continue;
			}
			ThreadPoolExecutor pool = pools.get(43L);
			if(pool != null) {
				throw new ServiceException(FlashServiceErrorCode.RPS_SEEDING_ANOTHER_JOB_IS_RUNNING);
			}
			
		} 
			
		logger.debug("Check everything passed, seeding is running");
		return false;
	}
	
	/**
	 * Drops the seeding pool entry for the store so isSeedingRunning stops finding it; the
	 * executor itself is not shut down here.
	 */
	public static void removeSeedingJobQueue(String dataStoreUUID){
		logger.info("All seeding job is done, remove queue for seeding");
		Map<Long, ThreadPoolExecutor> pools = rpsJobPool.get(dataStoreUUID);
		if(pools == null){
			return;
		}
		ThreadPoolExecutor pool = pools.get(43L);
		if(pool != null) {
			pools.remove(Long.valueOf(43L));
		}
	}
	/**
	 * True only when no type 43 job is running or waiting for the store. Both queries return
	 * arrays, and the waiting query returns null for an empty UUID, which also counts as done.
	 */
	public static boolean isAllSeedingDone(String dataStoreUUID) {
		
		
		RPSJobInfo[] jobInfo = RPSJobQueue.getRunningJobs(dataStoreUUID, 43L);
		if(jobInfo == null || jobInfo.length == 0){
			jobInfo = RPSJobQueue.getWaitingJobs(dataStoreUUID, 43L);
			if (jobInfo == null || jobInfo.length == 0) {
				logger.info("All seeding job is done for ds : " + dataStoreUUID);
				return true;
			}				
		}	
		
		return false;
		
	}
	/**
	 * Queued tasks are cleared before shutdown so they never start, while running ones finish.
	 * Their saved waiting files are left on disk. Removing the entry means the next submit for
	 * this store builds a fresh pool.
	 */
	public static synchronized void stopSchedule(String datastoreUUID) {
		logger.info("Remove the thread pool for data store " + datastoreUUID);
		synchronized(rpsJobPool){
			Map<Long, ThreadPoolExecutor> pools = rpsJobPool.get(datastoreUUID);
			if(pools != null){
				for(ThreadPoolExecutor pool:pools.values()){
					pool.getQueue().clear();
					pool.shutdown();
				}
			}
			rpsJobPool.remove(datastoreUUID);
		}	
	}
	
	
	/**
	 * Returns true when the job must not run. If the store status says the job type can run, it
	 * returns false. If the store reports another state, a warning is logged and true is returned.
	 * If no status comes back at all, the store is treated as removed and true is returned.
	 */
	static boolean checkDataStoreStatus(AbstractRPSJob job, String dataStoreUUID, String jobType){
		DataStoreStatusListElem[] status = RPSDataStoreManager.getInstance().getDataStoreStatus(dataStoreUUID);
		if(status != null && status.length > 0){
			DataStoreStatusListElem s = status[0];
			long overAllStatus = s.getDataStoreStatus().getOverallStatus();
			if (RPSCommonUtil.isJobCanRunByDataStoreStatus(overAllStatus, job.getJobType())) {
				return false;
			}
			
			String message = WebServiceMessages.getResource("jobNotRunStoppedDataStore",
										job.getDataStoreName(), 
										RPSCommonUtil.getLocalServername(), 
										RPSDataStoreUtil.convertDataStoreStatus2String(overAllStatus), 
										jobType, 
										job.getD2dServerName());
			RPSActivityLogUtil.writeWarnALog(job.jobID, MessageIDEnum.MsgID_jobnotrunstoppeddatastore, message);
			
			if(logger.isDebugEnabled()){
				logger.warn("datastore :" + dataStoreUUID + "is stopped skip job for current node :" + job.d2dServerName + "type :" + job.jobType);
			}
			
			// Replication jobs also get a job history record, an end mark with status code 3, and
			// an error log entry, on top of the warning.
			if (job.jobType == 22L) {
				JJobHistory jobHistory = RPSCommonUtil.generateJobHistory(
						job.jobID,
						job.getJobType(),
						RPSConfiguration.getRPSNodeID(),
						job.getD2duuid(),
						job.getD2dServerName(),
						RPSConfiguration.getRPSNodeID(),
						"",
						job.getDataStoreUUID(),
						job.getDataStoreVersion(job.getDataStoreUUID()),
						"",
						0L,
						job.getPlanID(),
						"");
				
				RPSCommonService.getInstance().getRPSNativeFacade().updateRPSJobHistory(jobHistory);
				RPSCommonService.getInstance().getRPSNativeFacade().markRPSJobEnd(job.jobID, 3L);
				RPSActivityLogUtil.writeErrALog(job.jobID, message, MessageIDEnum.MsgID_jobnotrunstoppeddatastore, job.getD2duuid(), job.getJobType());
			}
			
			return true;
		}
		
		String message = WebServiceMessages.getResource(
				"jobNotRunRemoveDataStore", job.getDataStoreName(), jobType, job.getD2dServerName());
		RPSActivityLogUtil.writeWarnALog(job.jobID, MessageIDEnum.MsgID_jobnotrunremovedatastore,message);
		
		return true;
	}

	/**
	 * Marks every store not in the RUNNING state as paused; stores already running are not removed
	 * from the set. Any failure, including a runtime error, is only logged.
	 */
	public static void checkStoppedDataStore() {
		try {
			DataStoreStatusListElem[] status = RPSDataStoreManager.getInstance().getDataStoreStatus(null);
			if (status == null) {
				return;
			}
			
			for (DataStoreStatusListElem s : status) {
				if (s.getDataStoreStatus().getOverallStatus() != DataStoreRunningState.RUNNING.getValue()) {
					pausedDatastore.add(s.getDataStoreSetting().getDatastore_name());
				}
			}
		} catch (Throwable t) {
			logger.error("Failed to get data store status", t);
		}
	}
	
	/**
	 * All four keys must match; an empty dataStoreUUID matches any store, and the first match is
	 * returned.
	 */
	public static AbstractRPSJob getJobByJobId(String d2duuid, long type, long jobid, String dataStoreUUID) {
		
		synchronized(allJobs){
			Set<RPSJobInfo> keys = allJobs.keySet();
			
			RPSJobInfo k = null;
			for(Iterator<RPSJobInfo> iterator = keys.iterator(); iterator.hasNext(); ){
				k = iterator.next();
				if(k.getJobId() == jobid && 
						k.getD2duuid().equalsIgnoreCase(d2duuid) && 
						k.getJobType() == type &&
						("".equals(dataStoreUUID) || k.getDataStoreUUID().equalsIgnoreCase(dataStoreUUID))){
					return allJobs.get(k);
				}
			}
			
			return null;
		}
	}
	/**
	 * Matches the job identity ignoring case; an empty UUID returns null without locking.
	 */
	public static AbstractRPSJob getJobByJobUUID(String jobUUID) {
		if (StringUtil.isEmptyOrNull(jobUUID)) {
			return null;
		}
		synchronized(allJobs){
			Set<RPSJobInfo> keys = allJobs.keySet();
			
			RPSJobInfo k = null;
			for(Iterator<RPSJobInfo> iterator = keys.iterator(); iterator.hasNext(); ){
				k = iterator.next();
				if ( jobUUID.equalsIgnoreCase(k.getJobIdentity())) {
					return allJobs.get(k);
				}
			}
			return null;
		}
	}

	/**
	 * Every three seconds, reports each queued RPSJobQueueTask to FlashSyncher as a waiting job.
	 * Errors, including interrupts, are logged and the loop keeps going.
	 */
	private static class ReportWaitingJobMonitorThread implements Runnable{

		@Override
		public void run() {
		
			while(true){
				
				try {
					for(Map<Long, ThreadPoolExecutor> pools : rpsJobPool.values()){
						for(ThreadPoolExecutor pool: pools.values()){
							for(Runnable job:pool.getQueue()){
								if(job instanceof RPSJobQueueTask){
									AbstractRPSJob rpsJob = ((RPSJobQueueTask)job).getJob();
									FlashJobMonitor jobMonitor = this.getJobMonitor(rpsJob);
									String vmInstanceUUID = rpsJob.isVM ? rpsJob.getD2duuid() : null;
									FlashSyncher.getInstance().reportRPSJobMonitor(jobMonitor, vmInstanceUUID,
											rpsJob.getRPSPolicyUUID(), rpsJob.getD2duuid(),
											rpsJob.getRpsuuid(),RPSCommonUtil.isJobRunningOnServer(jobMonitor.getJobType()));
								}
							}
						}
					}
					
					Thread.sleep(3000);
				} catch (InterruptedException ie) {
					logger.error("Interrupted");					
				} catch (Throwable t) {
					logger.error("Error in sync waiting job monitor thread", t);
				}
			}			
		}

		/**
		 * Picks the monitor class by type: 32 gets a merge status, 40 and 41 get a conversion
		 * monitor, and all others get a plain monitor. Each one is marked with status 6 and the
		 * waiting phase.
		 */
		private FlashJobMonitor getJobMonitor(AbstractRPSJob job){

			FlashJobMonitor jobMonitor = null;
			if(job.getJobType() == 32){
				jobMonitor = new MergeStatus();
			}else if(job.getJobType() == 40 || job.getJobType() == 41){
				jobMonitor = new ConvertJobMonitor();
			}else{
				jobMonitor = new JobMonitor();
			}
			
			jobMonitor.setJobStatus(6L);
			jobMonitor.setD2dServerName(job.getD2dServerName());
			jobMonitor.setD2dUuid(job.getD2duuid());
			jobMonitor.setDataStoreUUID(job.getDataStoreUUID());
			jobMonitor.setJobType(job.getJobType());
			jobMonitor.setJobMethod(job.getJobMethod());
			jobMonitor.setRpsPolicyUUID(job.getRPSPolicyUUID());
			jobMonitor.setJobPhase(PHASE_BACKUP_PHASE_WAITING);
			if(job.isVM){				
				jobMonitor.setVmInstanceUUID(job.getD2duuid());
			}
			
			return jobMonitor;
		}
	}

	/**
	 * shutdownNow interrupts running tasks and discards queued ones. Their waiting files stay on
	 * disk for the next resume.
	 */
	public static void shutDownThreadPool() {
		logger.info("Shutdown job queue thread pools");
		for(Map<Long, ThreadPoolExecutor> pools: rpsJobPool.values()){
			for(ExecutorService pool:pools.values()){
				pool.shutdownNow();
			}
		}
		cachedPool.shutdownNow();
	}

	/**
	 * For a non-merge job, asks the merge service to pause the client's merge on this data store.
	 * It then blocks until that merge ends. A ServiceException is logged and the method returns
	 * normally.
	 */
	static void pauseMerge(AbstractRPSJob currentJob) {
		if(currentJob == null || currentJob.getJobType() == 32){
			logger.debug("Current job is null or current job is merge");
			return;
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("Pause merge job for job " + currentJob.getJobType() + ", client is " + currentJob.getD2dServerName());
		}		
		String jobType = RPSCommonUtil.jobType2String(currentJob.getJobType());
		try {
			RPSMergeService.getInstance().pauseMerge(MergeAPISource.D2D_JOBS, currentJob.getD2duuid(), jobType, currentJob.getDataStoreUUID());
			logger.info("Wait for merge job complete");
			RPSMergeService.getInstance().waitMergeEnd(currentJob.getD2duuid(), currentJob.getDataStoreUUID());
		} catch (ServiceException se) {
			logger.error("Failed to pause merge job", se);
		}
		logger.info("Pause merge job for job " + currentJob.getJobType() + ", client is " + currentJob.getD2dServerName() + " successfully");
	}

	/**
	 * Skips when there is no job, or when it is a merge job that did not reach the finished state.
	 * Otherwise merge resumes only if the job says it may start one after it is done. All errors
	 * are logged, never thrown.
	 */
	static void resumeMerge(AbstractRPSJob currentJob) {
		try {
			if (currentJob == null || ((currentJob.getJobType() == 32) 
					&& currentJob.getJobStatus() != MergeJobStatus.EJS_JOB_FINISH.getValue())) {
				logger.debug("Current job is null or merge job failed");
				return;
			}
			
			if(logger.isDebugEnabled()){
				logger.debug("Check to resume merge job after job " + 
						currentJob.getJobType() + ", client is " + currentJob.getD2dServerName());
			}
			
			String jobType = RPSCommonUtil.jobType2String(currentJob.getJobType());
			
			if(currentJob.canStartMergeAfterDone()){
				try {
					logger.debug("d2duuid : " + currentJob.getD2duuid() + " serveruuid : " + currentJob.getRpsuuid());
					RPSMergeService.getInstance().resumeMerge(MergeAPISource.D2D_JOBS, currentJob.getD2duuid(), 
							currentJob.getRpsuuid(), jobType, true, currentJob.getDataStoreUUID());

				} catch (ServiceException e) {
					logger.error("Failed to resume merge job");
				}
				
				if(logger.isDebugEnabled()){
					logger.debug("Check to resume merge job after job " + currentJob.getJobType() + 
							" client is " + currentJob.getD2dServerName() + " successfully");
				}				
			}else{
				if(logger.isDebugEnabled()){
					logger.debug("Cannot resume merge job after job " + currentJob.getJobType() + 
							" client is " + currentJob.getD2dServerName());
				}
			}
		} catch (Throwable t) {
			logger.error("Failed to resume merge job.", t);
		}
	}
	
	 /**
	  * Jobs marked as resumed are not written again. A failed write is only logged, and
	  * addToWaitingQueue still submits the job.
	  */
	 public static void saveJobToWaitingQueue(AbstractRPSJob job) {
		 if(job.isJobResume){
			 return;
		 }
		String jobQueueFile = getJobQueueFileName(job);
		logger.debug("Searialize job to file " + jobQueueFile);
		
		try{			
			RPSContext.newInstance(RPSJobContext.class).serializedToDisk(job.getRPSJobContext(), jobQueueFile);
		}catch(Exception e){
			logger.error(
					"Failed to save job to waiting queue file", e);
		}	
	 }
	 
	 /**
	  * A false return from delete, including when the file was never written, is only logged.
	  */
	 public static void removeWaitingJobFromDisk(AbstractRPSJob job) {
		 String jobQueueFile = getJobQueueFileName(job);
		 logger.debug("Remove job queue file" + jobQueueFile);
		 
		 File file = new File(jobQueueFile);
		 if(file.delete() == false){
			logger.error("Failed to delete job queue file " + jobQueueFile);
		 }
	 }
	 
	 /**
	  * Types with no branch load as null, so their saved files are skipped.
	  */
	 protected static AbstractRPSJob getRPSJobByContext(
			 RPSJobContext context){
		AbstractRPSJob rpsJob = null;
		
		// The backup family and restore (type 1) pick the Linux subclass when the context's job
		// source says Linux. The catalog family 11, 15, 16 and 20 shares one class.
		if(context.getJobType() == 0 || 
				context.getJobType() == 3 ||
				context.getJobType() == 90 ||
				context.getJobType() == 91 ||
				context.getJobType() == 95 ||
				context.getJobType() == 98) {
			
			if(context.getJobSource() != null && context.getJobSource().isLinux()){
				rpsJob = new RPSLinuxBackupJob();
			}else{
				rpsJob = new RPSBackupJob();
			}
			
		}else if(context.getJobType() == 11 ||
				context.getJobType() == 16 ||
				context.getJobType() == 15 ||
				context.getJobType() == 20) {
			
			rpsJob = new RPSFsCatalogJob();
		}else if(context.getJobType() == 13){
			rpsJob = new RPSCatalogJob();
		}else if(context.getJobType() == 1){
			
			if(context.getJobSource() != null && context.getJobSource().isLinux()){
				rpsJob = new RPSLinuxRestoreJob();
			}else{
				rpsJob = new RPSRestoreJob();
			}
			
		}else if(context.getJobType() == 2){
			rpsJob = new RPSCopyJob();
		}else if(context.getJobType() == 14 || 
				context.getJobType() == 10){
			rpsJob = new RPSArchiveJob();
		}else if(context.getJobType() == 8){
			rpsJob = new RPSFileCopyJob();
		}else if(context.getJobType() == 9){
			rpsJob = new RPSFileCopyPurgeJob();
		}else if(context.getJobType() == 70){
			rpsJob = new RPSFileArchiveJob();
		}else if(context.getJobType() == 32){
			rpsJob = new RPSMergeJob();
		}else if(context.getJobType() == 22){
			rpsJob = new RPSReplicationJob();
		}else if(context.getJobType() == 41){
			rpsJob = new RPSConversionJob();
		}else if(context.getJobType() == 62){
			rpsJob = new RPSArJob();
		}else if(context.getJobType() == 24){
			rpsJob = new RPSReplicationInBoundJob();
		}else if(context.getJobType() == 43){
			rpsJob = new RPSSeedingOutBoundJob();
		}else if(context.getJobType() == 44){
			rpsJob = new RPSSeedingInBoundJob();
		}else if(context.getJobType() == 42){
			rpsJob = new RPSBMRJob();
		}else{
			logger.error("Invalid job type " + context.getJobType());
			return null;
		}
		
		// The new instance is filled from the saved context before being returned.
		rpsJob.loadFromContext(context);
		return rpsJob;
	 }
	 
	 /**
	  * Path format: waiting folder, then data store UUID, then identity and type. For example,
	  * store "A", identity "x" and type 0 give WaitingJobs\A\x_0.xml.
	  */
	 private static String getJobQueueFileName(AbstractRPSJob job){
		return waitingQueuePath + job.getDataStoreUUID() + "\\" + job.jobIdentity + "_" + job.getJobType() + ".xml";
	 }
	 /**
	  * Runs client, server and waiting resumes in that order, each in its own try block so a
	  * failure in one step does not stop the next.
	  */
	 public static void resumeRPSJobsAfterRestartWebService() {
		 // Resume Client Jobs from Queue
		 try {
				resumeClientJob();
		} catch (Exception e) {
			logger.error(e);
		}
		// Resume Server Jobs from Queue
		 try {
				resumeServerJob();
		} catch (Exception e) {
			logger.error(e);
		}
		
		// Resume Waiting Jobs from Queue
		 try {
				resumeWaitingJob();
			} catch (Exception e) {
				logger.error(e);
			}
	 }

	/**
	 * Loads recursively because waiting files sit in per-data-store subfolders. Each job is
	 * resubmitted on its own, so one failure does not stop the rest.
	 */
	private static void resumeWaitingJob() {
		logger.info("Resume waiting jobs from queue.");
		
		List<AbstractRPSJob> list = loadJobQueue(waitingQueuePath, true);

		for (AbstractRPSJob job : list) {
			logger.debug("Resume waiting job: " + job);
			
			try {
				job.addToWaitingQueue();
			} catch (Exception e) {
				logger.error(e);
			}	
		}
	}

	private static void resumeServerJob() {
		
		logger.info("Resume server jobs from queue.");
		
		AbstractRPSJob.resumeActiveJobs();
			
	}

	/**
	 * The load is not recursive, so files in the waiting subfolder are left for resumeWaitingJob.
	 * Only RPSBaseClientJob instances are marked as resumed and run, one after another on the
	 * calling thread.
	 */
	private static void resumeClientJob() {

		logger.info("Resume client jobs from queue.");
		
		String jobQueuePath = RPSCommonUtil.getRPSJobQueuePath();
		List<AbstractRPSJob> list = loadJobQueue(jobQueuePath, false);

		for (AbstractRPSJob rpsJob : list) {
			logger.debug("Resume client job: " + rpsJob);
			if(rpsJob instanceof RPSBaseClientJob){
				rpsJob.isJobResume = true;
				try {
					rpsJob.run();
				} catch (Exception e) {
					logger.error(e);
				}
			}				
		}
	}
	/**
	 * Looks up the running job that matches the info of the given job.
	 * @param rpsJob job to search
	 * @return job if found or <code>null</code>
	 */
	public static AbstractRPSJob getRunningJob(AbstractRPSJob rpsJob){
		RPSJobInfo context = job2JobInfo(rpsJob);
		AbstractRPSJob job;
		synchronized(allJobs){
			job = allJobs.get(context);
		}
		
		return job;
	}
	
	/**
	 * Only regular contexts for counted job types resize a pool. No pool is created here: the call
	 * does nothing if the store or the normalized type has no pool yet.
	 */
	public static void updateJobQueueSize(RPSThreadPoolContext context){
		if(context == null){
			return;
		}

		if(!context.isRegular()){
			return;
		}
		
		if(!needControlCount(context.getJobType())){
			return;
		}
		
		long jobType = fixJobType4VMJob(context.getJobType());
		synchronized(rpsJobPool){				
			Map<Long, ThreadPoolExecutor> jqPool = rpsJobPool.get(context.getUuid());
			if(jqPool == null){
				//No job is run for this data store before
				return;
			}
			ThreadPoolExecutor pool = jqPool.get(jobType);
			if(pool == null){
				//No job is run for this job type under this data store before
				return;
			}
			logger.info("update pool size : coreSize : " + context.getCorePoolSize()
					+ " maxPoolSize: " + context.getMaximumPoolSize());
			pool.setCorePoolSize(context.getCorePoolSize());
			pool.setMaximumPoolSize(context.getMaximumPoolSize());
			pool.prestartAllCoreThreads();
		}				
	}
	
	
	
	/**
	 * A missing folder, or one that cannot be listed, gives an empty list. Files that fail to load
	 * are left out, and subfolders are read only when recursive is true.
	 */
	public static List<AbstractRPSJob> loadJobQueue(String path, boolean recursive) {
		List<AbstractRPSJob> result = new ArrayList<AbstractRPSJob>();
		
		File directory = new File(path);
		if(!directory.exists()){
			return result;
		}
		
		File[] files = directory.listFiles();
		if(files == null){
			return result;
		}
		
		for(File file:files){
			if(file.isFile()){
				AbstractRPSJob rpsJob = loadRPSJobFromFile(file.getAbsolutePath());
				if(rpsJob != null){
					result.add(rpsJob);
				}
			}else if(recursive){
				List<AbstractRPSJob> list = loadJobQueue(file.getAbsolutePath(), recursive);
				result.addAll(list);
			}
		}
		
		return result;
	}
	
	/**
	 * Any error while reading or converting the file is logged and gives null, so the caller skips
	 * that file.
	 */
	private static AbstractRPSJob loadRPSJobFromFile(String file){
		
		AbstractRPSJob rpsJob = null;
		try{
			RPSContext context = RPSContext.newInstance(RPSJobContext.class);
			RPSJobContext jobContext = (RPSJobContext) context.deserializedFromDisk(file);	
			rpsJob = RPSJobQueue.getRPSJobByContext(jobContext);
			logger.debug("load Job: " + rpsJob);
		}catch(Exception e){
			logger.error(
					"Failed to load job from " + file, e);
		}
		
		return 	rpsJob;	
		
	}
	
	
}
