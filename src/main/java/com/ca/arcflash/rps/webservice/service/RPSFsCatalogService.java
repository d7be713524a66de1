/*
 * Schedules and launches file-system catalog jobs on this RPS server through its own Quartz
 * scheduler, kept in one eagerly built shared instance. Backup and catalog jobs report progress
 * through update: a backup either wakes the makeup job registered for its client or starts the
 * regular catalog chain, and a catalog notification fills in the job's argument, asks the agent to
 * run dependent jobs, then may start the chain again. The chain (startRegularCatalog) first pulls
 * catalog job scripts from the agent into the local queue folder. It then asks the native layer
 * whether queue 3 or, failing that, queue 1 holds work, and schedules one immediate job. On-demand
 * requests enter through submitRpsOnDemandCatalogJob, which moves the session's script into queue
 * 3 before the same availability check; the makeupJob map is shared state guarded by locking the
 * map itself.
 */
package com.ca.arcflash.rps.webservice.service;

import com.ca.arcflash.common.Base64Util;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.jni.common.JCatalogJobScriptInfo;
import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.common.RPSDataStoreInfo;
import com.ca.arcflash.rps.jni.RPSNativeFacade;
import com.ca.arcflash.rps.webservice.data.catalog.RpsCatalogJobQueryItem;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.job.RPSJobDependencySource;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.scheduler.AbstractRPSJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSBackupJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSFsCatalogJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSFsOnDemandCatalogJob;
import com.ca.arcflash.rps.webservice.util.D2DServiceProxyManager;
import com.ca.arcflash.rps.webservice.util.RetryPolicyParser;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.internal.RemoteFolderConnCache;
import com.ca.arcflash.service.jni.CommonNativeInstance;
import com.ca.arcflash.webservice.IFlashService_R16_5;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.PeriodSchedule;
import com.ca.arcflash.webservice.data.backup.RetryPolicy;
import com.ca.arcflash.webservice.data.catalog.CatalogJobPara;
import com.ca.arcflash.webservice.data.job.rps.BackupJobArg;
import com.ca.arcflash.webservice.data.job.rps.CatalogJobArg;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;
import com.ca.arcflash.webservice.data.restore.BackupD2D;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Properties;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.triggers.AbstractTrigger;
import org.quartz.impl.triggers.SimpleTriggerImpl;

/**
 * Besides the scheduling hooks of RPSBaseJobService, acts as a job-dependency check (needRun) and
 * as an observer of RPS jobs (update).
 */
public class RPSFsCatalogService extends RPSBaseJobService implements
IJobDependency {

	/**
	 * Data-map key under which createSchedule and createCatalogJobDetail store the full backup
	 * destination for the scheduled job.
	 */
	public static final String FULL_BACKUP_DEST = "FullBackupDestination";
	
	/**
	 * Data-map key for the queue type, stored as a Long: 1 from createSchedule, 1 or 3 from
	 * scheduleCatalogJob.
	 */
	public static final String QUEUE_TYPE = "queueType";
	
	/**
	 * Data-map key for the makeup wait in milliseconds; createCatalogJobDetail sets it only when
	 * startImmediately is false.
	 */
	public static final String WAIT_TIME = "makeupWait";
	
	public static final String DESTINATION = "destination";

	public static final String USERNAME = "userName";

	public static final String PASSWORD = "password";
	
	public static final String RESUMED = "resumed";
	
	/**
	 * Six placeholders, filled by getJobName with RPS server name and UUID, data store name and
	 * UUID, client name and UUID; for values A,a,B,b,C,c it yields "RPSFsCatalog_A_a@B_b@C_c"
	 * before any suffix.
	 */
	public static final String FSCatalog_JOB_NAME_PREFIX = "RPSFsCatalog_%s_%s@%s_%s@%s_%s";
	/**
	 * Appended for queue 3 jobs so an on-demand job's name differs from the regular job of the
	 * same server, data store and client.
	 */
	public static final String ON_DEMAND_SUFIX = "_OnDemand";
	public static final String FSCatalogJobGroup = "RPSFsCatalogJobGroup";
	public static final String FSOnDemandCatalogJobGroup = "RPSOnDemandFsCatalogJobGroup";

	public static final String FSCatalog_JOB_QUEUE_PREFIX = "RPSQueue_";

	private static final Logger logger = Logger
			.getLogger(RPSFsCatalogService.class);

	/**
	 * Stays null if the factory fails in the constructor; stopJobScheduler checks for that.
	 */
	private Scheduler scheduler;
	/**
	 * Maps a client UUID to its pending makeup catalog job; every access that changes it locks
	 * this map, and setMakeupJob allows at most one entry per client.
	 */
	private Map<String, RPSFsCatalogJob> makeupJob = new HashMap<String, RPSFsCatalogJob>();

	/**
	 * Built when the class loads, so the Quartz scheduler is created and started at that point.
	 */
	private static RPSFsCatalogService instance = new RPSFsCatalogService();

	public static RPSFsCatalogService getInstance() {
		return instance;
	}
	
	/**
	 * Records job history for the job ID, then starts the catalog natively on the client's queue
	 * with the data store's credentials; returns the native result, or -1 when the data store is
	 * missing or anything throws.
	 */
	public long launchCatalogJob(long jobID, long jobType, long catalogType, String d2dServerName, String d2dServerUUID, String dataStoreUUID, String policyUUID, String rpsIdentity, String fullBackupDestination)
	{
		try
		{
			DataStoreSettingInfo[] settings = RPSDataStoreManager.getInstance().getDataStoreInstance(dataStoreUUID);
			if (settings == null || settings.length < 1) {
				logger.debug("Data store information is empty : " + dataStoreUUID);
				return -1;
			}
			
			DataStoreSettingInfo dsInfo = settings[0];
			
			// Resolves the destination from the passed full backup destination together with the
			// data store settings.
			String destination = RPSCommonUtil.getFullBackupDestinationPath(fullBackupDestination, dsInfo);
			String userName = dsInfo.getDSCommSetting().getUser();
			// The stored data store password is decrypted before it is handed to the native
			// launch.
			String password = CommonNativeInstance.getICommonNative().decrypt(dsInfo.getDSCommSetting().getPassword());
			
			RPSPolicy policy = null;
			// With no policy UUID the policy stays null and the job history gets an empty plan
			// UUID.
			if(!StringUtil.isEmptyOrNull(policyUUID))
			{
				policy = RPSPolicyManager.getInstance().getRPSPolicy(policyUUID);
			}
			
			JJobHistory jobHistory = RPSCommonUtil.generateJobHistory(jobID, jobType, RPSConfiguration.getRPSNodeID(), d2dServerUUID, d2dServerName, null, null, dataStoreUUID, dsInfo.getVersion(), null, 0, policy != null?policy.getPlanUUID():"", null);
			// History is written before the launch, so an entry exists even when the launch below
			// returns a negative value.
			RPSCommonService.getInstance().getRPSNativeFacade().updateRPSJobHistory(jobHistory);
			
			logger.info("launch catalog job,  JobID: " + jobID + " CatalogType: " + catalogType + " ClientQUEUE : " + RPSCommonService.getClientQueue(d2dServerUUID) + " destination : " + destination + " rpsIdentity: " + rpsIdentity);
			long ret = facade.launchCatalogJob(jobID, catalogType, RPSCommonService.getClientQueue(d2dServerUUID), destination, userName, password, rpsIdentity);
			// A negative result is only logged; the caller still receives it unchanged.
			if(ret < 0)
			{
				logger.error("Failed to start catalog ret: " + ret);
			}
			return ret;
		}
		catch(Exception e)
		{
			// An exception yields the same -1 as a missing data store.
			logger.error(e);
			return -1;
		}
	}
	
	/**
	 * Observer entry point: the two type checks send backup jobs to processBackupNotify and
	 * catalog jobs to processCatalogNotify; any exception is logged here so it does not reach the
	 * notifying job.
	 */
	@Override
	public void update(Observable o, Object arg) {
		if(o == null || !(o instanceof AbstractRPSJob))
		{
			logger.error("the object is not a AbstractRPSJob instance");
			return;
		}
		
		try
		{
			logger.info("Job status update in catalog service");
			if(o instanceof RPSBackupJob)
			{
				processBackupNotify(o, arg);
			}
			if(o instanceof RPSFsCatalogJob)
			{
				processCatalogNotify(o, arg);
			}
		}
		catch(Exception e)
		{
			logger.error("update catalog job exception : " + e.getMessage(), e);
		}
	}

	/**
	 * Decides from the policy and the backup's retention bits whether a catalog is wanted.
	 * Example: flag 0 with catalog generating on gives true; flag 6 checks the monthly schedule
	 * first, then the weekly one. A missing policy, or a ServiceException while loading it, gives
	 * false.
	 */
	public static boolean isEnableCatalog(int periodRetentionFlag, String policyID)
	{
		RPSPolicy policy = null;
		try {
			policy = RPSPolicyManager.getInstance().getRPSPolicy(policyID);
		} catch (ServiceException e) {
			logger.error(e);
		}
		if (policy == null) {
			return false;
		}
		
		// The policy-wide catalog setting counts only for a backup with none of the bits 4, 2 and
		// 1 set.
		if(policy.getRpsSettings().getRpsBasicSettings().isEnableCatalogGenerating() &&
				(periodRetentionFlag & 4 )== 0 && (periodRetentionFlag & 2) == 0 && (periodRetentionFlag & 1) == 0)
		{
			return true;
		}
		
		PeriodSchedule periodSchedule = null;
		if (policy.getAdvanceSchedule() != null &&
				policy.getAdvanceSchedule().getPeriodSchedule() != null) {
				periodSchedule = policy.getAdvanceSchedule().getPeriodSchedule();
			}

			// Bits are tested in the order 4, 2, 1 against the month, week and day schedules; the
			// first one that has catalog generation enabled returns true.
			if (periodSchedule != null) {
				if ((periodRetentionFlag & 4) != 0 && periodSchedule.getMonthSchedule() != null && periodSchedule.getMonthSchedule().isGenerateCatalog()) {
					logger.debug("enable monthly catalog");
					return true;
				}
				if ((periodRetentionFlag & 2) != 0 && periodSchedule.getWeekSchedule() != null && periodSchedule.getWeekSchedule().isGenerateCatalog()) {
					logger.debug("enable weekly catalog");
					return true;
				}
				if ((periodRetentionFlag & 1) != 0 && periodSchedule.getDaySchedule() != null && periodSchedule.getDaySchedule().isGenerateCatalog()) {
					logger.debug("enable daily catalog");
					return true;
				}
			}
			return false;
	}

	/**
	 * Reports that a catalog should follow a backup only when the source wraps an RPSBackupJob
	 * with an argument, its status is -1, 10 or 1, the plan enables a catalog for its retention
	 * bits, and a queue holds catalog work.
	 */
	@Override
	public boolean needRun(JobDependencySource source) {
		if (source instanceof RPSJobDependencySource) {
			RPSJobDependencySource rpsSource = (RPSJobDependencySource)source;
			BackupJobArg arg = null;
			if(rpsSource.getRpsJob() instanceof RPSBackupJob)
			{
				arg = ((RPSBackupJob)rpsSource.getRpsJob()).getJobArg();
			}
			if(arg == null)
			{
				return false;
			}
			long jobStatus = rpsSource.getJobStatus();
			if (jobStatus == -1 || jobStatus == 10
					|| jobStatus == 1) {
				RPSD2DServerInfo d2d = RPSCommonFunction.getInstance().GetRPSRole().getD2D(rpsSource.getRpsJob().getDataStoreUUID(), rpsSource.getRpsJob().getD2duuid());
				boolean bEnable = isEnableCatalog(arg.getPeriodRetentionFlag(), d2d.GetPolicyUUID());
				if (bEnable)
				{
					// Queue 3 is checked first; queue 1 is consulted only when queue 3 has
					// nothing.
					bEnable = isCatalogAvailable(3, RPSCommonService.getClientQueue(source.getClientUUID()), null);
					if (!bEnable)
						bEnable = isCatalogAvailable(1, RPSCommonService.getClientQueue(source.getClientUUID()), null);
				}
				return bEnable;
			}
		}
		return false;
	}
	
	/**
	 * Forwards the catalog job's argument to the agent's web service so the agent runs the
	 * dependent jobs; without a known node it only logs.
	 */
	public void launchDependenciesJob(RPSFsCatalogJob job)
	{
		RPSD2DServerInfo server = RPSCommonFunction.getInstance().GetRPSRole().getD2D(job.getDataStoreUUID(), job.getD2duuid());
		if (server == null) {
			logger.debug("can't get d2d node for " + job.getD2duuid());
			return;
		}
		IFlashService_R16_5 client = D2DServiceProxyManager.getD2DServiceClient(server);
		client.submitCatalogDependenceJob(job.getJobArg());
	}
	
	/**
	 * Left empty; hasAdvanceSchedule returns false for every policy.
	 */
	@Override
	protected void createAdvanceSchedule(RPSServiceParameter param,
			AdvanceSchedule advanceSchedule) throws SchedulerException {
	}

	/**
	 * Deletes the regular-group job whose name getName builds from the parameter with no suffix; a
	 * scheduler error is only logged.
	 */
	@Override
	protected void removeJobSchedule(RPSServiceParameter param) {
    	try
    	{
    		scheduler.deleteJob(new JobKey(getName(FSCatalog_JOB_NAME_PREFIX, param, ""), FSCatalogJobGroup));
    	}
    	catch(SchedulerException e)
    	{
    		logger.error("Error occurs when removing replication jobs from scheduler" + e.getMessage());
    	}
	}

	@Override
	protected RPSJobScheduleSetting createJobScheduleSetting(RPSPolicy policy) {
		RPSJobScheduleSetting scheduleSetting = new RPSJobScheduleSetting();
		scheduleSetting.setScheduleType(0);
		return scheduleSetting;
	}

	@Override
	protected boolean isJobEnable(RPSPolicy policy) {
		return true;
	}

	@Override
	protected boolean hasAdvanceSchedule(RPSPolicy policy) {
		return false;
	}

	/**
	 * Protected so only the singleton (or a subclass) builds it; if the factory or start throws,
	 * only an error is logged and the instance is still created.
	 */
	protected RPSFsCatalogService() {
		//init scheduler
		try
		{
			scheduler = new StdSchedulerFactory(getProperties()).getScheduler();
			scheduler.start();
			// Added to the base class's scheduler list once it has started.
			schedulerList.add(scheduler);
		}
		catch (SchedulerException e)
		{
			logger.error("Failed to start quartz scheduler");
		}
	}
	
	/**
	 * Loads the Quartz property template named for the catalog scheduler; subclasses may override
	 * it to use another.
	 */
	protected Properties getProperties() {
		return RPSCommonUtil
				.getJobPropertiesTemplate("QuartzScheduler-RPSCatalog");
	}
	
	/**
	 * With a JobMonitor argument, copies the session number, destination and credentials into the
	 * job's CatalogJobArg and chooses dependency job names; a finished job triggers the agent-side
	 * dependencies. Status 2 stops here, otherwise the listed job types start the regular catalog
	 * chain again.
	 */
	private void processCatalogNotify(Observable o, Object arg)
	{
		logger.info("Process catalog notification");
		RPSFsCatalogJob job = (RPSFsCatalogJob)o;
		if(arg != null) {
			JobMonitor monitor = (JobMonitor)arg;
			CatalogJobArg catalogArg = job.getJobArg();
			catalogArg.setSessNum(monitor.getDwBKSessNum());
			catalogArg.setDestination(monitor.getWzBKBackupDest());
			catalogArg.setUserName(monitor.getWzBKDestUsrName());
			catalogArg.setPassword(monitor.getWzBKDestPassword());
			catalogArg.setServerIdentity(job.getRpsServerName());
			catalogArg.setD2dServerUUID(job.getD2duuid());
			logger.debug("D2dServerUUID: " + catalogArg.getD2dServerUUID());
			
			// Job type 11 with protect types 3 to 6 each name one specific copy job; every other
			// combination uses the defaults from getDefaultClientJobDependency.
			if(monitor.getJobType() == 11 && job.getProtectType() == 3)
			{
				catalogArg.setJobDependencies(new String[]{"CIFSCopyJob"});
			}
			else if(monitor.getJobType() == 11 && job.getProtectType() == 4)
			{
				catalogArg.setJobDependencies(new String[]{"Office365CopyJob"});
			}
			else if(monitor.getJobType() == 11 && job.getProtectType() == 5)
			{
				catalogArg.setJobDependencies(new String[]{"SharePointCopyJob"});
			}
			else if(monitor.getJobType() == 11 && job.getProtectType() == 6)
			{
				catalogArg.setJobDependencies(new String[]{"OneDriveCopyJob"});
			}
			else
			{
				catalogArg.setJobDependencies(getDefaultClientJobDependency(monitor.getJobType()));
			}
			
			try {
				// A failure to reach the agent is only logged so the status check and rescheduling
				// below still run.
				if (monitor.isFinished()) {
					launchDependenciesJob(job);
				}
			} catch (Exception e) {
				logger.error("can't launch dependency job because node may not found!", e);
			}
			
			// Status 2, which the log reports as canceled, ends processing without starting
			// another catalog.
			if(monitor.getJobStatus() == 2)
			{
				 logger.info("Catalog job : "+monitor.getJobId()+" canceled, don't launch anymore");
				 return;
			}
		}
		
		// Reached also when arg is null; only job types 11, 16, 15 and 20 chain to the next
		// catalog.
		if (job.getJobType()==11 || job.getJobType()==16 ||job.getJobType()==15 || job.getJobType()==20)
			startRegularCatalog(job);
	}

	/**
	 * Type 11 maps to two names, 16 or 13 to "CatalogJob", 15 or 20 to "VSphereCatalogJob"; any
	 * other type yields null, which is passed on as the dependency list.
	 */
	private String[] getDefaultClientJobDependency(long jobType) {

		if (jobType == 11) {
			return new String[] { "FileCopyJob", "CopyJob" };
		} 
		else if ((jobType==16) || (jobType==13)) {
			return new String[] { "CatalogJob" };
		} 
		else if ((jobType==15) || (jobType==20)) {
			return new String[] { "VSphereCatalogJob" };
		} 
		
		return null;
	}

	/**
	 * A makeup job registered for the backup's client takes precedence: it is started instead of
	 * the regular catalog chain.
	 */
	private void processBackupNotify(Observable o,Object arg)
	{
		logger.info("Process backup notification");
		AbstractRPSJob job = (AbstractRPSJob)o;
		if(makeupJob.get(job.getD2duuid()) != null)
		{
			synchronized(makeupJob) {
				makeupJob.get(job.getD2duuid()).startMakeup();
			}
		}
		else
		{
			startRegularCatalog(job);
		}
	}
	
	/**
	 * Synchronized on the instance, the same monitor as startOnDemandCatalog, so a regular and an
	 * on-demand scheduling pass never interleave. Scripts are fetched first so the availability
	 * checks below see them.
	 */
	private synchronized void startRegularCatalog(AbstractRPSJob job)
	{
		logger.info("Get regular catalog job script from d2d");
		getCatalogJobScriptFromD2D(job);
		if(isCatalogAvailable(3, RPSCommonService.getClientQueue(job.getD2duuid()), null))
		{
			logger.info("catalog avaliable for d2d on demand: " + job.getD2duuid());
			String fullBackupDest = null;
			if(job instanceof RPSFsCatalogJob)
			{
				fullBackupDest = ((RPSFsCatalogJob)job).getFullBackupDestination();
			}
			// When the catalog job carries no destination, or the job is a backup, the node's
			// registered backup destination is used instead.
			if(StringUtil.isEmptyOrNull(fullBackupDest))
			{
				RPSD2DServerInfo serverInfo = RPSCommonFunction.getInstance().GetRPSRole().
									getD2D(job.getDataStoreUUID(), job.getD2duuid());
				if(serverInfo != null)
				{
					fullBackupDest = serverInfo.getBackupDestination();
				}
			}

			// These types schedule with startImmediately false, which adds the makeup wait; type
			// 20 with status 1 and all other types start at once. Example: a type 16 job gets a
			// WAIT_TIME entry, a type 20 job with status 1 does not.
			if (job.getJobType()==11 || job.getJobType()==16 || 
					job.getJobType()==15 || 
					(job.getJobType()==20 && job.getJobStatus()!=1)) {
				scheduleCatalogJob(3, job.getD2dServerName(), job.getD2duuid(), fullBackupDest, job.getDataStoreName(), 
						job.getDataStoreUUID(), false, true, job.getJobType());
			}
			else
				scheduleCatalogJob(3, job.getD2dServerName(), job.getD2duuid(), fullBackupDest, job.getDataStoreName(), 
					job.getDataStoreUUID(), true, true, job.getJobType());
		}
		else if(isCatalogAvailable(1, RPSCommonService.getClientQueue(job.getD2duuid()), null))
		{
			logger.info("catalog avaliable for d2d : " + job.getD2duuid());
			// Regular queue work goes through the base class's scheduleJob rather than
			// scheduleCatalogJob.
			scheduleJob(job.getDataStoreUUID(), job.getD2duuid(), true);
		}
		else
		{
			logger.info("no catalog job avaliable");
		}
	}

	/**
	 * Any nonzero native result means the queue holds catalog work.
	 */
	private boolean isCatalogAvailable(long queueType, String jobQIdentity, String serverIdentity)
	{
		RPSNativeFacade facade = RPSCommonService.getInstance().getRPSNativeFacade();
		long lRet = facade.isCatalogAvailable(queueType, jobQIdentity, serverIdentity);
		if (lRet != 0) {
			return true;
		}
		return false;
	}	

	/**
	 * Asks the agent for the script files meant for this RPS server and client, downloads each as
	 * Base64, and writes it decoded into the local queue folder. A file is deleted on the agent
	 * only after it is written, so unwritten files stay there for a later pass. Returns false when
	 * the node or scripts are missing; startRegularCatalog checks availability regardless.
	 */
	private boolean getCatalogJobScriptFromD2D(AbstractRPSJob job) {

		RPSD2DServerInfo clientInfo = RPSCommonFunction.getInstance()
				.GetRPSRole()
				.getD2D(job.getDataStoreUUID(), job.getD2duuid());
		if (clientInfo == null) {
			logger.info("Can't get client for " + job.getD2duuid());
			return false;
		}
		IFlashService_R16_5 client = D2DServiceProxyManager
				.getD2DServiceClient(clientInfo);
		RPSD2DServerInfo serverInfo = RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo();
		String clientUUID = RPSCommonUtil.getClientUUID(clientInfo);
		logger.debug("getRegularCatalogJobScriptFiles("+serverInfo.getClientName()+", "+serverInfo.getClientUUID() + ", "+clientUUID + ") start.");
		List<String> files = client
				.getRegularCatalogJobScriptFiles(serverInfo.getClientName(), serverInfo.getClientUUID(), clientUUID);
		if (files == null || files.isEmpty()) {
			logger.error("don't get any catalog job script");
			return false;
		}
		for (String file : files) {
			logger.debug("get job script : " + file);
			String detail = client.getRegularCatalogJobScript(file);
			if (saveRegularJobScript(RPSCommonService.getClientQueue(clientInfo.getClientUUID()), file,
					Base64Util.decode(detail))) {
				client.deleteRegularCatalogJobScript(file);
			}
		}
		return true;
	}

	private boolean saveRegularJobScript(String jobQIdentity, String fileName,
			String detail) {
		JCatalogJobScriptInfo jJobScriptList = new JCatalogJobScriptInfo();
		// The native queue query for queue type 1 fills in the local catalog script folder.
		CommonNativeInstance.getICommonNative().queryJobQueue(1, jobQIdentity, jJobScriptList, true, null); 
		String path = jJobScriptList.getCatalogScriptPath();
		// catalog.cfg\T-4EA7.tmp --> T-4EA7.tmp
		String[] temp = fileName.split("\\\\");
		if (temp != null) {
			path = FileSystems.getDefault().getPath(path,
					temp[temp.length - 1]).toString();
		}
		return writeCatalogJobScript(path, detail);
	}
	
	/**
	 * Writes the text as UTF-8, creating or overwriting the file; returns false on a write error,
	 * and an error while closing is ignored.
	 */
	private boolean writeCatalogJobScript(String fileName, String detail) {
		Path p = FileSystems.getDefault().getPath(fileName);
		BufferedWriter writer = null;
		try {
			writer = Files.newBufferedWriter(p, Charset.forName("UTF-8"));
			if (writer != null) {
				writer.write(detail);
			}
		} catch (Exception e) {
			logger.error(e);
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}
	
	private String getJobName(String serverName, String serveruuid, String dsName, 
			String dsuuid, String clientName, String clientuuid, String suffix)
	{
		return String.format(FSCatalog_JOB_NAME_PREFIX, 
				serverName, serveruuid, dsName, dsuuid, clientName, clientuuid)+suffix;
	}
	
	/**
	 * Without a trigger nothing is scheduled. Otherwise one regular-group job named with the
	 * "_immediate" suffix is bound to the given trigger, with queue type 1 and the client's
	 * registered backup destination.
	 */
	@Override
	protected void createSchedule(RPSServiceParameter param) throws SchedulerException
	{
		RPSD2DServerInfo serverInfo = param.getServerInfo();
		RPSDataStoreInfo datastoreInfo = param.getDatastoreInfo();
		RPSD2DServerInfo clientInfo = param.getClientInfo();
		AbstractTrigger<?> trigger = param.getTrigger();
		
		if(trigger == null) return;
		
		String jobName = getName(FSCatalog_JOB_NAME_PREFIX, param, "_immediate");
		trigger.setGroup(FSCatalogJobGroup);
		trigger.setName(jobName);

		JobDetail detail = createJobDetail(jobName, FSCatalogJobGroup, param, 0);
		
		// Written as a long literal so the map holds a Long, as createCatalogJobDetail does for
		// its queue type.
		detail.getJobDataMap().put(QUEUE_TYPE, 1l);
		
		detail.getJobDataMap().put(FULL_BACKUP_DEST, clientInfo.getBackupDestination());  
		
		scheduler.scheduleJob(detail, trigger);
		
		logger.info("RPS FS Catalog job scheduled. Server Name="+ serverInfo.GetD2DName() + ", DataStore Name="
				+ datastoreInfo.getDataStoreName()
				+ ", Client Name=" + clientInfo.getClientName() + ", Next Trigger Time=" + trigger.getNextFireTime());
	}

	/**
	 * Returns -2 when the data store is unknown, -3 when queue 3 has no catalog work, -1 when
	 * scheduling fails and 0 on success. The session's script is moved into queue 3 before the
	 * availability check so that check can see it.
	 */
	public long submitRpsOnDemandCatalogJob(CatalogJobPara catalogJobPara) {
		logger.debug("retrieve  - start");
		decryptCatalogJobPara(catalogJobPara);
		DataStoreSettingInfo[] settingInfo = RPSDataStoreManager.getInstance().getDataStoreInstance(catalogJobPara.getDataStoreUUID());
		if (settingInfo == null || settingInfo.length == 0) {
			logger.error("submitRpsOnDemandCatalogJob -- can't get data store information : " + catalogJobPara.getDataStoreUUID() + ", " + catalogJobPara.getDataStoreName()) ;
			return -2;
		}
		String fullBackupDestination = RPSCommonUtil.getFullBackupDestinationPath(catalogJobPara.getBackupDestination(), settingInfo[0]);
		moveCatalogJobScript(3, fullBackupDestination, 
				catalogJobPara.getSessionNumber(), RPSCommonService.getClientQueue(catalogJobPara.getCurrentAgentUUID()),
				settingInfo[0].getDSCommSetting().getUser(), RPSCommonUtil.decryptStr(settingInfo[0].getDSCommSetting().getPassword()));

		return startOnDemandCatalog(catalogJobPara);
	}
	
	private void decryptCatalogJobPara(CatalogJobPara para)
	{
		// Stores the decrypted agent UUID through setAgentUUID before anything else reads the
		// parameter.
		para.setAgentUUID(RPSCommonUtil.decryptStr(para.getCurrentAgentUUID()));
	}
	
	/**
	 * Shares the instance monitor with startRegularCatalog; with no queue 3 work it returns -3
	 * without scheduling.
	 */
	private synchronized long startOnDemandCatalog(CatalogJobPara para)
	{
		logger.debug("schedule on demand catalog");
		if(isCatalogAvailable(3, RPSCommonService.getClientQueue(para.getCurrentAgentUUID()), null))
		{
			return scheduleCatalogJobByCatalogJobPara(3, para);
		}
		return -3;
	}
	
	/**
	 * Queue type 3 selects the on-demand group, suffix and job class, queue type 1 the regular
	 * ones. The job is built for immediate firing; returns 0 once scheduled, -1 on a missing data
	 * store, a null job detail or any exception.
	 */
	private long scheduleCatalogJob(long queueType, String clientName, String clientUUID,
			String bkDest, String dsName, String dsUUID, boolean startImmediately, boolean needPolicyId, Long jobType)
	{
		try
		{
			logger.info("begin to schedule catalog job. client: " + clientName);
			String jobSuffix = "";
			String jobGroup = "";
			Class<? extends Job> jobClass = null;
			if(queueType == 3)
			{
				jobGroup = FSOnDemandCatalogJobGroup;
				jobSuffix = ON_DEMAND_SUFIX;
				jobClass = RPSFsOnDemandCatalogJob.class;
			}
			else if(queueType == 1)
			{
				jobGroup = FSCatalogJobGroup;
				jobClass = RPSFsCatalogJob.class;
			}
			
			RPSD2DServerInfo server = RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo();
			String jobName = this.getJobName(server.getClientName(), server.getClientUUID(), dsName, dsUUID, 
					clientName, clientUUID, jobSuffix);
			
			BackupD2D d2dInfo = null;
			try
			{
				// The registered client list supplies the policy UUID; when several entries match
				// the UUID, the last one is kept, and a lookup failure is only logged.
				List<BackupD2D> d2dList = RPSCommonService.getInstance().getRegistedClientList();
				if(d2dList != null)
				{
					for(BackupD2D d : d2dList)
					{
						if(d.getClientUUID().equalsIgnoreCase(clientUUID))
						{
							d2dInfo = d;
						}
					}
				}
			}
			catch(Exception e)
			{
				logger.error(e.getMessage());
			}
			
			//remove the same name job to not duplicate launch the same catalog job
			removeScheduleCatalog(jobName);
			SimpleTriggerImpl trigger = createImmediateTrigger(true);
			trigger.setGroup(jobGroup);
			trigger.setName(jobName);
						
			DataStoreSettingInfo[] settings = RPSDataStoreManager.getInstance().getDataStoreInstance(dsUUID);
			if (settings == null || settings.length < 1) {
				logger.debug("Data store information is empty : " + dsUUID);
				return -1;
			}
			DataStoreSettingInfo dsInfo = settings[0];
			// Stays empty when no policy is needed or the client was not found in the registered
			// list.
			String policyId = "";
			if(needPolicyId)
			{
				if (d2dInfo == null) {
					logger.warn("d2dInfo is null");
				}
				else
					policyId = d2dInfo.getPolicyUUID();
			}
			JobDetail detail = createCatalogJobDetail(jobName, jobGroup, clientName, 
					clientUUID, policyId, bkDest, 
					dsUUID, dsName, dsInfo.getVersion(), queueType, jobClass, server, startImmediately);
			
			// A null detail happens only when building it threw inside createCatalogJobDetail.
			if (detail == null) {
				logger.info("On demand catalog job will not scheduled. Because job detail got null. server Name: = "+
						server.getClientName() +"\r\n client Name: = "+clientName);
				return -1;
			}
			
			scheduler.scheduleJob(detail, trigger);
			
			logger.info("RPS FS Catalog job scheduled. Server Name="+ server.GetD2DName() + ", DataStore Name="
					+ dsName
					+ ", Client Name=" + clientName + ", Next Trigger Time=" + trigger.getNextFireTime());
			
			return 0;
		}
		catch(Exception e)
		{
			logger.error(e);
			return -1;
		}
	}
	
	/**
	 * On-demand jobs start immediately, skip the policy lookup and pass job type 0.
	 */
	private long scheduleCatalogJobByCatalogJobPara(long queueType, CatalogJobPara para) {
		return scheduleCatalogJob(queueType, para.getAgentName(), para.getCurrentAgentUUID(), 
				para.getBackupDestination(), 
				para.getDataStoreName(), para.getDataStoreUUID(), true, false, 0l);
	}
	
	/**
	 * Builds the Quartz job and fills its data map with client, RPS server, policy, destination,
	 * data store and queue-type entries. An exception is logged and whatever was built, possibly
	 * null, is returned.
	 */
	private JobDetail createCatalogJobDetail(String jobName, String jobGroup, String clientName, 
			String clientUUID, String policyUUID, String bkDest,
			String dsUUID, String dsName,  long dsVersion, long queueType, 
			Class<? extends Job> jobClass, RPSD2DServerInfo server, 
			boolean startImmediately)
	{
		JobDetail jobDetail = null;
		try {

			jobDetail = JobBuilder.newJob(jobClass)
					.withIdentity(jobName, jobGroup).build();

			JobDataMap dataMap = jobDetail.getJobDataMap();
			// Set to an empty string first and replaced by policyUUID a few lines below, so the
			// key is present even if a put in between throws.
			dataMap.put(RPS_POLICY_ID, "");
			dataMap.put(D2D_SERVER_NAME, clientName);
			dataMap.put(D2D_SERVER_UUID, clientUUID);
			dataMap.put(RPS_SERVER_NAME, server.GetD2DName());
			dataMap.put(RPS_SERVER_UUID, server.getClientUUID());
			dataMap.put(RPS_POLICY_ID, policyUUID);

			dataMap.put(FULL_BACKUP_DEST, bkDest);
			dataMap.put(RPS_DATA_STORE_UUID, dsUUID);
			dataMap.put(RPS_DATA_STORE_NAME, dsName);

			dataMap.put(QUEUE_TYPE, queueType);
			
			if(!startImmediately)
			{
				dataMap.put(WAIT_TIME, this.getMakeupWaitTime());
			}
			
			// Starts at -1 because no job ID has been assigned yet.
			long jobId = -1;
			jobDetail.getJobDataMap().put(JOB_ID, jobId);
		} catch (Exception e) {
			logger.error(e);
		}
		return jobDetail;
	}
	
	/**
	 * Converts the retry policy's wait from minutes to milliseconds; a 5-minute wait gives 300000.
	 */
	private long getMakeupWaitTime()
	{
		RetryPolicy policy = RetryPolicyParser.getRetryPolicy(RetryPolicyParser.RETRY_CATALOG, RPSConfiguration.getRetryPolicyPath());
		return policy.getTimeToWait()*60*1000;
	}
	
	/**
	 * Deletes only from the regular group; a scheduler error is logged and ignored.
	 */
	private void removeScheduleCatalog(String jobName)
	{
    	try
    	{
    		scheduler.deleteJob(new JobKey(jobName, FSCatalogJobGroup));
    	}
    	catch(SchedulerException e)
    	{
    		logger.error("Error occurs when removing replication jobs from scheduler" + e.getMessage());
    	}
	}
	
	/**
	 * First moves the session's catalog script into the given native queue, then saves the
	 * on-demand job script for the same session and queue and returns that save's result.
	 */
	private long moveCatalogJobScript(long jobQType, String bkDest, 
			long sessNum, String queueID, String userName, String password) {

		// "F:/RPS/Test/Node_D2D@Node_RPS@1BE2/DS_DS@DS_UUID/Node_D2D@Node_D2D_UUID@/backup",
		RPSD2DServerInfo server = RPSCommonFunction.getInstance().GetRPSRole()
				.getLocalServerInfo();
		facade.moveCatalogJobScript(jobQType, bkDest, sessNum, queueID, userName,
				password, server.getClientUUID());

		return facade.RPSSaveJS4FSOndemand(bkDest, userName, password, "", sessNum, queueID, 0, null);
	}

	/**
	 * Opens a connection to the backup destination under the path's lock, reads the session's
	 * catalog status natively, then disconnects. A ServiceException is rethrown wrapped; the lock
	 * is released in every case.
	 */
	public int queryCatalogStatus(RpsCatalogJobQueryItem catalogItem, String jobQIdentity)
			throws Exception {
		Lock lock = null;
		int iResult = 2;
		String backupDest = catalogItem.getBackupDest();		
		String userName = catalogItem.getUserName();
		String passWord = catalogItem.getPassword();
		String domain = catalogItem.getDomain();
		if(!StringUtil.isEmptyOrNull(domain)) {
			userName = String.format("%s\\%s", domain, userName);
		}
		logger.debug(catalogItem.getBackupDest()+" : "+ userName + " : ***");
    
		try {
			lock = RemoteFolderConnCache.getInstance().getLockByPath(backupDest);
			// A UNC path (leading double backslash) must have a lock; a local path may continue
			// without one.
			if (backupDest.startsWith("\\\\") && lock == null) {
				logger.error("Failed to acquire the lock to path.");
				throw new Exception("Failed to acquire the lock to path.");
			}
			logger.debug("Getting lock to " + backupDest + ", userName:"
					+ userName);
			if (lock != null) {
				lock.lock();
			}
			facade.createConnection(userName, passWord, backupDest);
			iResult = facade.GetCatalogStatusForSession(catalogItem,
					jobQIdentity);
			facade.disconnectRemotePath(backupDest, "", userName, passWord, false);
		} catch (ServiceException e) {
			throw new Exception("Failed to query catalog status.", e);
		} finally {
			if (lock != null) {
				lock.unlock();
			}
		}
		return iResult;
	}

	/**
	 * Clears the node's catalog scripts for the data store from both queue 3 and queue 1.
	 */
	public static void cleanCatalogQueue(String nodeuuid, String dataStoreuuid)
	{
		String queueIdentity = RPSCommonService.getClientQueue(nodeuuid);
		RPSCommonService.getInstance().getRPSNativeFacade().removeCatalogJS(3, dataStoreuuid, queueIdentity);		
		RPSCommonService.getInstance().getRPSNativeFacade().removeCatalogJS(1, dataStoreuuid, queueIdentity);
	}
	
	/**
	 * Catches any Throwable so a failing shutdown is only logged.
	 */
	public void stopJobScheduler() {
		if (scheduler != null) {
			try {
				logger.info("Shutdown rps fs catalog service scheduler");
				scheduler.shutdown();
			} catch (Throwable e) {
				logger.error(
						"Failed to shutdown rps fs catalog service scheduler",
						e);
			}
		}
	}

	/**
	 * Registers a makeup job for the client; returns false and keeps the existing entry when one
	 * is already registered.
	 */
	public boolean setMakeupJob(String clientuuid,RPSFsCatalogJob makeup)
	{
		synchronized(makeupJob)
		{
			if(makeupJob.containsKey(clientuuid))
			{
				logger.info("RPSFsCatalogMakeupJob have already exist for : " + clientuuid);
				return false;
			}
			makeupJob.put(clientuuid, makeup);
			return true;
		}
	}
	
	/**
	 * Does nothing when no makeup job is registered for the client.
	 */
	public void removeMakeupJob(String clientuuid)
	{
		synchronized(makeupJob)
		{
			if(makeupJob.containsKey(clientuuid))
			{
				logger.info("RPSFsCatalogMakeupJob exists for : " + clientuuid);
				makeupJob.remove(clientuuid);
			}
		}
	}

	@Override
	protected Class<? extends Job> getJobClass() {
		return RPSFsCatalogJob.class;
	}

	@Override
	protected void createMakeupJobSchedule(RPSServiceParameter param) throws Exception {
	}

	/**
	 * Uses the same catalog retry policy that getMakeupWaitTime reads its wait from.
	 */
	@Override
	protected RetryPolicy getRetryPolicy(RPSServiceParameter param) {
		return RetryPolicyParser.getRetryPolicy(RetryPolicyParser.RETRY_CATALOG, RPSConfiguration.getRetryPolicyPath());
	}

	@Override
	protected void removeMakeupJobSchedule(RPSServiceParameter param) {
	}

	/**
	 * Returns null: no makeup trigger is built here, and createMakeupJobSchedule is left empty.
	 */
	@Override
	protected SimpleTriggerImpl createMakeupTrigger(String triggerName, String triggerGroup, RPSServiceParameter param) {
		return null;
	}

	@Override
	protected AdvanceSchedule getAdvanceSchedule(RPSPolicy rpsPolicy) {
		return null;
	}
}
