/*
 * Runs replication jobs for the nodes whose backups are stored in this server's data stores, using
 * one Quartz scheduler that it owns and whose thread count comes from the registry. A job is
 * started by an immediate trigger, by weekly time-range triggers from a plan's advanced schedule,
 * by a makeup trigger after a failure, or by a delayed retry when a job reports that it is
 * waiting. As an observer of backup, catalog, inbound and replication jobs, it schedules the next
 * replication when one of them finishes. Before a manual batch runs, it checks the status of both
 * the local and the destination data store. It also keeps a static pending list, reports job start
 * and finish to the destination server, and passes job scripts to the native facade.
 */
package com.ca.arcflash.rps.webservice.service;

import com.ca.arcflash.common.CommonRegistryKey;
import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.common.RPSDataStoreInfo;
import com.ca.arcflash.rps.common.RPSSessionGroup;
import com.ca.arcflash.rps.jni.model.JReplicationJobScript;
import com.ca.arcflash.rps.spog.RPSSpogUtil;
import com.ca.arcflash.rps.webservice.RPSWebServiceClientProxy;
import com.ca.arcflash.rps.webservice.data.RPSVersionInfo;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.data.policy.RPSReplicationSettings;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreUtil;
import com.ca.arcflash.rps.webservice.job.RPSJobDependencySource;
import com.ca.arcflash.rps.webservice.job.RPSRepCommonValue;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.replication.ManualReplicationItem;
import com.ca.arcflash.rps.webservice.replication.RPSReplicationInfo;
import com.ca.arcflash.rps.webservice.replication.RPSReplicationUtil;
import com.ca.arcflash.rps.webservice.replication.ReverseReplicationManager;
import com.ca.arcflash.rps.webservice.scheduler.AbstractRPSJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSBackupJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSCatalogJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSFsCatalogJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSJobScheduler;
import com.ca.arcflash.rps.webservice.scheduler.RPSLinuxBackupJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSReplicationInBoundJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSReplicationJob;
import com.ca.arcflash.rps.webservice.scheduler.ScheduleUtils;
import com.ca.arcflash.rps.webservice.util.RPSActivityLogUtil;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;
import com.ca.arcflash.service.WinRegistry;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.schedule.trigger.DSTWeeklyTrigger;
import com.ca.arcflash.spog.client.impl.SpogException;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.DailyScheduleDetailItem;
import com.ca.arcflash.webservice.data.DayTime;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.ScheduleDetailItem;
import com.ca.arcflash.webservice.data.backup.RetryPolicy;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.triggers.AbstractTrigger;
import org.quartz.impl.triggers.SimpleTriggerImpl;

/**
 * Scheduling hooks come from RPSBaseJobService. IJobDependency lets other jobs ask through needRun
 * whether a replication should follow them.
 */
public class RPSReplicationService extends RPSBaseJobService implements IJobDependency {
	private static final Logger logger = Logger.getLogger(RPSReplicationService.class);
	/**
	 * Eager singleton: the scheduler is created and started when the class is loaded, before any
	 * caller can reach getInstance.
	 */
	private static final RPSReplicationService instance = new RPSReplicationService();
	
	/**
	 * Job flags are bit values that are OR-ed together and tested with &. For example, a makeup
	 * job carries 0x1|0x4|0x8 = 0xD.
	 */
	public static final long RPS_REPLICATION_FLAG_REPLICATE_BACKUP = 0x1;
	public static final long RPS_REPLICATION_FLAG_REPLICATE_CATALOG = 0x2;
	public static final long RPS_REPLICATION_FLAG_MAKEUP = 0x4;
	public static final long RPS_REPLICATION_FLAG_WITHOUT_DETECT = 0x8;
	public static final String REPLICATION_JOB_GROUP = "ReplicationJobGroup";
	public static final String REPLICATION_JOB_MAKE_UP_GROUP = "ReplicationMakeupJobGroup";
	/**
	 * Six-slot name template that getName fills for each server, data store and client.
	 * removeJobSchedule and isReplicationMakeupEnable rebuild names from the same template and
	 * suffixes to find jobs again, so the suffixes used when scheduling must match the ones used
	 * when looking up.
	 */
	public static final String REPLICATION_JOB_NAME_PREFIX = "ReplicationJob_%s_%s@%s_%s@%s_%s";
	public static final String REPLICATION_JOB_NAME_SUFFIX_ONCE = "_Once";
	/**
	 * Static, so every caller shares it. addReplicationPendingJob keeps at most one item per
	 * (client, server, data store) triple, compared case-insensitively.
	 */
	private static List<RPSReplicationPendingItem> pendingList = new LinkedList<RPSReplicationPendingItem>();
	/**
	 * Keyed by client UUID. createSchedule sets the entry to true when it schedules a job, and
	 * update sets it to false whenever a watched job reports back.
	 */
	private Map<String,Boolean> replicationScheduled = new Hashtable<String,Boolean>();
	/**
	 * Owned by this service. Every scheduleJob, addJob and deleteJob call here goes to it, and
	 * stopJobScheduler shuts it down.
	 */
	private Scheduler scheduler;
	//For reverse replication
    public static final String REVERSE_REP_OUT_PSEUDO_POLICYID = "RevRep_Out_Pseudo_PolicyID";
    public static final String REVERSE_REP_OUT_PSEUDO_PLANID = "RevRep_Out_Pseudo_PlanID";
    /**
     * 300000 ms is five minutes. triggerRetryReplicationJob waits this long before it reruns a job
     * that reported a waiting status.
     */
    public static final long REPLICATION_JOB_WAITING_RETRY_INTERVAL = 300000;
    
	/**
	 * Private, because only the singleton field creates the service. The scheduler is started
	 * right away so that jobs can be scheduled as soon as getInstance returns.
	 */
	private RPSReplicationService()
	{
		try {
			// If Quartz throws here, the stack trace is printed and scheduler stays null.
			// stopJobScheduler checks for that null.
			scheduler = new StdSchedulerFactory(getProperties()).getScheduler();
			scheduler.start();
			// Adds the scheduler to the inherited schedulerList, so the base class can reach it
			// along with the other services' schedulers.
			schedulerList.add(scheduler);
		} catch (SchedulerException e) {
            e.printStackTrace();
        }
	}
	public static RPSReplicationService getInstance()
	{
		return instance;
	}
	
	/**
	 * Called from the constructor. It takes the shared job properties template under this
	 * scheduler's own name.
	 */
	protected Properties getProperties()
	{
		Properties p = RPSCommonUtil.getJobPropertiesTemplate("RPSReplicationQuartzScheduler");
		//We need to modify the thread count to make it can run many replication job.
		p.setProperty("org.quartz.threadPool.threadCount", String.valueOf(getMaxReplicationJobs()));
		return p;
	}
	
	/**
	 * Returns the registry override when it is a positive integer, and 20 otherwise.
	 */
	protected int getMaxReplicationJobs(){
		//Default value is 20
		int maxReplicationJobs = 20;
		
		try{
			// Reads the string value maxReplicationJobs under the RPS registry root. The numeric
			// hive argument is passed to WinRegistry as it is.
			String max = WinRegistry.readString(-2147483646, CommonRegistryKey.getRPSRegistryRoot(), "maxReplicationJobs");
			
			if (max != null && !max.isEmpty()){
				// Text that is not a number throws NumberFormatException, which the catch below
				// logs, so the default is kept. Values such as "0" or "-5" pass parsing but fail
				// the > 0 check, so 20 is also kept.
				int temp = Integer.parseInt(max);
				if (temp > 0){
					maxReplicationJobs = temp;
				}
			}
		}catch(Exception e){
			logger.error("Failed to get maxReplicationJobs from registry.\r\n" + e.getStackTrace());
		}
		
		logger.info("maxReplicationJobs = "+maxReplicationJobs);
		return maxReplicationJobs;
	}
	
	@Override
	protected void createSchedule(RPSServiceParameter param) throws SchedulerException {
		logger.info("RPSReplication createSchedule");
		//For reverse replication
	    if(param.getClientInfo().GetPolicyUUID().equalsIgnoreCase(REVERSE_REP_OUT_PSEUDO_POLICYID)){
	    	createScheduleReverseRep(param);
	    }else{
	    	createScheduleNormal(param);
	    }
	}
	
	/**
	 * Schedules one immediate replication for a node of a real plan. It schedules nothing if the
	 * plan cannot be loaded, if an automatic request falls outside the plan's time window, or if
	 * param carries no trigger.
	 */
	protected void createScheduleNormal(RPSServiceParameter param) throws SchedulerException {
		logger.info("RPSReplication createSchedule");
		RPSD2DServerInfo serverInfo = param.getServerInfo();
		RPSDataStoreInfo datastoreInfo = param.getDatastoreInfo();
		RPSD2DServerInfo clientInfo = param.getClientInfo();
		AbstractTrigger<?> trigger = param.getTrigger();
		boolean isManual = param.isManual();
		boolean tryAfterRestart = param.isTryAfterRestart();
		
		RPSPolicy policy = null;
		try {
			// A failed policy lookup ends the call without an exception, so the caller gets no
			// sign that nothing was scheduled.
			policy = RPSPolicyManager.getInstance().getRPSPolicy(clientInfo.GetPolicyUUID());
		} catch (ServiceException e) {
			logger.error("Failed to get rps policy. ", e);
			return;
		}
		// Manual requests skip the window check. Automatic requests run only inside a range of the
		// advanced schedule, or when the plan has no ranges at all.
		if (!isManual && !isInReplicationTimeRange(policy.getAdvanceSchedule())) {
			logger.info("RPSReplication createSchedule not in time range");
			return;
		}
		
		// With no trigger, nothing is scheduled and replicationScheduled is left as it was.
		if (trigger != null) {
			// The "_immediate" suffix keeps this job apart from the one with an empty suffix that
			// createAdvanceSchedule stores, so both can exist in the same group. In Quartz,
			// scheduling a second job under a name that is still stored makes scheduleJob throw.
			String jobName = getName(REPLICATION_JOB_NAME_PREFIX, param, "_immediate");
			trigger.setGroup(REPLICATION_JOB_GROUP);
			trigger.setName(jobName);
			long jobFlag = RPS_REPLICATION_FLAG_REPLICATE_BACKUP;
			
			// A restart retry carries the makeup bit. When it fails, processReplicationNotify sees
			// isMakeupJob and does not schedule another makeup job.
			if (tryAfterRestart) {
				jobFlag |= RPS_REPLICATION_FLAG_MAKEUP;
			}

			JobDetail detail = createJobDetail(jobName, REPLICATION_JOB_GROUP, param, jobFlag);
			scheduler.scheduleJob(detail, trigger);
			replicationScheduled.put(clientInfo.getClientUUID(), true);
			logger.info("Replication job scheduled." + " Server Name=" + serverInfo.GetD2DName() + ""
					+ ", DataStore Name=" + datastoreInfo.getDataStoreName() + "" + ", Client Name="
					+ clientInfo.getClientName() + "" + ", Next Trigger Time=" + trigger.getNextFireTime());
		}
	}

    /**
     * Reverse replication has no real plan behind it, so this path does no policy lookup and no
     * time-range check. It schedules straight from the trigger in param.
     */
    protected void createScheduleReverseRep(RPSServiceParameter param) throws SchedulerException{
        logger.info("RPSReplication createScheduleReverseRep");
        RPSD2DServerInfo serverInfo = param.getServerInfo();
        RPSDataStoreInfo destDSInfo = param.getDatastoreInfo();
        RPSD2DServerInfo clientInfo = param.getClientInfo();
        AbstractTrigger<?> trigger = param.getTrigger();
        boolean tryAfterRestart = param.isTryAfterRestart();
        
        if(trigger != null){
            // A suffix of its own keeps reverse jobs apart from the normal immediate jobs of the
            // same node.
            String jobName = getName(REPLICATION_JOB_NAME_PREFIX, param, "_immediateRevRep");
            trigger.setGroup(REPLICATION_JOB_GROUP);
            trigger.setName(jobName);
            long jobFlag = RPS_REPLICATION_FLAG_REPLICATE_BACKUP;
            
            if (tryAfterRestart) {
                jobFlag |= RPS_REPLICATION_FLAG_MAKEUP;
            }

            JobDetail detail = createJobDetail(jobName, REPLICATION_JOB_GROUP, param, jobFlag);
            scheduler.scheduleJob(detail,trigger);
            replicationScheduled.put(clientInfo.getClientUUID(), true);
            logger.info("Reverse replication job scheduled."
                            + " Server Name="
                            + serverInfo.GetD2DName() + ""
                            + ", Dest DataStore Name="
                            + destDSInfo.getDataStoreName() + "" 
                            + ", Client Name=" + clientInfo.getClientName() + ""
                            + ", Trigger Now.");
        }
        
    }

	/**
	 * Walks policy, then RPS settings, then replication settings, and returns null if any level is
	 * missing. A missing replication-settings object is logged and then returned as null as well.
	 */
	private RPSReplicationSettings getRPSReplicationSetting(RPSPolicy rpsPolicy) {
		if (rpsPolicy == null) {
			logger.error("rpsPolicy is null");
			return null;
		}

		if (rpsPolicy.getRpsSettings() == null) {
			logger.error("rpsSettings is null");
			return null;
		}

		if (rpsPolicy.getRpsSettings().getRpsReplicationSettings() == null) {
			logger.error("getRpsReplicationSettings is null");
		}
		return rpsPolicy.getRpsSettings().getRpsReplicationSettings();
	}
	
	/**
	 * Reschedules a job whose run reported a waiting status. It builds the parameters from the
	 * local server and the node's data store, waits REPLICATION_JOB_WAITING_RETRY_INTERVAL, and
	 * hands the original job id to the new run. A paused plan stops the retry.
	 */
	private void triggerRetryReplicationJob(String serveruuid, String datastoreuuid, String clientuuid, long jobId) {
        RPSD2DServerInfo serverInfo = RPSCommonFunction.getInstance()
            .GetRPSRole().getLocalServerInfo();

        RPSDataStoreInfo datastoreInfo = RPSCommonFunction.getInstance()
            .GetRPSRole().getDataStoreInfoByUUID(datastoreuuid);
        RPSD2DServerInfo clientInfo = (RPSCommonFunction.getInstance()
            .GetRPSRole()).getD2D(datastoreuuid, clientuuid);
        RPSServiceParameter param = new RPSServiceParameter();
        param.setServerInfo(serverInfo);
        param.setDatastoreInfo(datastoreInfo);
        param.setClientInfo(clientInfo);
        
        RPSPolicy rpsPolicy;
		try {
			rpsPolicy = RPSPolicyManager.getInstance().getRPSPolicy(clientInfo.GetPolicyUUID());
		} catch (ServiceException e) {
			logger.error("Failed to get rps policy.", e);
			return;
		}
        // isScheduleDisabled comes from the base class. While the plan or node is paused, the
        // retry is dropped rather than put off.
        if (isScheduleDisabled(rpsPolicy.getId(), clientInfo.getClientUUID())) {
            logger.warn("Plan is paused.");
            return;
        }
        try {
			// The empty suffix gives the same key that removeJobSchedule deletes, so removing the
			// plan's schedule also removes a pending retry.
			String jobName = getName(RPSReplicationService.REPLICATION_JOB_NAME_PREFIX, param, "");
		    SimpleTriggerImpl trigger = new SimpleTriggerImpl();
		    trigger.setName(jobName);
		    trigger.setGroup(RPSReplicationService.REPLICATION_JOB_GROUP);
		    // Set only a start time. A SimpleTriggerImpl has a repeat count of 0 by default, so it
		    // fires once, five minutes from now.
		    trigger.setStartTime(new Date(System.currentTimeMillis() + REPLICATION_JOB_WAITING_RETRY_INTERVAL));
		    
		    JobDetail detail = createJobDetail(jobName, RPSReplicationService.REPLICATION_JOB_GROUP, param, 
		        RPSReplicationService.RPS_REPLICATION_FLAG_REPLICATE_BACKUP);
		    // Passes the id of the waiting job in the job data map under the inherited JOB_ID key.
		    detail.getJobDataMap().put(JOB_ID, jobId);
		    scheduler.scheduleJob(detail, trigger);
            logger.info("Replication job scheduled in interval " + REPLICATION_JOB_WAITING_RETRY_INTERVAL + "."
                    + " Server Name=" + serverInfo.GetD2DName() + ""
                    + ", DataStore Name=" + datastoreInfo.getDataStoreName()
                    + "" + ", Client Name=" + clientInfo.getClientName() + "");
        } catch (Exception e) {
        	logger.error("Trigger retry Replication job failed.", e);
        }
    }
	
	@Override
	protected void createMakeupJobSchedule(RPSServiceParameter param)
			throws Exception {
		RPSD2DServerInfo serverInfo = param.getServerInfo();
		RPSDataStoreInfo datastoreInfo = param.getDatastoreInfo();
		RPSD2DServerInfo clientInfo = param.getClientInfo();
		RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(clientInfo.GetPolicyUUID());
		RPSReplicationSettings rpsReplicationSettings = getRPSReplicationSetting(policy);
		if (rpsReplicationSettings == null) {
			return;
		}
		
		if (!rpsReplicationSettings.isEnableReplication()) {
			return;
		}
		
		if (isScheduleDisabled(policy.getId(), clientInfo.getClientUUID())) {
			logger.warn("Replication makeup job will not run. Because plan is disabled."
					+ " Policy=" + policy.getName() 
					+ ", Server Name=" + serverInfo.GetD2DName() + ""
					+ ", DataStore Name=" + datastoreInfo.getDataStoreName() + ""
					+ ", Client Name=" + clientInfo.getClientName() + "");
			return;
		}

		// A negative makeup retry count turns makeup jobs off for this plan.
		if (rpsReplicationSettings.getMakeupRetryTimes() < 0) {
			return;
		}
		
		{
			String jobName = getName(REPLICATION_JOB_NAME_PREFIX, param, "_makeup");
			// createMakeupTrigger takes its start time and repeat numbers from
			// param.getRetryPolicy(), so that policy must already be set on param. Without it the
			// trigger comes back null.
			SimpleTrigger trigger = createMakeupTrigger(jobName, REPLICATION_JOB_MAKE_UP_GROUP, param);
			// 0x1|0x4|0x8 = 0xD. The makeup bit stops a failed makeup run from scheduling another
			// makeup, and the without-detect bit is set only on this path.
			long jobFlag = RPS_REPLICATION_FLAG_REPLICATE_BACKUP | 
					RPS_REPLICATION_FLAG_MAKEUP |
					RPS_REPLICATION_FLAG_WITHOUT_DETECT;
			JobDetail detail = createJobDetail(jobName, REPLICATION_JOB_MAKE_UP_GROUP, param, jobFlag);
			scheduler.scheduleJob(detail, trigger);
			// The activity log shows the node name and the number of minutes before the first
			// retry, taken from the makeup start setting.
			String msg = WebServiceMessages.getResource(
					"RPSReplicationMakeUpJobCreated", clientInfo.getClientName(), 
					String.valueOf(rpsReplicationSettings.getMakeupRetryStart()));
			RPSActivityLogUtil.writeInfoALog(msg, 
					MessageIDEnum.MsgID_rpsreplicationmakeupjobcreated, 
					clientInfo.getClientUUID(), 22L);
			logger.info("Replication makeup job scheduled." + " Server Name=" + serverInfo.GetD2DName()
					+ "" + ", DataStore Name=" + datastoreInfo.getDataStoreName() + "" + ", Client Name="
					+ clientInfo.getClientName() + "" + ", Next Trigger Time="
					+ trigger.getNextFireTime());
		}
	}
	
	/**
	 * Goes through every local data store and keeps only the clients that belong to policyId and
	 * appear in nodeList. If both data store checks pass, it schedules one manual job for each of
	 * those clients through the inherited scheduleManualJob.
	 */
	public void scheduleManualJobInBatch(String policyId, List<ManualReplicationItem> nodeList)
			throws ServiceException {
		
		// Node UUIDs are lower-cased here and client UUIDs below, so the match ignores case.
		List<String> nodeIdList = nodeList.stream().map(i -> i.getNodeUUID().toLowerCase()).collect(Collectors.toList());
		logger.info("Schedule Replication manual job in batch. Nodes: " + nodeIdList + " Policy: " + policyId);
		RPSD2DServerInfo server = RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo();
		List<RPSDataStoreInfo> dsList = RPSCommonFunction.getInstance().GetRPSRole().getDataStoreInfoList();
		if (dsList != null) {
			for (RPSDataStoreInfo ds : dsList) {
				List<RPSD2DServerInfo> clientList = RPSCommonFunction.getInstance().GetRPSRole().getD2DList(ds.getDataStoreUUID());
				if (clientList != null) {
					List<RPSD2DServerInfo> nodes = clientList.stream().filter(c -> c.GetPolicyUUID().equalsIgnoreCase(policyId) && nodeIdList.contains(c.getClientUUID().toLowerCase())).collect(Collectors.toList());
					// Counts are compared for each data store. If the requested nodes are spread
					// across stores, every store that holds only part of them logs this warning.
					// For example, 3 requested nodes with 2 in this store gives one warning
					// listing those 2.
					if (nodes.size() != nodeList.size()) {
						List<String> exist = nodes.stream().map(i -> i.getClientUUID().toLowerCase()).collect(Collectors.toList());
						logger.warn("could only find nodes " + exist + " in Policy [ " + policyId + "].");
					}
					
					// Returns false only for an empty list. A bad status makes it throw
					// ServiceException, which leaves this method and skips the data stores that
					// were not yet visited.
					if (canRunReplicationJob(server, ds, nodes, policyId)) {
						for (RPSD2DServerInfo client : nodes) {
							scheduleManualJob(server, ds, client, null);
						}
					}
				}
			}
		}
		logger.info("Schedule Replication manual job in batch end.");
	}
	
    /**
     * Create a new Node Information for reverse replication and Trigger a new job to start it now.
     * @param nodeID
     * @param destDSID
     * @throws ServiceException
     */
    public void scheduleReverseRepJob(String nodeID, String destDSID) throws ServiceException{
        logger.info("Schedule reverse replication job. node: " + nodeID + ", destDSID: " + destDSID);
        boolean ismatched = false;
        RPSD2DServerInfo server = RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo();
        Set<String> dsIDList = RPSDataStoreManager.getInstance().getAllDataStores();
        for(Iterator<String> it = dsIDList.iterator(); it.hasNext(); ) {
            String tempDSID = it.next();
            // Ids are compared without regard to case. Every other data store is skipped.
            if(!tempDSID.equalsIgnoreCase(destDSID)){
                continue;
            }
            
            ismatched = true;
            
            //Create client Node
            RPSD2DServerInfo client = new RPSD2DServerInfo();
            client.setClientUUID(nodeID);
            client.setClientName(ReverseReplicationManager.getInstance().getRecoveryAgentName(nodeID));
            //Use the pseudo policy Id for reverse replication.
            client.SetPolicyUUID(REVERSE_REP_OUT_PSEUDO_POLICYID);
            
            //Create related receive end datastore, we only need its uuid and name. leave policy null.
            RPSDataStoreInfo receiveLocalDS = new RPSDataStoreInfo();
            receiveLocalDS.setDataStoreUUID(destDSID);
            // Only the first setting entry gives the display name. If no settings are returned,
            // the data store keeps only its UUID.
            DataStoreSettingInfo[] dsSettingInfo = RPSDataStoreManager.getInstance().getDataStoreInstance(destDSID);
            if(dsSettingInfo != null) {
                receiveLocalDS.setDataStoreName(dsSettingInfo[0].getDisplayName());
            }
            
            //Prepare parameters for trigger reverse replication job.
            RPSServiceParameter param = new RPSServiceParameter();
            param.setServerInfo(server);
            param.setDatastoreInfo(receiveLocalDS);
            param.setClientInfo(client);
            // Marked manual and triggered by a job, the same way as other on-demand runs.
            param.setManual(true);
            param.setTriggerByJob(true);
            
            logger.info("Begin to schedule reverse replication job. "+" Server = "
                +server.GetD2DName()+ ", DataStore = "
                + receiveLocalDS.getDataStoreName() +", Client = " + client.getClientName());
            try {
                // If ScheduleUtils returns no trigger, nothing is scheduled and no error is
                // logged.
                AbstractTrigger<?> trigger = ScheduleUtils.makeImmediateTrigger(0, 0L);
                if (trigger != null) {
                    param.setTrigger(trigger);
                    createSchedule(param);
                }
            } catch (Exception e) {
                logger.error(e);
            }
            
            // At most one data store is handled, even if more than one id were to match.
            break;
        }
        if(!ismatched){
            logger.warn("Cannot find reverse job dest data store[" + destDSID + "] for node [" + nodeID + "].");
        }
        logger.info("Schedule reverse replication job complete.");
    }

	/**
	 * Return a value indicating whether the replication job for the plan can be submitted. 
	 * @param serverInfo
	 * @param datastoreInfo
	 * @param clientInfoList
	 * @param policyUUID
	 * @return
	 * @throws ServiceException 
	 */
	private boolean canRunReplicationJob(RPSD2DServerInfo serverInfo, RPSDataStoreInfo datastoreInfo, 
			List<RPSD2DServerInfo> clientInfoList, String policyUUID) throws ServiceException {
		// An empty list returns false before any status is checked, so no exception is thrown and
		// nothing is logged.
		if (clientInfoList.size() == 0) {
			return false;
		}
		
		// && short-circuits: the remote server is contacted only after the local data store
		// passes. Both checks throw rather than return false, so for a non-empty list this method
		// returns true or throws.
		return canLocalDataStoreRunRepJob(serverInfo, datastoreInfo, clientInfoList) &&
				canRemoteDataStoreRunRepJob(serverInfo, datastoreInfo, clientInfoList, policyUUID); 
	}
	
	/**
	 * Return a value indicating whether the local data store is in a good status to 
	 * run a replication job to a remote rps server
	 * @param serverInfo
	 * @param datastoreInfo
	 * @param clientInfoList
	 * @return true if status is okay to run the replication; otherwise a ServiceException is thrown. 
	 */
	private boolean canLocalDataStoreRunRepJob(RPSD2DServerInfo serverInfo, RPSDataStoreInfo datastoreInfo, 
			List<RPSD2DServerInfo> clientInfoList) throws ServiceException {
		// A null or empty status array means the data store instance is not known to this server.
		DataStoreStatusListElem[] status = RPSDataStoreManager.getInstance().getDataStoreStatus(datastoreInfo.getDataStoreUUID());
		if (status == null || status.length <= 0) {
			throw new ServiceException(FlashServiceErrorCode.RPS_DATASTORE_INSTANCE_NOT_EXISTS);
		}
		
		// Only the first status entry is looked at.
		DataStoreStatusListElem s = status[0];
		long overAllStatus = s.getDataStoreStatus().getOverallStatus();
		// Whether the data store's overall status allows a job is decided by RPSCommonUtil for job
		// type 22L, the type used by every replication call in this class.
		if (RPSCommonUtil.isJobCanRunByDataStoreStatus(overAllStatus, 22L)) {
			return true;
		}
		
		// Writes one warning to each node's activity log, then throws one exception whose message
		// lists all the affected client UUIDs.
		for (RPSD2DServerInfo clientInfo : clientInfoList) {
			String message = WebServiceMessages.getResource(
					"jobNotRunStoppedDataStore", 
					datastoreInfo.getDataStoreName(),
					RPSCommonUtil.getLocalServername(),
					RPSDataStoreUtil.convertDataStoreStatus2String(overAllStatus),
					RPSCommonUtil.jobType2String(22L),
					clientInfo.getClientName());
			RPSActivityLogUtil.writeWarnALog(message, MessageIDEnum.MsgID_jobnotrunstoppeddatastore,
					clientInfo.getClientUUID(), 22L);
			logger.warn(message);
		}
		
		String fullMessage = WebServiceMessages.getResource(
				"jobNotRunStoppedDataStore", 
				datastoreInfo.getDataStoreName(),
				RPSCommonUtil.getLocalServername(),
				RPSDataStoreUtil.convertDataStoreStatus2String(overAllStatus),
				RPSCommonUtil.jobType2String(22L),
				clientInfoList.stream().map(i -> i.getClientUUID()).collect(Collectors.toList()).toString());
		throw new ServiceException(fullMessage, FlashServiceErrorCode.RPS_DATASTORE_STOPPED);
	}
	
	/**
	 * Return a value indicating whether the remote data store is in a good status to
	 * run a replication job. 
	 * @param serverInfo
	 * @param datastoreInfo
	 * @param clientInfoList
	 * @param policyUUID
	 * @return true if the status is okay to run a replication job; otherwise a ServiceException is thrown.
	 * @throws ServiceException
	 */
	private boolean canRemoteDataStoreRunRepJob(RPSD2DServerInfo serverInfo, RPSDataStoreInfo datastoreInfo, 
			List<RPSD2DServerInfo> clientInfoList, String policyUUID) throws ServiceException {
		
		// Lookup exceptions are only logged. A null policy is then reported as RPS_POLICY_NULL.
		RPSPolicy localPolicy = null;
		try {
			localPolicy = RPSPolicyManager.getInstance().getRPSPolicy(policyUUID);
		} catch (ServiceException e) {
			logger.error(e);
		}
		
		
		if (localPolicy == null) {
			logger.error("Cann't get rps policy by policyId : " + policyUUID);
			throw new ServiceException(FlashServiceErrorCode.RPS_POLICY_NULL);
		}
		
		// Decrypted before its replication settings are used to connect to the destination. The
		// result is not assigned, so the call works on localPolicy.
		RPSPolicyManager.decryptPolicy(localPolicy);

		if (localPolicy.getRpsSettings() == null || localPolicy.getRpsSettings().getRpsReplicationSettings() == null) {
			logger.error("Policy setting is not correct rpssetting or rpsreplicationsetting is null ");
			throw new ServiceException(FlashServiceErrorCode.RPS_POLICY_RPSSETTINGS_NULL);
		}
		
		RPSReplicationSettings rpsReplicationSettings = localPolicy.getRpsSettings().getRpsReplicationSettings();
		// If the replication target's UUID equals this server's own UUID, the destination is on
		// the same server. The destination data store is then checked with the local check and no
		// remote connection is made.
		if (serverInfo.getClientUUID().equalsIgnoreCase(rpsReplicationSettings.getUuid())) {
			logger.info("Local Replication, check Data Store status internally");
			
			RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(rpsReplicationSettings.getReplicationPolicySettings().getUuid());
			RPSDataStoreInfo dsInfo = new RPSDataStoreInfo();
			// The data store settings keep the data store UUID in their DataStoreName field, so
			// that value becomes the id here.
			dsInfo.setDataStoreUUID(policy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName());
			dsInfo.setDataStoreName(policy.getRpsSettings().getRpsDataStoreSettings().getDataStoreDisplayName());
			return 	canLocalDataStoreRunRepJob(serverInfo, dsInfo, clientInfoList);
		}
		
		//rpsReplicationSettings should not be null since the policy is a replication policy. 
		RPSWebServiceClientProxy client = null;
		try {
			// SpogException is turned into SPOG_SERVER_ERROR with the remote error code and
			// message as arguments.
			client = RPSCommonUtil.connectToRemoteRPSBySetting(rpsReplicationSettings, false);
		} catch (SpogException e) {
			throw new ServiceException(FlashServiceErrorCode.SPOG_SERVER_ERROR,
					new String[] { e.getErrorCode(), e.getMessage() });
		}
		
		// No connection: each node gets an activity-log entry, and then one of two error codes is
		// thrown, chosen by the RPSSpogUtil check of the settings.
		if (client == null) {
			String result = "";
			for (RPSD2DServerInfo clientInfo : clientInfoList) {
				result = RPSSpogUtil.logActivityCannotConnectTarget(
						rpsReplicationSettings, clientInfo.getClientName(),
						clientInfo.getClientUUID(),
						22L);
				logger.error(result);
			}

			if (RPSSpogUtil.isToArcserveCloud(rpsReplicationSettings)) {
				throw new ServiceException(
						FlashServiceErrorCode.RPS_REPLICATION_CANNOT_CONNECT_RPS_IN_ARCSERVE_CLOUD);
			} else {
				// The error names the destination host and this server's name, unless
				// RPSCommonUtil reports SPOG management, in which case a resource string takes
				// this server's name's place.
				String serverHost = serverInfo.getClientName();
				if (RPSCommonUtil.isManageBySpog()) {
					serverHost = WebServiceMessages
							.getResource("ArcserveCloud");
				}
				throw new ServiceException(
						FlashServiceErrorCode.RPS_REPLICATION_CANNOT_CONNECT_DEST_SERVER,
						new String[] { rpsReplicationSettings.getHostName(), serverHost });
			}
		}

		RPSVersionInfo targetRPSVersion = client.getServiceForRPS()
				.getVersionInfo();
		RPSVersionInfo sourceRPSVersion = RPSConfiguration
				.getRPSVersionInfo();
		// Any result other than RPSVERSION_COMPARE_SUCCESS stops the job. The log text depends on
		// whether the comparison failed or a version was missing. Any other code leaves the
		// message empty and the message id at MsgID_UninitResKey.
		int checkVersionRet = RPSReplicationUtil.checkRPSVersion(
				sourceRPSVersion, targetRPSVersion);
		if (checkVersionRet != RPSRepCommonValue.RPSVERSION_COMPARE_SUCCESS) {
			for (RPSD2DServerInfo clientInfo : clientInfoList) {
				String msg = "";
				MessageIDEnum msgIDEnum = MessageIDEnum.MsgID_UninitResKey;
				if (checkVersionRet == RPSRepCommonValue.RPSVERSION_COMPARE_FAILED) {
					msg = WebServiceMessages.getResource(
							"RPSReplicationSkipJobBecauseVersion",
							clientInfo.getClientName(),
							rpsReplicationSettings.getHostName(),
							serverInfo.GetD2DName());
					msgIDEnum = MessageIDEnum.MsgID_rpsreplicationskipjobbecauseversion;
				} else if (checkVersionRet == RPSRepCommonValue.RPSVERSION_ERROR) {
					msg = WebServiceMessages.getResource(
							"RPSReplicationSkipJobBecauseNullVersion",
							clientInfo.getClientName(),
							serverInfo.GetD2DName(),
							rpsReplicationSettings.getHostName());
					msgIDEnum = MessageIDEnum.MsgID_rpsreplicationskipjobbecausenullversion;
				}

				RPSActivityLogUtil.writeErrALog(msg, msgIDEnum,
						clientInfo.getClientUUID(),
						22L);
				logger.error(msg);
			}

			throw new ServiceException(
					FlashServiceErrorCode.RPS_REPLICATION_TARGET_VERSION_LOWER_THAN_SOURCE_VERSION);
		}

		// The destination policy is looked up by the replication policy UUID from local settings.
		// Remote errors are logged and treated like an empty result.
		RPSPolicy[] destRPSPolicy = null;
		try {
			destRPSPolicy = client
					.getServiceForRPS()
					.getRPSPolicy(
							rpsReplicationSettings
									.getReplicationPolicySettings()
									.getUuid());
		} catch (Exception ex) {
			logger.error(ex);
		}

		if (destRPSPolicy == null || destRPSPolicy.length == 0) {
			logger.error("destination rps policy is null. PolicyUUID : "
					+ rpsReplicationSettings.getReplicationPolicySettings()
							.getUuid());
			for (RPSD2DServerInfo clientInfo : clientInfoList) {
				String message = WebServiceMessages
						.getResource("RPSReplicationSkipJobBecauseCannotGetPolicy",
								clientInfo.getClientName(),
								rpsReplicationSettings
										.getReplicationPolicySettings()
										.getName(),
								rpsReplicationSettings.getHostName());
				RPSActivityLogUtil
						.writeErrALog(
								message,
								MessageIDEnum.MsgID_rpsreplicationskipjobbecausecannotgetpolicy,
								clientInfo.getClientUUID(), 22L);
			}
			logger.error("RPS Replication Job cannot get destination policy"
					+ rpsReplicationSettings.getReplicationPolicySettings()
							.getUuid());
			throw new ServiceException(FlashServiceErrorCode.RPS_POLICY_NULL);
		}

		// Only the first returned policy is used. It is decrypted before its data store settings
		// are read.
		RPSPolicy remotePolicy = destRPSPolicy[0];
		RPSPolicyManager.decryptPolicy(remotePolicy);
		// As on the local side, DataStoreName holds the UUID passed to the remote status call.
		String dataStoreUUID = remotePolicy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName();
		DataStoreStatusListElem[] elements = null;
		try {
			elements = client.getServiceForRPS().getDataStoreStatus(dataStoreUUID);
		} catch (Exception ex) {
			logger.error(ex);
		}
		
		// A remote exception leaves elements null, which ends in
		// RPS_DATASTORE_ERROR_FAIL_TO_GET_STATUS after each node is logged.
		if (elements == null) {
			logger.error("Can't get datastore elements list : "
					+ remotePolicy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName());
			for (RPSD2DServerInfo clientInfo : clientInfoList) {
				String message = WebServiceMessages.getResource(
						"RPSReplicationSkipJobBecauseCannotGetDataStore",
						clientInfo.getClientName(),
						remotePolicy.getRpsSettings()
								.getRpsDataStoreSettings()
								.getDataStoreDisplayName(),
						rpsReplicationSettings.getHostName());
				RPSActivityLogUtil
						.writeErrALog(
								message,
								MessageIDEnum.MsgID_rpsreplicationskipjobbecausecannotgetdatastore,
								clientInfo.getClientUUID(),
								22L);
			}

			logger.error("RPS Manually Replication Job cannot get destination data store:" + dataStoreUUID);
			throw new ServiceException(FlashServiceErrorCode.RPS_DATASTORE_ERROR_FAIL_TO_GET_STATUS);
		}
		
		long overAllStatus = elements[0].getDataStoreStatus().getOverallStatus();
		// The destination must be exactly RUNNING. The local side instead uses RPSCommonUtil's
		// job-type rule.
		if (overAllStatus != DataStoreRunningState.RUNNING.getValue()) {
			String jobType = RPSCommonUtil.jobType2String(22L);
			for (RPSD2DServerInfo clientInfo : clientInfoList) {
				String message = WebServiceMessages.getResource("jobNotRunStoppedDataStore",
						elements[0].getDataStoreSetting().getDisplayName(),
						rpsReplicationSettings.getHostName(),
						RPSDataStoreUtil.convertDataStoreStatus2String(overAllStatus),
						jobType,
						clientInfo.getClientName());
				RPSActivityLogUtil.writeErrALog(message, MessageIDEnum.MsgID_jobnotrunstoppeddatastore,
						clientInfo.getClientUUID(), 22L);
				logger.error("Destination data store is not in running status : " + overAllStatus);
			}
			
			throw new ServiceException(FlashServiceErrorCode.RPS_DATASTORE_DESTINATION_STOPED,
					new Object[] {elements[0].getDataStoreSetting().getDisplayName() });
		}

		return true;
	}
	

	
	@Override
	protected RetryPolicy getRetryPolicy(RPSServiceParameter param) {
		try {
			RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(param.getClientInfo().GetPolicyUUID());
			RPSReplicationSettings settings = getRPSReplicationSetting(policy);
			RetryPolicy retryPolicy = new RetryPolicy();
			retryPolicy.setEnabled(true);
			retryPolicy.setImmediately(true);
			retryPolicy.setJobType("RPSReplication");
			retryPolicy.setMaxTimes(settings.getMakeupRetryTimes());
			retryPolicy.setTimeToWait(settings.getMakeupRetryStart());
			return retryPolicy;
		} catch (ServiceException e) {
			logger.error("Failed to get rps policy: "
					+ param.getClientInfo().GetPolicyUUID());
			return null;
		}
	}

	@Override
	protected SimpleTriggerImpl createMakeupTrigger(String triggerName,	String triggerGroup, RPSServiceParameter param) {
		RetryPolicy retryPolicy = param.getRetryPolicy();
		if (retryPolicy == null) {
			logger.error("Retry policy is null");
			return null;
		}
		 
		SimpleTriggerImpl trigger = new SimpleTriggerImpl();
		
		trigger.setName(triggerName);
	    trigger.setGroup(triggerGroup);
	    
	    Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, retryPolicy.getTimeToWait());
		Date startDate = cal.getTime();
	    trigger.setStartTime(startDate);
	    
	    trigger.setRepeatCount(retryPolicy.getMaxTimes() - 1);
	    // Minutes are turned into milliseconds, and the L suffix makes the multiplication long: 10
	    // * 60000L = 600000.
	    trigger.setRepeatInterval(retryPolicy.getTimeToWait() * 60000L);
		return trigger;
	}
	
	/**
	 * Writes a history record for job type 22L through the native facade and returns its result.
	 * serveruuid fills two argument positions of generateJobHistory.
	 */
	public long updateJobHistory(long jobID, String d2duuid, String d2dName,
			String serveruuid, String targetuuid, String sourceDatastoreUUID,
			long sourceDataStoreVersion, String targetDatastoreUUID,
			long targetDataStoreVersion, String planUUID, String targetPlanUUID) {

		JJobHistory jobHistory = RPSCommonUtil.generateJobHistory(jobID, 22L,
				serveruuid, d2duuid, d2dName, serveruuid, targetuuid,
				sourceDatastoreUUID, sourceDataStoreVersion, 
				targetDatastoreUUID, targetDataStoreVersion,
				planUUID, targetPlanUUID);

		return RPSCommonService.getInstance().getRPSNativeFacade().updateRPSJobHistory(jobHistory);
	}
	
	/**
	 * Sets version 1 and job type 22L on the script, overwriting whatever the caller put there,
	 * and passes it to the native replicate call. A null script returns -1 without calling native
	 * code.
	 */
	public long submitReplicationJob(JReplicationJobScript jobScript) {
		long result = -1;
		if (jobScript != null) {
			jobScript.setVersion(1);
			jobScript.setJobType(22L);
			result = RPSCommonService.getInstance().getRPSNativeFacade()
					.replicate(jobScript);
		}

		return result;
	}

	@Override
	public void update(Observable o, Object arg) {
		if (o == null ||!(o instanceof AbstractRPSJob)) {
			logger.error("the object is not a AbstractRPSJob instance");
			return;
		}
		String uuid = ((AbstractRPSJob)o).getD2duuid();
		replicationScheduled.put(uuid, false);
		try {
			if (o instanceof RPSBackupJob) {
				processBackupNotify(o, arg);
				return;
			}

			if (o instanceof RPSLinuxBackupJob) {
				processLinuxBackupNotify(o, arg);
				return;
			}

			if (o instanceof RPSReplicationJob) {
				processReplicationNotify(o, arg);
				return;
			}

			if (o instanceof RPSFsCatalogJob || o instanceof RPSCatalogJob) {
				processCatalogNotify(o, arg);
				return;
			}
			
			if (o instanceof RPSReplicationInBoundJob) {
				processReplicationInBoundNotify(o, arg);
				return;
			}

			logger.error("the object is neither a RPSBackupJob/RPSReplicationJob/RPSCatalogJob : "
					+ o.getClass().toString());
		} finally {
			if (!replicationScheduled.get(uuid)) {
			}
		}
	}
	
	/**
	 * Always schedules the node's next replication. When the monitor reports status 1L, it also
	 * schedules the conversion and RPSArService jobs for the same node.
	 */
	private void processReplicationInBoundNotify(Observable o, Object arg) {
		RPSReplicationInBoundJob job = (RPSReplicationInBoundJob)o;
		FlashJobMonitor monitor = null;
		if (arg!=null && arg instanceof FlashJobMonitor) {
			monitor = (FlashJobMonitor)arg;
		}
		
		scheduleJob(job.getDataStoreUUID(), job.getD2duuid(), true);
		if (monitor!=null && monitor.getJobStatus()==1L) {
			RPSConversionService.getInstance().scheduleJob(job.getRpsuuid(), job.getDataStoreUUID(), job.getD2duuid(), true);
			RPSArService.getInstance().scheduleJob(job.getDataStoreUUID(), job.getD2duuid(), true, false, null, null);
		} 
		
	}

	/**
	 * A null arg is treated as a possible timeout, and replication is scheduled anyway. A finished
	 * monitor also schedules it. An unfinished monitor does nothing.
	 */
	private void processCatalogNotify(Observable o, Object arg) {
		AbstractRPSJob job = (AbstractRPSJob) o;
		if(arg == null) {
			logger.warn("Replication update -- Catalog job for :" + job.getD2duuid() 
					+ " may get a timeout, we still try to start replication job at this situation");
			scheduleJob(job.getDataStoreUUID(), job.getD2duuid(), true);
			return;
		}
		if (arg instanceof FlashJobMonitor) {
			FlashJobMonitor monitor = (FlashJobMonitor)arg;
			if (monitor.isFinished()) {
				logger.info("Schdeule replication job by catalog job : " + job.getD2duuid());
				scheduleJob(job.getDataStoreUUID(), job.getD2duuid(), true);
			}
		} else {
			logger.error("RPSCatalog update -- arg is not a FlashJobMonitor :" + arg.getClass());
		}
	}
	
	/**
	 * Same rules as processBackupNotify, but for Linux backup jobs.
	 */
	private void processLinuxBackupNotify(Observable o, Object arg) {
		RPSLinuxBackupJob job = (RPSLinuxBackupJob) o;
		if (arg == null) {
			logger.warn("Replication update -- Linux Backup job for :" + job.getJobArg().getD2dServerName() 
					+ " may get a timeout, we still try to start replication job at this situation");
			scheduleJob(job.getDataStoreUUID(), job.getD2duuid(), true);
			return;
		}
		if (arg instanceof FlashJobMonitor) {
			FlashJobMonitor monitor = (FlashJobMonitor)arg;
			if (monitor.isFinished()) {
				scheduleJob(job.getDataStoreUUID(), job.getD2duuid(), true);
			}
		} else {
			logger.error("Replication update -- arg is not a FlashJobMonitor : " + arg.getClass());
		}
		
	}

	/**
	 * A null arg counts as a timeout and still triggers replication. Only a finished
	 * FlashJobMonitor triggers it otherwise, and any other arg type is logged as an error.
	 */
	private void processBackupNotify(Observable o, Object arg) {
		RPSBackupJob job = (RPSBackupJob)o;
		if (arg==null) {
			logger.warn("Replication update -- Backup job for :" + job.getJobArg().getD2dServerName() 
					+ " may get a timeout, we still try to start replication job at this situation");
			scheduleJob(job.getDataStoreUUID(), job.getD2duuid(), true);
			return;
		}
		
		if (arg instanceof FlashJobMonitor) {
			FlashJobMonitor monitor = (FlashJobMonitor)arg;
			if (monitor.isFinished()) {
				scheduleJob(job.getDataStoreUUID(), job.getD2duuid(), true);
			}
		} else {
			logger.error("Replication update -- arg is not a FlashJobMonitor : " + arg.getClass());
		}
	}
	
	/**
	 * A failed automatic run that is not a makeup gets a makeup job, so a failed makeup or manual
	 * run is not retried this way. A waiting status gets one delayed retry. Any other status does
	 * nothing.
	 */
	private void processReplicationNotify(Observable o, Object arg) { 
		if (arg == null) {
			logger.error("processReplicationNotify get null arguments");
			return;
		}
		
		if (arg instanceof FlashJobMonitor) {
			FlashJobMonitor monitor = (FlashJobMonitor)arg;
			RPSReplicationJob job = (RPSReplicationJob) o;
			logger.info("processReplicationNotify id: " + monitor.getJobId() + " Type: " + RPSCommonUtil.jobType2String(monitor.getJobType()));
			if (RPSReplicationJob.isJobFailed(monitor.getJobStatus()) && !isMakeupJob(job.getJobFlag()) && (!job.isManual())) {
				scheduleMakeupJob(job.getDataStoreUUID(), job.getD2duuid());
			} else if (RPSReplicationJob.isJobWaiting(monitor.getJobStatus())) {
				triggerRetryReplicationJob(job.getRpsuuid(), job.getDataStoreUUID(), job.getD2duuid(), monitor.getJobId());
			}
		}
	}

	@Override
	protected RPSJobScheduleSetting createJobScheduleSetting(RPSPolicy policy) {
		RPSJobScheduleSetting scheduleSetting = new RPSJobScheduleSetting();
		RPSReplicationSettings repSetting = getRPSReplicationSetting(policy);
		if (repSetting != null && repSetting.isEnableReplication()) {
			scheduleSetting.setScheduleType(repSetting.getReplicationStartType());
			scheduleSetting.setStartDayofWeek(repSetting.getReplicationStartDayOfWeek());
			scheduleSetting.setStartTime(repSetting.getReplicationStartTime());
		}
		
		return scheduleSetting;
	}

	@Override
	protected boolean isJobEnable(RPSPolicy policy) {
		RPSReplicationSettings repSetting = getRPSReplicationSetting(policy);
		if (repSetting != null && repSetting.isEnableReplication()) {
			return true;
		} else {
			logger.info("Replication is not enable, skip schedule replication job" + (repSetting == null?"null":repSetting.isEnableReplication()));
			return false;
		}
	}
	@Override
	protected void removeJobSchedule(RPSServiceParameter param) {
		try {
			scheduler.deleteJob(new JobKey(getName(REPLICATION_JOB_NAME_PREFIX, param, ""), REPLICATION_JOB_GROUP));
			scheduler.deleteJob(new JobKey(getName(REPLICATION_JOB_NAME_PREFIX, param, "_makeup"), REPLICATION_JOB_MAKE_UP_GROUP));
		} catch (SchedulerException e) {
			logger.error("Failed to remove Replication schedule.", e);
		}
	}
	@Override
	protected void removeMakeupJobSchedule(RPSServiceParameter param) {
		try {
			scheduler.deleteJob(new JobKey(getName(REPLICATION_JOB_NAME_PREFIX, param, "_makeup"), REPLICATION_JOB_MAKE_UP_GROUP));
		} catch (SchedulerException e) {
			logger.error("Failed to remove Replication makeup schedule.", e);
		}
	}
	
	/**
	 * Returns the answer for the first client that matches. A null or empty policy id matches the
	 * first client of the first data store that has clients. If no client matches or an exception
	 * occurs, the result is false.
	 */
	public boolean isMakekupJobScheduled(String rpsPolicyUUID) {
		try {
			List<RPSDataStoreInfo> dsList = RPSCommonFunction.getInstance().GetRPSRole().getDataStoreInfoList();
			if (dsList != null) {
				for (RPSDataStoreInfo ds : dsList) {
					List<RPSD2DServerInfo> clientList = RPSCommonFunction.getInstance().GetRPSRole().getD2DList(ds.getDataStoreUUID());
					if (clientList != null) {
						for (RPSD2DServerInfo client : clientList) {
							if (!StringUtil.isEmptyOrNull(rpsPolicyUUID) && !rpsPolicyUUID.equalsIgnoreCase(client.GetPolicyUUID())) {
								continue;
							}
							return isReplicationMakeupEnable(RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo(), ds, client);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}
		
		return false;
	}
	
	/**
	 * True when a "_makeup" job for this server, data store and client is stored in the scheduler.
	 * A scheduler error counts as false.
	 */
	private boolean isReplicationMakeupEnable(RPSD2DServerInfo serverInfo,
			RPSDataStoreInfo datastoreInfo, RPSD2DServerInfo clientInfo) {
		JobDetail detail;
		try {
			RPSServiceParameter param = new RPSServiceParameter();
			param.setServerInfo(serverInfo);
			param.setDatastoreInfo(datastoreInfo);
			param.setClientInfo(clientInfo);
			detail = scheduler.getJobDetail(new JobKey(getName(REPLICATION_JOB_NAME_PREFIX, param, "_makeup"), REPLICATION_JOB_MAKE_UP_GROUP));
			if (detail == null) {
				return false;
			} else {
				return true;
			}
		} catch (SchedulerException e) {
			logger.error(e.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Duplicate requests for the same triple return early, so the job flag of the first request is
	 * the one kept.
	 */
	public void addReplicationPendingJob(String serverUUID, String datastoreUUID, String clientUUID, long jobFlag) {
		logger.info("addReplicationPendingJob start");
		for (RPSReplicationPendingItem item : pendingList) {
			if (clientUUID.equalsIgnoreCase(item.getClientUUID()) &&
					serverUUID.equalsIgnoreCase(item.getServerUUID()) &&
					datastoreUUID.equalsIgnoreCase(item.getDatastoreUUID())) {
				return;
			}
		}
		
		RPSReplicationPendingItem item = new RPSReplicationPendingItem();
		item.setClientUUID(clientUUID);
		item.setServerUUID(serverUUID);
		item.setDatastoreUUID(datastoreUUID);
		item.setJobFlag(jobFlag);
		pendingList.add(item);
	}
	
	/**
	 * For example, 0xD & 0x4 = 0x4, which is a makeup job, while 0x1 & 0x4 = 0 is not.
	 */
	public boolean isMakeupJob(long jobFlag) {
		if ((jobFlag&RPS_REPLICATION_FLAG_MAKEUP) != 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Removes only the first matching item. The break right after the remove stops the for-each
	 * before its iterator advances past the changed list.
	 */
	public void removeReplicationPendingJob(String serverUUID, String datastoreUUID, String clientUUID) {
		if (pendingList.isEmpty()) {
			return;
		}
		
		for(RPSReplicationPendingItem item : pendingList) {
			if (clientUUID.equalsIgnoreCase(item.getClientUUID()) &&
					serverUUID.equalsIgnoreCase(item.getServerUUID()) &&
					datastoreUUID.equalsIgnoreCase(item.getDatastoreUUID())) {
				logger.info("remove pending job" + 
						" clientUUID: " + clientUUID + ", serverUUID: " + serverUUID + ", datastoreUUID: " + datastoreUUID);
				pendingList.remove(item);
				break;
			}
		}
	}

	/**
	 * A matching item is always removed. Only items without the makeup bit are scheduled again,
	 * through an RPSJobScheduler with a 10-second delay, and makeup items are simply dropped.
	 */
	public void launchReplicationPendingJob(String serverUUID, String datastoreUUID, String clientUUID) {
		if (pendingList.isEmpty()) {
			return;
		}

		for (RPSReplicationPendingItem item : pendingList) {
			if (clientUUID.equalsIgnoreCase(item.getClientUUID()) &&
					serverUUID.equalsIgnoreCase(item.getServerUUID()) &&
					datastoreUUID.equalsIgnoreCase(item.getDatastoreUUID())) {
				
				if (!isMakeupJob(item.getJobFlag())) {
					logger.info("Pending replication job should be launched after some delay." +
							" clientUUID: " + clientUUID + ", serverUUID: " + serverUUID + ", datastoreUUID: " + datastoreUUID);
					// This local RPSJobScheduler hides the Quartz field of the same name inside
					// this block.
					RPSJobScheduler scheduler = new RPSJobScheduler();
					scheduler.SetDataStoreInfo(
							RPSCommonFunction.getInstance().GetRPSRole().getDataStoreInfoByUUID(datastoreUUID));
					scheduler.SetClientInfo(
							RPSCommonFunction.getInstance().GetRPSRole().getD2D(datastoreUUID, clientUUID));
					scheduler.SetTriggerByJob(true);
					scheduler.SetDelayInSeconds(10);
					scheduleJob(scheduler);
				}
				pendingList.remove(item);
				break;
			}
		}
	}
	
	/**
	 * Catches Throwable so that shutdown failures are logged and do not spread to the caller.
	 */
	public void stopJobScheduler() {
		if (scheduler != null) {
			try {
				logger.info("Shutdown rps replication job scheduler");
				scheduler.shutdown();
			} catch (Throwable e) {
				logger.error("Failed to shutdown rps replication job scheduler", e);
			}
		}
	}

	@Override
	public boolean needRun(JobDependencySource source) {
		if (source instanceof RPSJobDependencySource) {
			RPSJobDependencySource rpsSource = (RPSJobDependencySource)source;
			return runReplicationAfterJob(rpsSource.getRpsJob(), source.getJobStatus());
		}
		
		return false;
	}
	
	private boolean runReplicationAfterJob(AbstractRPSJob rpsJob, long jobStatus) {
		// Replication follows a job only for these three status values, and only if the job's plan
		// has replication enabled. A failed policy lookup returns false.
		if ((jobStatus == -1L) || 
			(jobStatus == 10L) ||
			(jobStatus == 1L)) {
			try {
				RPSPolicy rpsPolicy = RPSPolicyManager.getInstance().getRPSPolicy(rpsJob.getRPSPolicyUUID());
				if (!isJobEnable(rpsPolicy)) {
					return false;
				}
			} catch (ServiceException e) {
				logger.error("Failed to get policy: " + rpsJob.getRPSPolicyUUID(), e);
				return false;
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Finds the node, data store and server in the remote-server role and loads the node's plan.
	 * If replication is enabled, it connects to the destination and reports that the job started
	 * or finished. It returns false at the first missing piece, and true once connected even if
	 * the type matches neither branch.
	 */
	public boolean registerReplicationJobInfo(RPSReplicationJob.ReplicationRegisterType type, long jobStatus,
			String rpsuuid, String dsuuid, String d2duuid) {
		RPSD2DServerInfo rpsInfo = RPSCommonFunction.getInstance()
				.GetRemoteRPSRole().getRemoteServer(rpsuuid);
		RPSDataStoreInfo dsInfo = RPSCommonFunction.getInstance()
				.GetRemoteRPSRole().getRemoteDataStore(rpsuuid, dsuuid);
		RPSD2DServerInfo d2dInfo = RPSCommonFunction.getInstance()
				.GetRemoteRPSRole().getRemoteD2D(rpsuuid, dsuuid, d2duuid);
		if (d2dInfo == null) {
			logger.error("Can not get " + d2duuid + " from data store "
					+ dsuuid + " of RPS " + rpsuuid);
			return false;
		}

		RPSPolicy rpsPolicy;
		try {
			rpsPolicy = RPSPolicyManager.getInstance().getRPSPolicy(
					d2dInfo.GetPolicyUUID());
		} catch (ServiceException e) {
			logger.error(
					"Failed to get rps policy for " + d2dInfo.getClientName(),
					e);
			return false;
		}

		// Decrypted before the replication settings are used for the connection and the info sent.
		RPSPolicyManager.decryptPolicy(rpsPolicy);
		RPSReplicationSettings rpsReplicationSettings = rpsPolicy
				.getRpsSettings().getRpsReplicationSettings();

		if (rpsReplicationSettings == null
				|| !rpsReplicationSettings.isEnableReplication()) {
			return false;
		}

		RPSReplicationInfo info = createRPSReplicationInfo(
				rpsReplicationSettings, rpsInfo, dsInfo, d2dInfo);
		RPSWebServiceClientProxy service = RPSCommonUtil
				.connectToRemoteRPSBySetting(rpsReplicationSettings);
		if (service == null) {
			logger.error("can't connect to target MSP server");
			return false;
		} else {
			if (type == RPSReplicationJob.ReplicationRegisterType.REP_JOB_FINISH) {
				// Call proxy to update replication state
				service.getServiceForRPS().sourceReplicationFinished(info, jobStatus);
			} else if (type == RPSReplicationJob.ReplicationRegisterType.REP_JOB_START) {
				service.getServiceForRPS().sourceReplicationStarted(info);
			}
			
			return true;
		}
	}
	
	/**
	 * Builds the data sent to the destination. Both login UUIDs are encrypted first. The node list
	 * covers every node of every plan that shares these replication settings. If building that
	 * list fails, the info is still returned without it.
	 */
	private RPSReplicationInfo createRPSReplicationInfo(
			RPSReplicationSettings rpsReplicationSettings,
			RPSD2DServerInfo rpsInfo, RPSDataStoreInfo dsInfo,
			RPSD2DServerInfo d2dInfo) {
		RPSReplicationInfo info = new RPSReplicationInfo();
		info.setD2dName(d2dInfo.getClientName());
		info.setD2duuid(d2dInfo.getClientUUID());
		info.setClientLoginUUID(RPSCommonUtil.encryptStr(d2dInfo
				.GetLoginUUID()));

		info.setRpsName(rpsInfo.getClientName());
		info.setRpsuuid(rpsInfo.getClientUUID());
		info.setRpsLoginUUID(RPSCommonUtil.encryptStr(rpsInfo.GetLoginUUID()));
		info.setPolicyuuid(rpsReplicationSettings.getReplicationPolicySettings()
						.getUuid());
		info.setD2dSid(d2dInfo.getD2dSID());
		info.setBackupDestination(d2dInfo.getBackupDestination());
		
		info.setMspReplicationSettings(rpsReplicationSettings.getMspReplicationSettings());
		info.setVm(d2dInfo.isVM());
		info.setVmHostname(d2dInfo.getVmHostName());
		info.setVmuuid(d2dInfo.getVmUUID());

		info.setOsInfo(RPSCommonUtil.getAgentOSInfo(dsInfo.getDataStoreUUID(), d2dInfo.getBackupDestination()));
		
		try {
			List<RPSPolicy> policies = RPSPolicyManager.getInstance().getPolicyListByReplicationSetting(rpsReplicationSettings);
			List<RPSD2DServerInfo> serverInfo = RPSCommonFunction.getInstance().GetRPSRole().getD2DListByPolicyList(policies);
			info.setNodeList(RPSCommonUtil.converServerNodeInfo2RegisterNodeInfo(serverInfo));
		} catch (ServiceException e) {
			logger.error("Failed to create Replication info.", e);
		}
		
		RPSSpogUtil.updateSpogInfoIntoRepInfo(rpsReplicationSettings, info);
		
		return info;
	}
	
	@Override
	protected AdvanceSchedule getAdvanceSchedule(RPSPolicy rpsPolicy) {
		return rpsPolicy.getAdvanceSchedule();
	}
	
	@Override
	protected void createAdvanceSchedule(RPSServiceParameter param , AdvanceSchedule advanceSchedule) throws SchedulerException {
		logger.info("Create Replication advanced schedule - start");
		{
			List<DailyScheduleDetailItem> dailySchedules = advanceSchedule.getDailyScheduleDetailItems();
			if (dailySchedules==null || dailySchedules.size()==0) {
				logger.warn("No Replication time range, no need to schedule Replication job");
				return;
			} else {
				String jobName = getName(REPLICATION_JOB_NAME_PREFIX, param, "");
				JobDetailImpl jobDetail = (JobDetailImpl)createJobDetail(jobName, REPLICATION_JOB_GROUP, param, 0);
	    		// Quartz's addJob accepts a job without a trigger only when it is durable, and
	    		// this job gets its triggers afterwards.
	    		jobDetail.setDurability(true);
	    		// replace=false makes Quartz throw if a job with this name is already stored, so
	    		// the old job must be removed first.
	    		scheduler.addJob(jobDetail, false);
	        	int triggerNumber = 1;
	        	
				for (DailyScheduleDetailItem dailySchedule : dailySchedules) {
					
					ArrayList<ScheduleDetailItem> replicationDetailItems = dailySchedule.getScheduleDetailItems();
					if(replicationDetailItems != null){
						for(ScheduleDetailItem scheduleDetailItem : replicationDetailItems){
							AbstractTrigger trigger = new DSTWeeklyTrigger(
									scheduleDetailItem.getStartTime().getHour(),
									scheduleDetailItem.getStartTime().getMinute(),
									scheduleDetailItem.getEndTime().getHour(),
									scheduleDetailItem.getEndTime().getMinute(),
									dailySchedule.getDayofWeek()
									);
							trigger.setName(jobDetail.getName() + "trigger" + triggerNumber);
							triggerNumber++;
					        trigger.setGroup(REPLICATION_JOB_GROUP);
					        trigger.setJobName(jobDetail.getName());
					        trigger.setJobGroup(jobDetail.getGroup());
					        
							scheduler.scheduleJob(trigger);
						}
					}
				}
			}
		}
		logger.info("Create Replication advanced schedule - end");
	}
	
	/**
	 * Start time is inclusive and end time exclusive, and an end of 00:00 counts as the end of
	 * that day. For example, a range from 22:00 to 00:00 contains 23:30. Days are matched with
	 * Calendar.DAY_OF_WEEK, so getDayofWeek must use the same numbering.
	 */
	public boolean isInReplicationTimeRange(AdvanceSchedule advSchedule) {
		List<DailyScheduleDetailItem> dailySchedules = advSchedule.getDailyScheduleDetailItems();
		if (dailySchedules==null || dailySchedules.size()==0) { // no replication setting
			return true;
		}
		
		boolean hasSchedule = false;
		for (DailyScheduleDetailItem dailySchedule : dailySchedules) {
			ArrayList<ScheduleDetailItem> scheduleDetailItems = dailySchedule.getScheduleDetailItems();
			if(scheduleDetailItems != null && scheduleDetailItems.size()>0) {
				hasSchedule = true; 
				Calendar now = Calendar.getInstance(); 
				int day = now.get(Calendar.DAY_OF_WEEK);
				if (day == dailySchedule.getDayofWeek()) {
					for(ScheduleDetailItem scheduleDetailItem : scheduleDetailItems){
						int hour = now.get(Calendar.HOUR_OF_DAY);
						int minute = now.get(Calendar.MINUTE);
						DayTime dayTime = new DayTime(hour, minute);
						DayTime endTime = scheduleDetailItem.getEndTime();
						if (endTime.equals(DayTime.BEGINNING_OF_DAY)) { //Schedule end time for one-day schedule.
							endTime = DayTime.END_OF_DAY;
						}
						if (dayTime.equals(scheduleDetailItem.getStartTime())
								|| (dayTime.after(scheduleDetailItem.getStartTime()) && dayTime.before(endTime))) {
							// in replication time range
							return true;
						}
					}
				}
 			}
		}
		
		// Ranges exist but none covers the current time: false. A schedule whose day lists are all
		// empty counts as having no limit: true.
		if (hasSchedule) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected boolean hasAdvanceSchedule(RPSPolicy policy) {
		AdvanceSchedule advanceSchedule = policy.getAdvanceSchedule();
		if(advanceSchedule == null){
			return false;
		}
		List<DailyScheduleDetailItem> dailySchedule = advanceSchedule.getDailyScheduleDetailItems();
		if(dailySchedule == null || dailySchedule.size() == 0){
			return false;
		}
		for (DailyScheduleDetailItem dailyScheduleDetailItem : dailySchedule) {
			ArrayList<ScheduleDetailItem> replicationSchedules = dailyScheduleDetailItem.getScheduleDetailItems();
			if(replicationSchedules != null && replicationSchedules.size() != 0){
				//Just recognize one schedule as effective advance schedule.
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the plan's concurrent replication job count when it is not zero. Otherwise it
	 * returns the data store's max node count, for example 0 falls back to a store maximum of 8.
	 * Any lookup failure gives -1.
	 */
	public int getReplicationMaxJobCount(String policyId) {
		int result = 0;
		try {
			RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(policyId);
			if (policy == null || policy.getRpsSettings() == null) {
				logger.error("can't get rps policy. PolicyUUID : " + policyId);
				return -1;
			}
			
			result = policy.getRpsSettings().getConcurrentReplicationJobCount();
			if (result != 0 ) {
				return result;
			}
			
			String storeName = policy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName();
			DataStoreSettingInfo[] infos = RPSDataStoreManager.getInstance().getDataStoreInstance(storeName);
			if(infos == null || infos.length == 0) {
				logger.error("can't get data store. DataStoreUUID : " + storeName);
				return -1;
			} else {
				result = infos[0].getMaxNodeCount();
			}
		
		} catch(ServiceException e) {
			logger.error(e);
			return -1;
		}
		
		return result;
	}
	
	@Override
	protected Class<? extends Job> getJobClass() {
		return RPSReplicationJob.class;
	}
	
	/**
	 * Finds the node's session group through the inherited getRecoveryPointList and asks whether
	 * it has sessions to replicate.
	 */
	private boolean needToRun(String rpsuuid, String dsuuid, String d2duuid) {
		return canReplicationJobBeSubmitted(getRecoveryPointList(rpsuuid, dsuuid, d2duuid));
	}
	
	/**
	 * The native facade checks for new sessions under the group's root path with the group's
	 * credentials. A null group returns false.
	 */
	public boolean canReplicationJobBeSubmitted(RPSSessionGroup sessionGroup) {
		if (sessionGroup == null) {
			logger.error("Replication job can not be submitted because sessionGroup is null");
			return false;
		}
		
		return RPSCommonService
				.getInstance()
				.getRPSNativeFacade()
				.rpsCheckNewSessionsToReplicate(
						sessionGroup.getSessionRootPath(),
						sessionGroup.getUserName(),
						sessionGroup.getPassword());
	}
	
}
