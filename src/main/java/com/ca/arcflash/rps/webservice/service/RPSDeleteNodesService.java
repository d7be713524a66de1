/*
 * Runs delete-nodes jobs that purge chosen nodes from a data store. The single instance owns a
 * separate in-memory Quartz scheduler with ten threads. schedule packs the data store's
 * credentials, path and version, the raw node list, and NodeInfo entries matched by generateNodes
 * into a one-shot RPSDeleteNodesJob that fires immediately. launchDeleteNodesJob writes a
 * job-history record before starting the native purge and returns its code. The policy-scheduling
 * hooks inherited from RPSBaseJobService are overridden to do nothing or return null or false, so
 * within this class jobs reach the scheduler only through schedule.
 */
package com.ca.arcflash.rps.webservice.service;

import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.jni.model.JDeleteNodesJobScript;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.scheduler.RPSDeleteNodesJob;
import com.ca.arcflash.rps.webservice.scheduler.ScheduleUtils;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.backup.RetryPolicy;
import com.ca.arcflash.webservice.data.restore.BackupD2D;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.triggers.SimpleTriggerImpl;

public class RPSDeleteNodesService extends RPSBaseJobService
{

    private static final Logger  logger = Logger
	                                            .getLogger(RPSDeleteNodesService.class);
	/**
	 * Stays null if building or starting the scheduler throws SchedulerException.
	 */
	protected Scheduler           scheduler = null;
	protected static final String DELETE_NODES_JOB_GROUP_NAME = "DeleteNodesJobGroup";
	private static RPSDeleteNodesService instance = new RPSDeleteNodesService();
	private RPSDeleteNodesService() {
		try 
		{
			this.scheduler = new StdSchedulerFactory(
					this.getProperties()).getScheduler();
			this.scheduler.start();
			schedulerList.add(scheduler);
		}
		catch(SchedulerException e)
		{
			logger.error("Failed to start quartz scheduler");
		}
	}
	
	/**
	 * Unlike the conversion scheduler, the thread count is fixed at 10 rather than read from the
	 * registry. RAMJobStore keeps jobs only in memory.
	 */
	private Properties getProperties()
	{
		Properties properties = new Properties();
		
		properties.setProperty(
                "org.quartz.scheduler.instanceName", "QuartzScheduler-RPSDeleteNodes");
		properties.setProperty(
	                "org.quartz.scheduler.rmi.export", "false");
		properties.setProperty(
	                "org.quartz.scheduler.rmi.proxy", "false");
		properties.setProperty(
	                "org.quartz.scheduler.wrapJobExecutionInUserTransaction", "false");
		properties.setProperty(
	                "org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
		properties.setProperty(
	                "org.quartz.threadPool.threadCount", "10");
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
	
	public static RPSDeleteNodesService getInstance() 
	{
		return instance;
	}

	/**
	 * Notifications from observables are ignored by this service.
	 */
	@Override
	public void update(Observable o, Object arg) 
	{
		
	}
	
	/**
	 * dataStore and its DSCommSetting must be non-null; a NullPointerException here is not caught,
	 * because only SchedulerException is handled. The user name and password are placed in the job
	 * data map, which RAMJobStore holds in memory.
	 */
	public void schedule(DataStoreSettingInfo dataStore, List<BackupD2D> allD2D, List<String> nodes) {
		try {
			
			// Every delete-nodes job gets its own identity in the shared group, so several can be
			// stored at once.
			String jobName = RPSDeleteNodesJob.class.getSimpleName();
			JobDetailImpl jobDetail = 
					(JobDetailImpl)JobBuilder.newJob(RPSDeleteNodesJob.class)
					.withIdentity(jobName + "_" + UUID.randomUUID().toString(), DELETE_NODES_JOB_GROUP_NAME).build();
			// The "jobName" entry is the bare class name, without the UUID suffix used in the job
			// key.
			jobDetail.getJobDataMap().put("jobName", jobName);
			jobDetail.getJobDataMap().put("dataStoreID", dataStore.getDatastore_name());
			jobDetail.getJobDataMap().put("dataStoreName", dataStore.getDisplayName());
			jobDetail.getJobDataMap().put("userName", dataStore.getDSCommSetting().getUser());
			jobDetail.getJobDataMap().put("password", dataStore.getDSCommSetting().getPassword());
			jobDetail.getJobDataMap().put("destination", dataStore.getDSCommSetting().getStorePath());
			jobDetail.getJobDataMap().put("version", dataStore.getVersion());
			jobDetail.getJobDataMap().put("nodeInfo4JobScript", generateNodes(allD2D, nodes));
			jobDetail.getJobDataMap().put("nodes", nodes);
			// The trigger is named after the job key's name, so trigger and job share both name
			// and group.
			SimpleTriggerImpl immediateTrigger = ScheduleUtils
					.makeImmediateTrigger(0, 0L);	
			immediateTrigger.setName(jobDetail.getName());
			immediateTrigger.setGroup(DELETE_NODES_JOB_GROUP_NAME);
			scheduler.scheduleJob(jobDetail, immediateTrigger);
		} catch (SchedulerException e1) {
			logger.error("Failed to schedule delete nodes job for quartz error"+ e1.getMessage());
		}

	}
	
	/**
	 * Writes the job-history record before calling PurgeDataStore on the inherited facade. A
	 * negative return code is logged and returned unchanged, while any exception yields -1.
	 */
	public long launchDeleteNodesJob(JDeleteNodesJobScript jobScript) {
		try {
			// 51 is the delete-nodes job type
			JJobHistory jobHistory = RPSCommonUtil.generateJobHistory(jobScript.getJobID(), 51L, 
					RPSConfiguration.getRPSNodeID(), "", 
					"", null, null, 
					jobScript.getDataStoreUUID(), jobScript.getVersion(), null, 0L, "", null);
			RPSCommonService.getInstance().getRPSNativeFacade().updateRPSJobHistory(jobHistory);
			logger.info("launch delete-nodes job,  JobID: " + jobScript.getJobID());
			long ret = facade.PurgeDataStore(jobScript);
			if(ret < 0)
			{
				logger.error("Failed to start delete-nodes job, ret: "+ret);
			}
			return ret;
		} catch (Exception e) {
			logger.error(e);
		}
		return -1;
	}

	/**
	 * This and the following overrides provide no schedule, retry policy, trigger or job class for
	 * the base class's policy-driven paths.
	 */
	@Override
	protected RPSJobScheduleSetting createJobScheduleSetting(RPSPolicy policy) {
		return null;
	}

	@Override
	protected boolean isJobEnable(RPSPolicy policy) {
		return false;
	}

	@Override
	protected boolean hasAdvanceSchedule(RPSPolicy policy) {
		return false;
	}

	@Override
	protected void createSchedule(RPSServiceParameter param)
			throws SchedulerException {
		
	}

	@Override
	protected void createAdvanceSchedule(RPSServiceParameter param,
			AdvanceSchedule advanceSchedule) throws SchedulerException {
		
	}

	@Override
	protected void removeJobSchedule(RPSServiceParameter param) {
		
	}
	
	/**
	 * Each requested entry in nodes is compared case-insensitively with each BackupD2D's full
	 * backup destination, and the first match becomes a NodeInfo. Unmatched entries are logged and
	 * dropped, so with nodes [A, B] and only A matching, one NodeInfo results, while the "nodes"
	 * data entry still lists both. NodeInfo is an inner class, which is why a new
	 * JDeleteNodesJobScript is created for each match.
	 */
	private List<JDeleteNodesJobScript.NodeInfo> generateNodes(List<BackupD2D> allD2D, List<String> nodes) {
		List<JDeleteNodesJobScript.NodeInfo> result = new ArrayList<JDeleteNodesJobScript.NodeInfo>();
		for (String node : nodes) {
			boolean found = false;
			for (BackupD2D d2d : allD2D) {
				 if (d2d.getFullBackupDestination().equalsIgnoreCase(node)) {
					 JDeleteNodesJobScript script = new JDeleteNodesJobScript();
					 JDeleteNodesJobScript.NodeInfo nodeInfo = script.new NodeInfo();
					 nodeInfo.setNodeID(d2d.getClientUUID());
					 nodeInfo.setNodeName(d2d.getHostname());
					 nodeInfo.setVM(d2d.isVm());
					 nodeInfo.setNodeType(d2d.getNodeType());
					 nodeInfo.setHostName(d2d.getVmHostName());
					 result.add(nodeInfo);
					 found = true;
					 break;
				 }
			} if (!found) {
				logger.error("cannot find node : " + node);
			}
		}
		return result;
	}

	/**
	 * Makeup-job hooks are likewise empty or return null.
	 */
	@Override
	protected void createMakeupJobSchedule(RPSServiceParameter param)
			throws Exception {
		
	}

	@Override
	protected RetryPolicy getRetryPolicy(RPSServiceParameter param) {
		return null;
	}

	@Override
	protected void removeMakeupJobSchedule(RPSServiceParameter param) {
		
	}

	@Override
	protected SimpleTriggerImpl createMakeupTrigger(String triggerName,
			String triggerGroup, RPSServiceParameter param) {
		return null;
	}

	@Override
	protected Class<? extends Job> getJobClass() {
		return null;
	}

	@Override
	protected AdvanceSchedule getAdvanceSchedule(RPSPolicy rpsPolicy) {
		return null;
	}

}
