/*
 * Schedules conversion jobs for D2D nodes and forwards conversion, cancel and bitmap requests to
 * the converter's web service. The single instance owns its own in-memory Quartz scheduler, sized
 * from the registry. A finished backup reaches update, or a caller invokes SubmitConversion;
 * either way the local server and client are resolved and passed to scheduleJob. scheduleJob looks
 * up the converter registered for that client and data store, builds an RPSConversionJob detail
 * whose data map carries policy, data store, server and converter fields, and fires it once,
 * immediately. needRun lets dependent jobs run only when such a converter exists, and
 * stopJobScheduler shuts the scheduler down.
 */
package com.ca.arcflash.rps.webservice.service;

import com.ca.arcflash.common.CommonRegistryKey;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSConverterRole;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.common.RPSSessionGroup;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.job.RPSJobDependencySource;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.scheduler.RPSBackupJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSConversionJob;
import com.ca.arcflash.rps.webservice.scheduler.ScheduleUtils;
import com.ca.arcflash.rps.webservice.util.D2DServiceProxyManager;
import com.ca.arcflash.service.WinRegistry;
import com.ca.arcflash.service.util.WebServiceMessages;
import com.ca.arcflash.webservice.IFlashService_R16_5;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.job.rps.ConversionJobArg;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.triggers.SimpleTriggerImpl;

public class RPSConversionService implements Observer, IJobDependency{
	private final Logger logger = Logger.getLogger(RPSConversionService.class);
	/**
	 * Eagerly created when the class is first used, so the scheduler starts at that moment rather
	 * than on first scheduling.
	 */
	private static final RPSConversionService instance = new RPSConversionService();
	
	/**
	 * Stays null if the factory or start throws SchedulerException; stopJobScheduler checks for
	 * null before shutting down.
	 */
	private Scheduler scheduler;
	
	/**
	 * Key constants for data map
	 */
	public static final String CONVERTER_NAME = "ConverterName";
	public static final String CONVERTER_PROTOCOL = "ConverterProtocol";
	public static final String CONVERTER_PORT = "ConverterPort";
	public static final String CONVERTER_UUID = "ConverterUUID";
	
	public static final String CONVERSION_JOB_GROUP = "ConversionJobGroup";
	/**
	 * Filled with client name, client UUID, converter name and converter login UUID, e.g.
	 * "ConversionJob_nodeA_u1@conv1_l9". The same client/converter pair always gives the same job
	 * name, so scheduling it again while the first is still stored makes Quartz throw a
	 * SchedulerException, which scheduleJob logs.
	 */
	public static final String CONVERSION_JOB_NAME_PREFIX ="ConversionJob"+"_%s_%s@%s_%s";
	
	private RPSConversionService(){
		try
		{
			// Built from explicit properties instead of a quartz.properties file, then added to
			// the shared RPSBaseJobService.schedulerList next to the other services' schedulers.
			this.scheduler = new StdSchedulerFactory(
					this.getProperties()).getScheduler();
			this.scheduler.start();
			RPSBaseJobService.schedulerList.add(this.scheduler);
		}
		catch(SchedulerException e)
		{
			logger.error(String.format("quartz scheduler starts : %s", e.getMessage()));
		}
	}
	
	/**
	 * The thread count comes from getMaxConversionJobs, which caps how many conversion jobs run at
	 * once. RAMJobStore keeps scheduled jobs only in memory, and the misfire threshold is in
	 * milliseconds.
	 */
	private Properties getProperties()
	{
		int maxJob = this.getMaxConversionJobs();
		Properties properties = new Properties();
		properties.setProperty(
                "org.quartz.scheduler.instanceName", "Convertion_QuartzScheduler");
		properties.setProperty(
	                "org.quartz.scheduler.rmi.export", "false");
		properties.setProperty(
	                "org.quartz.scheduler.rmi.proxy", "false");
		properties.setProperty(
	                "org.quartz.scheduler.wrapJobExecutionInUserTransaction", "false");
		properties.setProperty(
	                "org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
		properties.setProperty(
	                "org.quartz.threadPool.threadCount", String.valueOf(maxJob));
		properties.setProperty(
	                "org.quartz.threadPool.threadPriority", "5");
		properties.setProperty(
                "org.quartz.jobStore.misfireThreshold","60000");
		properties.setProperty(
                "org.quartz.threadPool.threadsInheritContextClassLoaderOfInitializingThread", "true");
		properties.setProperty(
                "org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		return properties;
	}
	
	/**
	 * get the  max conversion jobs number
	 */
	private int getMaxConversionJobs(){
		// The default of 20 is kept when the value is missing, empty, not numeric (parseInt throws
		// and the catch logs it) or not positive. For example, "8" gives 8, while "0" or "-3"
		// gives 20.
		int maxConversionJobs = 20;
		try
		{
			// -2147483646 is HKEY_LOCAL_MACHINE
			String max = WinRegistry.readString(
					-2147483646, 
					CommonRegistryKey.getRPSRegistryRoot(), 
					"maxConversionJobs");
			if(max != null && !max.isEmpty())
			{
				int temp = Integer.parseInt(max);
				if (temp > 0)
				{
					maxConversionJobs = temp;
				}
			}
		}
		catch(Exception e)
		{
			logger.error(String.format("failed to get maxConversionJobs from registry. %s" ,e.getMessage()));
		}
		logger.info("maxConversionJobs = " + maxConversionJobs);
		return maxConversionJobs;
		
	}

	public static RPSConversionService getInstance() 
	{
		return instance;
	}

	/**
	 * Backup-job notifications lead to scheduling. Notifications from conversion jobs, or from any
	 * other observable, are accepted and do nothing.
	 */
	@Override
	public void update(Observable o, Object arg) 
	{
		// observer pattern, RPS backup job will notify RPSConversionService
		if (o instanceof RPSBackupJob) 
		{
			processBackupNotify(o, arg);
		} 
		else if (o instanceof RPSConversionJob) 
		{
			
		}
	}
	
	
	/**
	 * Finds the client by case-insensitive UUID match in the RPS role's D2D list, taking the first
	 * match. Returns 1 when no client matches and 0 once scheduleJob has been called. Because
	 * scheduleJob returns nothing and can return early, 0 does not prove a job was stored.
	 */
	public long SubmitConversion(String d2dNodeUUID,String dataStoreUUID)
	{
		RPSD2DServerInfo server = RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo();
		List<RPSD2DServerInfo> clientList = RPSCommonFunction.getInstance().GetRPSRole().getD2DList();
		RPSD2DServerInfo client = null;
		
		for(RPSD2DServerInfo d2d:clientList)
		{
			if(d2dNodeUUID.equalsIgnoreCase(d2d.getClientUUID()))
			{
				client = d2d;
				break;
			}
		}
		
		if(client != null)
		{
			logger.info(String.format("Submit conversion job for the D2D server: %s. ", client.getClientUUID()));
			this.scheduleJob(server, client, false,dataStoreUUID);
		}
		else
		{
			logger.error(String.format("Fail to get the D2D server client information. D2D node uuid = %s",d2dNodeUUID));
			return 1L;
		}
		return 0L;
	}
	
	private void processBackupNotify(Observable o, Object arg) 
	{
		RPSBackupJob job = (RPSBackupJob) o;
		// Launch conversion job if backup is finished
		if (arg != null && arg instanceof FlashJobMonitor) {
			FlashJobMonitor monitor = (FlashJobMonitor) arg;
			// status 10 means the backup job finished
			if (monitor.getJobStatus() == 10L
					&& monitor.isFinished()) {
				this.scheduleJob(job.getRpsuuid(), job.getDataStoreUUID(), job
						.getD2duuid(), false);
			} else {
				logger.info("Job status is " + monitor.getJobStatus()
						+ ", will not launch conversion job");
			}
		} else if (arg == null) {
			logger.info("arg is null, treat it as finish launch conversion job");
			this.scheduleJob(job.getRpsuuid(), job.getDataStoreUUID(), job
					.getD2duuid(), false);
		} else {
			logger.error("arg is not a FlashJobMonitor : " + arg.getClass());
		}
	}
	
	/**
	 * Resolves the local server, and the client by data store and client UUID, from the RPS role.
	 * A null result from either lookup makes the overload below return without scheduling.
	 */
	public void scheduleJob(String serveruuid, String datastoreuuid, String clientuuid, boolean by_replication)
	{
		RPSD2DServerInfo serverInfo = RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo();
		RPSD2DServerInfo clientInfo = RPSCommonFunction.getInstance().GetRPSRole().getD2D(datastoreuuid, clientuuid);
		this.scheduleJob(serverInfo, clientInfo, by_replication, datastoreuuid);
	}
	
	/**
	 * Returns without scheduling when server, client or converter is missing. by_replication
	 * affects only the log line.
	 */
	public void scheduleJob(RPSD2DServerInfo serverInfo, RPSD2DServerInfo clientInfo, boolean by_replication,String dataStoreUUID)
	{
		if(serverInfo == null || clientInfo == null)
		{
			return;
		}
		
		if(by_replication)
		{
			logger.info(String.format("Try scheduling conversion job for newly-replicated session from RPS %s for D2D %s.", serverInfo.GetD2DName(), clientInfo.getClientName()));
		}
		
		// The converter is keyed by client UUID plus data store UUID; this is the only use of
		// dataStoreUUID in this path.
		RPSD2DServerInfo converterInfo = RPSCommonFunction.getInstance().GetRPSConverterRole().getConverter(clientInfo.getClientUUID(), dataStoreUUID);
		
		if(converterInfo == null)
		{
			String msg = WebServiceMessages.getResource("conversionJobSkipped", new Object[]{clientInfo.getClientName()});
			logger.warn(msg);
			return;
		}

		logger.info(String.format("begin to schedule conversion job. server: %s; client: %s. datastore uuid: %s", serverInfo.GetD2DName(),clientInfo.getClientName(),dataStoreUUID));
		String localNodeUuid = RPSConfiguration.getRPSNodeID();
		String converterUuid = converterInfo.getClientUUID();
		logger.info(String.format("Converter uuid: %s; Rps server uuid: %s;", converterUuid, localNodeUuid));
		// This comparison only writes a warning; the steps after it run either way.
		if(!converterUuid.equalsIgnoreCase(localNodeUuid))
		{
		    logger.warn("RPS server's UUID doesn't match Converter's UUID, skip current vsb job.");
		}
		
		// A one-shot trigger that fires now. It is given the job's name and group, so the trigger
		// key equals the job key.
		SimpleTriggerImpl trigger = ScheduleUtils.makeImmediateTrigger(0, 0L);
		String jobName = String.format(CONVERSION_JOB_NAME_PREFIX, clientInfo.getClientName(),clientInfo.getClientUUID(),converterInfo.GetD2DName(),converterInfo.GetLoginUUID());
		trigger.setGroup(CONVERSION_JOB_GROUP);
		trigger.setName(jobName);
		
		try
		{
			// createJobDetail returns null only for a null converter, which was already excluded
			// above.
			this.scheduler.scheduleJob(createJobDetail(jobName,CONVERSION_JOB_GROUP,serverInfo,clientInfo,converterInfo), trigger);
		}
		
		catch(SchedulerException e)
		{
			logger.error(String.format("fail to schedule conversion job: %s. ", e.getMessage()));
		}
	}
	
	
	private JobDetail createJobDetail(String jobName,String jobGroup,
			RPSD2DServerInfo serverInfo,RPSD2DServerInfo clientInfo,RPSD2DServerInfo converterInfo)
	{
		if (converterInfo == null) {
			return null;			
		}

		JobDetail jobDetail = JobBuilder.newJob(RPSConversionJob.class)
				.withIdentity(jobName, jobGroup).build();
		JobDataMap dataMap = jobDetail.getJobDataMap();
		
		dataMap.put(RPSBaseJobService.RPS_POLICY_ID, clientInfo.GetPolicyUUID());
		dataMap.put(RPSBaseJobService.D2D_SERVER_NAME, clientInfo.getClientName());
		dataMap.put(RPSBaseJobService.D2D_SERVER_UUID, clientInfo.getClientUUID());
		// The RPS server name is read from the local server info again, while the UUID comes from
		// the serverInfo argument.
		dataMap.put(RPSBaseJobService.RPS_SERVER_NAME, RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo().GetD2DName());
		dataMap.put(RPSBaseJobService.RPS_SERVER_UUID, serverInfo.getClientUUID());
		String policyID = clientInfo.GetPolicyUUID();
		String dataStoreID = null;
		String dataStoreName = null;
		// The data store is resolved from the client's policy, not from the data store UUID used
		// for the converter lookup. Its datastore_name becomes the ID and its display name the
		// name.
		if (policyID == null) {
			logger
					.error("Schedule job got error, job should not be scheduled because policy id is null. Node : "
							+ clientInfo.getClientName() + "JobGroup : "
							+ jobGroup);
		} else {
			DataStoreSettingInfo datastore = RPSPolicyManager.getInstance()
					.getDataStore4Policy(policyID);
			if (datastore != null) {
				dataStoreID = datastore.getDatastore_name();
				dataStoreName = datastore.getDisplayName();
			}
		}
		
		// A missing ID or name is logged, but the detail is still built and returned, with null or
		// empty data store entries.
		if (StringUtil.isEmptyOrNull(dataStoreID) || StringUtil.isEmptyOrNull(dataStoreName)) {
			logger
					.error("Schedule job got error, job should not be scheduled because data store is null. Node : "
							+ clientInfo.getClientName()
							+ " JobGroup: "
							+ jobGroup
							+ " policy id: " + policyID);
		}

		dataMap.put(RPSBaseJobService.RPS_DATA_STORE_UUID, dataStoreID);
		dataMap.put(RPSBaseJobService.RPS_DATA_STORE_NAME, dataStoreName);

		// JOB_ID is always -1 when the job is scheduled.
		long job_id = -1L;

		dataMap.put(RPSBaseJobService.JOB_ID, job_id);
		this.toDataMap(converterInfo, dataMap);	
		
		return jobDetail;
	}
	
	/**
	 * Stores the converter's host name, protocol, port and login UUID. CONVERTER_UUID holds the
	 * login UUID, not the client UUID compared against the local node ID in scheduleJob.
	 */
	private void toDataMap(RPSD2DServerInfo converterInfo,JobDataMap dataMap)
	{
		dataMap.put(CONVERTER_NAME, converterInfo.GetD2DName());
		dataMap.put(CONVERTER_PROTOCOL, converterInfo.GetD2DProtocol());
		dataMap.put(CONVERTER_PORT, converterInfo.GetD2DPort());
		dataMap.put(CONVERTER_UUID, converterInfo.GetLoginUUID());
	}
	
	//add or remove a converter for a D2D node
	public boolean addD2dNode(RegisterNodeInfo converter,String d2dNodeUUID,boolean addOrRemove,String dataStoreUUID)
	{
		// Always returns true; whatever addConverter or removeConverter do with the input is not
		// reported back.
		RPSConverterRole role = RPSCommonFunction.getInstance().GetRPSConverterRole();
		
		String converterName = converter.getNodeName();
		if(addOrRemove)
		{
			logger.info(String.format("D2D node: %s, Converter %s is registered to RPS. ",d2dNodeUUID,converterName));
			role.addConverter(converter, d2dNodeUUID,dataStoreUUID);
		}
		else
		{
			logger.info(String.format("D2D node %s, Converter %s is removed from RPS. ",d2dNodeUUID,converterName));
			role.removeConverter(converter, d2dNodeUUID,dataStoreUUID);
		}
		return true;
	}
	
	/**
	 * Packs the IDs and names into a ConversionJobArg and calls convertNow on the converter's
	 * proxy. Returns -1 when no proxy is available or a WebServiceException is caught; otherwise
	 * returns convertNow's own result. Other runtime exceptions propagate to the caller.
	 */
	public long launchConversionJob(long jobID,String rpsServerName,String d2dServerName,String d2duuid,RPSSessionGroup sessionGroup,RPSD2DServerInfo converterInfo,String jobUUID)
	{
		long ret = -1L;
		IFlashService_R16_5 client = D2DServiceProxyManager.getD2DServiceClient(converterInfo);
		if(client == null)
		{
			logger.error("Failed to get the D2D service client, return");
			return ret;
		}
		
		logger.info("Launch conversion job now. ");
		logger.info("RPS Server: "+rpsServerName);
		logger.info("D2D Server: "+d2dServerName);
		
		ConversionJobArg jobArg = new ConversionJobArg();
		jobArg.setJobID(jobID);
		jobArg.setRpsServerName(rpsServerName);
		jobArg.setD2dServerName(d2dServerName);
		jobArg.setD2duuid(d2duuid);
		jobArg.setJobUUID(jobUUID);
		try
		{
			ret = client.convertNow(jobArg);
			logger.info(String.format("convertNow returns %d. ",ret));
		}
		catch(WebServiceException e)
		{
			logger.error(String.format("fail to call web method convertNow. %s",e.getMessage()));
		}
		return ret;
	}
	
	/**
	 * Follows the same proxy pattern as launchConversionJob, but calls cancelReplication with the
	 * D2D UUID, returning -1 on a missing proxy or a WebServiceException.
	 */
	public long cancelConversionJob(long jobID,String rpsServerName,String d2dServerName,String d2duuid,RPSD2DServerInfo converterInfo)
	{
		long ret = -1L;
		IFlashService_R16_5 client = D2DServiceProxyManager.getD2DServiceClient(converterInfo);
		if(client == null)
		{
			logger.error("Failed to get the D2D service client, return");
			return ret;
		}
		
		logger.info("Cancel conversion job now. ");
		logger.info("RPS Server: "+rpsServerName);
		logger.info("D2D Server: "+d2dServerName);
		
		try
		{
			ret = client.cancelReplication(d2duuid);
			logger.info(String.format("cancelReplication returns %d. ",ret));
		}
		catch(WebServiceException e)
		{
			logger.error(String.format("fail to call web method cancelReplication. %s",e.getMessage()));
		}
		return ret;
	}
	
	/**
	 * Follows the same proxy pattern, calling createSessionBitmap with the D2D UUID and returning
	 * -1 on a missing proxy or a WebServiceException.
	 */
	public long createSessionBitmap(long jobID,String rpsServerName,String d2dServerName,String d2duuid,RPSD2DServerInfo converterInfo)
	{
		long ret = -1L;
		IFlashService_R16_5 client = D2DServiceProxyManager.getD2DServiceClient(converterInfo);
		if(client == null)
		{
			logger.error("Failed to get the D2D service client, return");
			return ret;
		}
		
		logger.info("Create session bitmap now. ");
		logger.info("RPS Server: "+rpsServerName);
		logger.info("D2D Server: "+d2dServerName);
		
		try
		{
			ret = client.createSessionBitmap(d2duuid);
			logger.info(String.format("createSessionBitmap returns %d. ",ret));
		}
		catch(WebServiceException e)
		{
			logger.error(String.format("fail to call web method createSessionBitmap. %s",e.getMessage()));
		}
		return ret;
	}
	
	/**
	 * Any Throwable from shutdown is caught and logged, so a caller shutting down several
	 * schedulers is not interrupted.
	 */
	public void stopJobScheduler()
	{
		if (scheduler != null) {
            try {
            	logger.info("Shutdown conversion job scheduler");
                scheduler.shutdown();
            } catch (Throwable t) {
            	logger.info("Failed to shutdown conversion job scheduler", t);
            }
        }
		
	}

	/**
	 * Returns true only for an RPSJobDependencySource whose client has a converter registered for
	 * the RPS job's data store. Every other source type, and a missing converter, gives false.
	 */
	@Override
	public boolean needRun(JobDependencySource source) {
		// means no job schedule for one node if there is no converter found
		if (source instanceof RPSJobDependencySource) {
			RPSJobDependencySource rpsSource = (RPSJobDependencySource)source;
			if (RPSCommonFunction.getInstance().GetRPSConverterRole()
				.getConverter(rpsSource.getClientUUID(), rpsSource.getRpsJob().getDataStoreUUID()) != null) {
				return true;
			}
		}
		return false;
	}
	
}
