/*
 * Runs virtual standby conversion jobs on a dedicated Quartz scheduler when backups finish or a
 * job is submitted directly. The singleton built at class load starts that scheduler and adds it
 * to RPSBaseJobService.schedulerList. Backup jobs report through the Observer callback, and a
 * qualifying notification goes to scheduleJob. scheduleJob looks up local server and client info,
 * then schedules one immediate RPSVirtualStandbyJob for each standby proxy registered for that
 * client and data store, and createJobDetail fills each job's data map. addD2dNode maintains the
 * proxy registry that scheduling reads, launchVirtualStandbyJob sends a ConversionJobArg to a
 * proxy's web service, and stopJobScheduler shuts the scheduler down.
 */
package com.ca.arcflash.rps.webservice.service;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.common.RPSVirtualStandbyProxyRole;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.scheduler.RPSBackupJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSReplicationInBoundJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSVirtualStandbyJob;
import com.ca.arcflash.rps.webservice.scheduler.ScheduleUtils;
import com.ca.arcflash.rps.webservice.util.D2DServiceProxyManager;
import com.ca.arcflash.webservice.IVirtualStandbyService;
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

public class RPSVirtualStandbyService implements Observer, IJobDependency
{
    public static final Logger logger = Logger.getLogger(RPSVirtualStandbyService.class);
    /**
     * Created eagerly, so the constructor, and with it scheduler startup, runs the first time this
     * class is initialised rather than on the first getInstance call.
     */
    public static final RPSVirtualStandbyService instance = new RPSVirtualStandbyService();

    /**
     * Stays null if the factory throws; if only start() throws, the field is set but the scheduler
     * is neither running nor in the shared list, so stopJobScheduler has to null-check it.
     */
    private Scheduler scheduler;

    /**
     * Keys under which createJobDetail stores proxy and task details in each job's JobDataMap.
     */
    public static final String VIRTUALSTANDBY_PROXY_NAME = "VirtualStandbyProxyName";
    public static final String VIRTUALSTANDBY_TASK_UUID = "VirtualStandbyTaskUUID";
    public static final String VIRTUALSTANDBY_PROXY_UUID = "VirtualStandbyProxyUUID";
    public static final String VIRTUALSTANDBY_PROXY_PROTOCOL = "VirtualStandbyProxyProtocol";
    public static final String VIRTUALSTANDBY_PROXY_PORT = "VirtualStandbyProxyPort";

    public static final String VIRTUALSTANDBY_JOB_GROUP = "VirtualStandbyJobGroup";
    /**
     * Six placeholders in order: proxy name, proxy login UUID, client name, client UUID, data
     * store UUID, task UUID. A null task UUID formats as "TK[null]", so repeated backup-triggered
     * runs for the same proxy, client and store produce the same job identity.
     */
    public static final String VIRTUALSTANDBY_JOB_NAME_PREFIX =
        "VirtualStandbyJob_On_%s[%s]_for_%s[%s]_DS[%s]_TK[%s]";

    public static RPSVirtualStandbyService getInstance()
    {
        return instance;
    }

    public RPSVirtualStandbyService()
    {
        try
        {
            // The properties come from a named template, giving this scheduler its own
            // configuration apart from the other job schedulers in the shared list.
            scheduler = new StdSchedulerFactory(getProperties()).getScheduler();
            scheduler.start();
            RPSBaseJobService.schedulerList.add(scheduler);
        } catch (SchedulerException e)
        {
            logger.error(String.format("Quartz scheduler starts : %s", e.getMessage()));
        }
    }

    /**
     * Registers a virtual standby proxy for a D2D node, or removes it.
     * 
     * @param vsbProxy the virtual standby proxy node
     * @param addOrRemove true to register the proxy, false to remove it
     * @return always true
     */
    public boolean addD2dNode(RegisterNodeInfo vsbProxy, String d2dNodeUUID, boolean addOrRemove,
        String dataStoreUUID, String taskUuid, boolean hasShcedular, String dataStoreName)
    {

        // The role object is the registry that scheduleVirtualStandbyJobProxy later queries with
        // getVirtualStandbyProxy for the same node and data store UUIDs.
        RPSVirtualStandbyProxyRole role =
            RPSCommonFunction.getInstance().GetRPSVirtualStandbyProxyRole();

        String proxyName = vsbProxy.getNodeName();
        // Both branches pass identical arguments to the role, so the flag only selects between
        // registering and removing the proxy.
        if (addOrRemove)
        {
            logger.info(String.format("D2D node: %s, VirtualStandby Proxy %s is registered to RPS. ", d2dNodeUUID, proxyName));
            role.addVirtualStandbyProxy(vsbProxy, d2dNodeUUID, dataStoreUUID, hasShcedular, taskUuid, dataStoreName);
        }
        else
        {
            logger.info(String.format("D2D node %s, VirtualStandby Proxy %s is removed from RPS. ", d2dNodeUUID, proxyName));
            role.removeVirtualStandbyProxy(vsbProxy, d2dNodeUUID, dataStoreUUID, hasShcedular, taskUuid, dataStoreName);
        }
        return true;
    }

    public Properties getProperties()
    {
        return RPSCommonUtil.getJobPropertiesTemplate("VirtualStandby_QuartzScheduler");
    }

    @Override
    public boolean needRun(JobDependencySource source)
    {
        // Always reports false, so this service never asks the dependency mechanism to run it.
        return false;
    }

    @Override
    public void update(Observable o, Object arg)
    {
        // Dispatches on the concrete observable type. Backup jobs can trigger scheduling,
        // replication and standby jobs lead to no action, and any other type is only logged.
        if (o instanceof RPSBackupJob)
        {
            processBackupNotify(o, arg);
        } else if (o instanceof RPSReplicationInBoundJob)
        {
            processReplicationNofity(o, arg);
        } else if (o instanceof RPSVirtualStandbyJob)
        {
            // Notifications from virtual standby jobs are ignored
        } else
        {
            logger
                .error("the object is neither a RPSBackupJob/RPSReplicationInBoundJob: " + o.getClass().toString());
        }
    }

    private void processBackupNotify(Observable o, Object arg)
    {
        RPSBackupJob job = (RPSBackupJob) o;
        if (arg != null && arg instanceof FlashJobMonitor)
        {
            FlashJobMonitor monitor = (FlashJobMonitor) arg;
            // Scheduling needs both status value 10 and the finished flag; any other combination
            // is logged and dropped. Backup-triggered runs pass by_Replication false,
            // byAdvScheduler false and a null task UUID.
            if (monitor.getJobStatus() == 10L
                && monitor.isFinished())
            {

                scheduleJob(job.getDataStoreUUID(), job.getD2duuid(),
                    false,false,null);
            } else
            {
                logger.info("Job status is " + monitor.getJobStatus()
                    + ", Won't launch Virtual Standby  job");
            }
        } else if (arg == null)
        {
            // A null argument takes the same path as a finished backup, so an observer notified
            // without a monitor still schedules the standby job.
            logger.info("Process backup notification; job monitor is null; treat it as finished. Launch Virtual Standby job");
            scheduleJob(job.getDataStoreUUID(), job.getD2duuid(),
                false,false,null);
        } else
        {
            logger.error("Process backup notification; Not FlashJobMonitor : "
                + arg.getClass());
        }
    }

    private void processReplicationNofity(Observable o, Object arg)
    {
        // Replication notifications do not trigger a Virtual Standby job
        return; 
    }

    /**
     * @param dataStore_UUID
     * @param client_UUID
     * @param by_Replication true-launch Virtual Standby  job for newly-replicated
     *            session; false-launch Virtual Standby  job for newly-backup-ed
     *            session.
     * @param byAdvScheduler
     * @param task_UUID
     */
    public void scheduleJob(String dataStore_UUID, String client_UUID,
        boolean by_Replication,boolean byAdvScheduler,String task_UUID)
    {
        // Both lookups must succeed; if either the local server or the client on that data store
        // is unknown, nothing is scheduled.
        RPSD2DServerInfo serverInfo =
            RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo();
        RPSD2DServerInfo clientInfo =
            RPSCommonFunction.getInstance().GetRPSRole().getD2D(dataStore_UUID,
                client_UUID);
        if (null != serverInfo && null != clientInfo)
        {
            // The replication flag only changes logging here and is passed on unchanged.
            if (by_Replication)
            {
                logger.info(String
                    .format(
                        "Try scheduling VirtualStandby job for newly-replicated session from RPS %s for D2D %s.",
                        serverInfo.GetD2DName(), clientInfo.getClientName()));
            }
            scheduleVirtualStandbyJobProxy(serverInfo, clientInfo, dataStore_UUID, client_UUID, by_Replication, byAdvScheduler,task_UUID);
            
        }else
        {
            logger.info("Currently no Virtual Stand by job ");  
        }
    }
    
    private void scheduleVirtualStandbyJobProxy(RPSD2DServerInfo serverInfo, RPSD2DServerInfo clientInfo,
            String dataStore_UUID, String client_UUID, boolean by_Replication,boolean byAdvScheduler,String task_UUID)
    {
    	  // The proxies are looked up by client and data store, so one backup can fan out into
    	  // several standby jobs, one per registered proxy.
    	  List<RPSD2DServerInfo> standbyProxies = RPSCommonFunction.getInstance().GetRPSVirtualStandbyProxyRole().getVirtualStandbyProxy(client_UUID, dataStore_UUID);
          if(standbyProxies==null || standbyProxies.size()==0)
          {
          	logger.warn("No VirtualStandby  task is assigned to current session. Skipping the VirtualStandby Job");
          	return;
          }
    	  
          for(RPSD2DServerInfo standbyProxy:standbyProxies){
	          // Proxies with an advanced scheduler are asked remotely whether now falls in their
	          // time range. A null client, an out-of-range answer or a WebServiceException skips
	          // only that proxy, and the loop continues with the rest.
	          boolean hasScheduler = standbyProxy.isHasAdvancedScheduler();
	          if(hasScheduler)
	          {
	            logger.info("Check the time is in the sheduled  time limit or not ");
	            IVirtualStandbyService client;
	            try {
	            	client = D2DServiceProxyManager.getVirtualStandbyclient(standbyProxy);
	            	if(client == null)
	            	{
	            		logger.error("The VirtualStandbyProxy Job is Skipped as Fail to get VirtualStandby client ");
	            		continue;
	            	}
	            	ConversionJobArg jobArg = new ConversionJobArg();
	                jobArg.setD2duuid(client_UUID);
	                // The range check uses the proxy's own task UUID, not the task_UUID parameter,
	                // which is used only in the job name.
	                jobArg.setTaskUUID(standbyProxy.getTaskUUID());		    
	                boolean isJobScheduledNow = client.isVirtualStandbyJobInTimeRange(jobArg);
	                if(!isJobScheduledNow)
	                {
	                  logger.info("The current scheduled time is not in the VirtualStandby  advanced scheduler list .Skip the VirtualStandby job");
	                  continue;
	                }
				} catch (WebServiceException wse) {
					logger.error("The VirtualStandbyProxy Job is Skipped as Fail to get VirtualStandby client ");
					continue;
				}            	            
	          }
	          
	          SimpleTriggerImpl trigger = ScheduleUtils.makeImmediateTrigger(0, 0L);
	          String jobName =
	              String.format(VIRTUALSTANDBY_JOB_NAME_PREFIX, standbyProxy.GetD2DName(),
	                  standbyProxy.GetLoginUUID(), clientInfo.getClientName(),
	                  clientInfo.getClientUUID(), dataStore_UUID, task_UUID);
	
	          // The trigger takes the same name and group as the job, so job and trigger
	          // identities match one to one.
	          trigger.setJobGroup(VIRTUALSTANDBY_JOB_GROUP);
	          trigger.setName(jobName);
	          
	         
	          try
	          {
	              // The job detail holds everything the standby job receives; the trigger only
	              // fixes when it fires.
	              scheduler.scheduleJob(createJobDetail(jobName, VIRTUALSTANDBY_JOB_GROUP,
	                  serverInfo, clientInfo,standbyProxy,dataStore_UUID), trigger);
	        	  
	          } catch (SchedulerException e)
	          {
	        	  
	          }
          }
         
    }

    JobDetail createJobDetail(String jobName, String jobGroup,
            RPSD2DServerInfo serverInfo, RPSD2DServerInfo clientInfo,RPSD2DServerInfo vsbProxyInfo,String dataStore_UUID)
    {
        // A null proxy yields no job detail.
        if(vsbProxyInfo == null){
        	return null;
        }

        JobDetail jobDetail =
            JobBuilder.newJob(RPSVirtualStandbyJob.class).withIdentity(jobName, jobGroup)
                .build();

        JobDataMap dataMap = jobDetail.getJobDataMap();
        long job_id = -1;

        // JOB_ID is stored as -1 here, and no other value is written for it in this class.
        dataMap.put(RPSBaseJobService.JOB_ID, job_id);
        dataMap.put(VIRTUALSTANDBY_PROXY_NAME, vsbProxyInfo.GetD2DName());
        dataMap.put(VIRTUALSTANDBY_PROXY_PROTOCOL, vsbProxyInfo.GetD2DProtocol());
        dataMap.put(VIRTUALSTANDBY_PROXY_PORT, vsbProxyInfo.GetD2DPort());
        dataMap.put(VIRTUALSTANDBY_PROXY_UUID, vsbProxyInfo.GetLoginUUID());
        dataMap.put(VIRTUALSTANDBY_TASK_UUID, vsbProxyInfo.getTaskUUID());
        dataMap.put(RPSBaseJobService.RPS_POLICY_ID, clientInfo.GetPolicyUUID());
        dataMap.put(RPSBaseJobService.D2D_SERVER_NAME, clientInfo.getClientName());
        dataMap.put(RPSBaseJobService.D2D_SERVER_UUID, clientInfo.getClientUUID());
        // The RPS server name comes from a fresh getLocalServerInfo call, while the RPS UUID comes
        // from the serverInfo passed in by scheduleJob.
        dataMap.put(RPSBaseJobService.RPS_SERVER_NAME, RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo().GetD2DName());
        dataMap.put(RPSBaseJobService.RPS_SERVER_UUID, serverInfo.getClientUUID());
        
        String policy_ID=clientInfo.GetPolicyUUID();
        String dataStore_ID = null;
        String dataStore_Name = null;

        if(null == policy_ID){            
            logger.error("Scheduled  job got error, job should not be scheduled because policy id is null. Node : " + clientInfo.getClientName()
                         +"JobGroup : " + jobGroup);
           
        }else{
            // The data store is found through the client's policy. Its getDatastore_name value
            // goes under the UUID key and its display name under the name key.
            DataStoreSettingInfo datastore = RPSPolicyManager.getInstance().getDataStore4Policy(policy_ID);
            if(null !=  datastore){
                dataStore_ID = datastore.getDatastore_name();
                dataStore_Name = datastore.getDisplayName();
            }
        }

        // Both checks only log; the job detail is still returned and scheduled with null data
        // store entries when the policy or data store is missing.
        if(StringUtil.isEmptyOrNull(dataStore_Name)|| StringUtil.isEmptyOrNull(dataStore_ID))
        {           
            logger.error("Scheduled job got error, job should not be scheduled because data store is null. Node : " + clientInfo.getClientName()+
                         " JobGroup: " + jobGroup +
                         " policy id: " + policy_ID  );
        }

        dataMap.put(RPSBaseJobService.RPS_DATA_STORE_NAME, dataStore_Name);
        dataMap.put(RPSBaseJobService.RPS_DATA_STORE_UUID, dataStore_ID);

        return jobDetail;
    }

    /**
     * Always returns 0 whatever happens during scheduling. It sets byAdvScheduler true and passes
     * the caller's task UUID into the job name.
     */
    public long submitVirtualStanbyJob(String dataStoreUUID, String nodeUUID,String taskUUID)
    {
        logger.info(String.format(
            "Submit virtualStandby job for node %s on data store %s. for taskUUID %s", nodeUUID,
            dataStoreUUID,taskUUID));
            scheduleJob(dataStoreUUID, nodeUUID, false,true,taskUUID);
        return 0;
    }

  
    /**
     * Returns the proxy's launch result, -1 when no client can be obtained, or the initial 0 when
     * a WebServiceException is thrown before a result is assigned.
     */
    public long launchVirtualStandbyJob(long jobID,
        String d2dUUID, String d2dServerName, String rpsServerName,
        String dataStore_UUID, String jobUUID,RPSD2DServerInfo vsbProxy)
    {
    	long result = 0;
        logger.info("launch VirtualStandby Job");
        logger.info(String.format("RecoveryPointServer :%s, D2DServer :%s, Datastore ID :%s", rpsServerName, d2dServerName, dataStore_UUID));
        // The task UUID comes from the proxy info, and a null vsbProxy would fail here before the
        // try block.
        String taskID = vsbProxy.getTaskUUID();
        logger.info(String.format("VirtulStandby Task Details =%s ", taskID));
        ConversionJobArg jobArg = new ConversionJobArg();
        jobArg.setD2dServerName(d2dServerName);
        jobArg.setD2duuid(d2dUUID);
        jobArg.setTaskUUID(taskID);
        jobArg.setJobUUID(jobUUID);
        jobArg.setJobID(jobID);
        jobArg.setRpsServerName(rpsServerName);
        
        try
        {
            IVirtualStandbyService client = D2DServiceProxyManager.getVirtualStandbyclient(vsbProxy);
            if(client == null)
            {
                logger.error("Skip launching VirtualStandby job.Failed  to get VirtualStandby proxy client.");
                return -1;
            }
            result = client.launchVirtualStandbyJob(jobArg);
                        
            logger.info(String.format("VirtualStandby job result :%d.", result));
        } catch (WebServiceException we)
        {
            logger.error("Failed to launch the Virtual Standby job");
        }
        return result;

    }

    /**
     * Catches Throwable so that a failing shutdown is only logged and never interrupts the caller.
     */
    public void stopJobScheduler()
    {
       if(scheduler!=null)
       {
           try {                   
                logger.info("Shutdown VirtualStandby  job scheduler");
                scheduler.shutdown();
            } catch (Throwable te) {
                logger.info("Failed to shutdown VirtualStandby job scheduler", te);
            }
       }
    }
}
