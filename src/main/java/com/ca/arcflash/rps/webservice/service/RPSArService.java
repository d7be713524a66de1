/*
 * Turns finished-backup notifications and explicit submit requests into AR jobs that run on the AR
 * proxies assigned to a node and data store. update sends backup-job notifications to scheduleJob.
 * scheduleJob looks up the local RPS server and the node, skips paused plans unless the request is
 * manual, then calls scheduleJobByArProxy for Windows proxies and then for Linux proxies. Windows
 * proxies get an immediate Quartz trigger plus a JobDetail for RPSArJob. Linux proxies are only
 * notified through a delegate. launchArJob and cancelArJob call a proxy's web service or Linux
 * delegate directly, and one shared instance owns the in-memory scheduler that stopJobScheduler
 * shuts down.
 */
package com.ca.arcflash.rps.webservice.service;

import com.ca.arcflash.common.CommonRegistryKey;
import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.common.RPSArProxyRole;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.webservice.data.DisabledPlan;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.job.RPSJobDependencySource;
import com.ca.arcflash.rps.webservice.linux.RPSLinuxWebServiceDelegate;
import com.ca.arcflash.rps.webservice.scheduler.RPSArJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSBackupJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSLinuxBackupJob;
import com.ca.arcflash.rps.webservice.scheduler.ScheduleUtils;
import com.ca.arcflash.rps.webservice.util.D2DServiceProxyManager;
import com.ca.arcflash.rps.webservice.util.RPSActivityLogUtil;
import com.ca.arcflash.service.WinRegistry;
import com.ca.arcflash.service.util.WebServiceMessages;
import com.ca.arcflash.webservice.IAssuredRecoveryService;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.job.rps.ArJobArg;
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

/**
 * Get backup notification from RPSBackup Job.
 * Then schedule AR Job for D2D.
 * Launch ArJob now.
 */
public class RPSArService implements Observer, IJobDependency
{
    private final Logger logger = Logger.getLogger(RPSArService.class);
    /**
     * Eager singleton: the constructor runs when the class loads, so the registry read and the
     * scheduler start happen then.
     */
    private static final RPSArService instance = new RPSArService();
    /**
     * Stays null if the factory throws in the constructor; stopJobScheduler checks for that.
     */
    private Scheduler scheduler;

    /**
     * Seven placeholders, filled in this order: proxy UUID, node name, node UUID, data store UUID,
     * proxy Linux flag, task UUID, manual AR UUID. A null manual UUID is written as "null". The
     * name is the identity of both the trigger and the job in AR_JOB_GROUP, so scheduling the same
     * combination while an earlier job of that name still exists makes Quartz throw, and that
     * error is only logged.
     */
    private static final String AR_JOB_NAME_PREFIX = "ARJob_on_%s_for_%s_%s_%s_%b_%s_%s";
    private static final String AR_JOB_GROUP = "ArJobGroup";

    /**
     * Keys under which createJobDetail stores proxy and launch data in each job's JobDataMap.
     * Whoever reads the map must use these exact strings.
     */
    public static final String AR_PROXY_NAME = "ArProxyName";
    public static final String AR_PROXY_UUID = "ArProxyUUID";
    public static final String AR_PROXY_LOGINUUID = "ArProxyLoginUUID";
    public static final String AR_PROXY_PROTOCOL = "ArProxyProtocal";
    public static final String AR_PROXY_PORT = "ArProxyPort";
    public static final String AR_PROXY_TYPE = "ArProxyType";
    public static final String AR_TASK_UUID = "ArTaskUUID";
    public static final String AR_MANUAL_AR_UUID = "ManualARUUID";

    public static final String AR_JOB_UUID = "JobUUID";
    public static final String AR_JOB_LAUNCH_TYPE = "ArLaunchType";
    public static final String AR_PROXY_IP_LIST = "ArProxyIPList";

    /**
     * A failure to create or start the scheduler is only logged, so the singleton still exists
     * without a working scheduler.
     */
    private RPSArService()
    {
        try
        {
            scheduler = new StdSchedulerFactory(getProperties()).getScheduler();
            scheduler.start();

            // Registered in the shared list only after start() succeeds.
            RPSBaseJobService.schedulerList.add(scheduler);
        } catch (SchedulerException ex)
        {
            logger.error(String.format("Quartz scheduler starts : %s", ex.getMessage()));
        }

    }

    /**
     * Builds the configuration for this service's own Quartz scheduler. The thread pool size comes
     * from the registry, so it caps how many AR jobs run at once; further triggers wait for a free
     * thread.
     */
    private Properties getProperties(){
        int maxJob = getMaxAssuredRecoveryJobs();
        Properties properties = new Properties();
        properties.setProperty("org.quartz.scheduler.instanceName", "Convertion_QuartzScheduler");
        properties.setProperty("org.quartz.scheduler.rmi.export", "false");
        properties.setProperty("org.quartz.scheduler.rmi.proxy", "false");
        properties.setProperty("org.quartz.scheduler.wrapJobExecutionInUserTransaction", "false");
        properties.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        properties.setProperty("org.quartz.threadPool.threadCount", String.valueOf(maxJob));
        properties.setProperty("org.quartz.threadPool.threadPriority", "5");
        // A trigger that fires more than 60000 ms (one minute) late is treated as misfired.
        properties.setProperty("org.quartz.jobStore.misfireThreshold", "60000");
        properties.setProperty("org.quartz.threadPool.threadsInheritContextClassLoaderOfInitializingThread", "true");
        // RAMJobStore keeps jobs and triggers only in memory, so anything still pending is lost
        // when the process stops.
        properties.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        return properties;
    }

    /**
     * Starts from a default of 20. A registry value replaces it only if it parses to a positive
     * int. For example, "8" gives 8, while "0" or "-3" keep 20. "abc" throws
     * NumberFormatException, which is caught and logged, so 20 is kept.
     */
    private int getMaxAssuredRecoveryJobs(){
        int maxAssureRecoveryJobs = 20;
        try{
            // -2147483646 is HKEY_LOCAL_MACHINE
            String max = WinRegistry.readString(-2147483646, CommonRegistryKey.getRPSRegistryRoot(), "maxAssuredRecoveryJobs");
            if(max != null && ! max.isEmpty()){
                int temp = Integer.parseInt(max);
                if(temp > 0){
                    maxAssureRecoveryJobs = temp;
                }
            }
        }catch(Exception ex){
            logger.error(String.format("failed to get maxAssuredRecoveryJobs from registry. %s", ex.getMessage()));
        }
        logger.info("maxAssureRecoveryJobs = " + maxAssureRecoveryJobs);
        return maxAssureRecoveryJobs;
    }

    public static RPSArService getInstance()
    {
        return instance;
    }

    /**
     * Notifications from any Observable other than these two backup job types are ignored.
     */
    @Override
    public void update(Observable o, Object arg)
    {
        if (o instanceof RPSBackupJob){
            processBackupNotify(o, arg);
        }else if(o instanceof RPSLinuxBackupJob){
            processLinuxBackupNotify(o, arg);
        }
    }

    /**
     * Schedules AR only for a monitor that is finished and has status 10, or when no monitor is
     * passed at all. A finished job with another status is skipped, as is status 10 before it
     * finishes. Any other argument type is only logged. The call passes no task and no manual UUID
     * and is not from the advanced scheduler, so the resulting launch type is 1.
     */
    private void processLinuxBackupNotify(Observable o, Object arg){
        RPSLinuxBackupJob job = (RPSLinuxBackupJob) o;

        if (arg != null && arg instanceof FlashJobMonitor){
            FlashJobMonitor monitor = (FlashJobMonitor) arg;
            if(monitor.getJobStatus() == 10L
                    && monitor.isFinished()){
                scheduleJob(job.getDataStoreUUID(), job.getD2duuid(), false, false, null, null);
            }else{
                logger.info("Job status is " + monitor.getJobStatus() + ", Won't launch AR job");
            }
        }else if(arg == null){
            logger.info("Process backup notification; job monitor is null; treat it as finished. Launch AR job");
            scheduleJob(job.getDataStoreUUID(), job.getD2duuid(), false, false, null, null);
        }else{
            logger.error("Process backup notification; Not FlashJobMonitor : " + arg.getClass());
        }
    }

    /**
     * Same decision as processLinuxBackupNotify, applied to RPSBackupJob. Both paths read the data
     * store and node UUIDs from the observed job.
     */
    private void processBackupNotify(Observable o, Object arg)
    {
        RPSBackupJob job = (RPSBackupJob) o;

        if (arg != null && arg instanceof FlashJobMonitor){
            FlashJobMonitor monitor = (FlashJobMonitor) arg;
            if(monitor.getJobStatus() == 10L
                    && monitor.isFinished()){
                scheduleJob(job.getDataStoreUUID(), job.getD2duuid(), false, false, null, null);
            }else{
                logger.info("Job status is " + monitor.getJobStatus() + ", Won't launch AR job");
            }
        }else if(arg == null){
            logger.info("Process backup notification; job monitor is null; treat it as finished. Launch AR job");
            scheduleJob(job.getDataStoreUUID(), job.getD2duuid(), false, false, null, null);
        }else{
            logger.error("Process backup notification; Not FlashJobMonitor : " + arg.getClass());
        }

    }


    /**
     * Sends a node's new session to every AR proxy assigned to that node and data store on one
     * platform. On Linux each proxy is only notified. On Windows each proxy passes a task filter
     * and an optional time-range check, then gets its own immediate Quartz job.
     */
    private void scheduleJobByArProxy(RPSD2DServerInfo serverInfo, RPSD2DServerInfo clientInfo,
                                      boolean isLinux, String dataStoreUUID,
                                      String clientUUID, boolean byReplication,
                                      boolean byAdvancedScheduler, String taskUUID, String manualARUUID){
        RPSArProxyRole role = RPSCommonFunction.getInstance().GetRPSArProxyRole(isLinux);
        if(role == null){
            logger.warn("Empty AR role configuration. Skip scheduling AR job.");
            return;
        }
        List<RPSD2DServerInfo> arProxies = role.getArProxy(clientUUID, dataStoreUUID);
        // A null or empty list means no proxy is assigned to this node and data store, so nothing
        // is scheduled.
        if(arProxies == null || arProxies.size() == 0){
            logger.warn("No AR task is assigned to current session. Skip AR job.");
            return;
        }
        logger.info("Start to schedule AR job.");

        //Linux AR proxy is processed in a different way.
        //Just notify the Linux AR proxy and finish the process
        if(isLinux){
            // Each proxy is handled separately: one failed notification is logged and the rest
            // still run. Linux proxies get no Quartz job, no task filter and no time-range check
            // here.
            for(RPSD2DServerInfo arProxy : arProxies){
                try{
                    logger.info("Notify the proxy [" + arProxy.getClientName() + "] to prepare job for node [" + clientInfo.getClientName() + "]");
                    RPSLinuxWebServiceDelegate delegate = RPSLinuxWebServiceDelegate.getNewDelegate(arProxy);
                    delegate.prepareArJob(arProxy.getTaskUUID(), dataStoreUUID, clientInfo.getClientName());
                }catch(Exception ex){
                    logger.error("Failed to notify the proxy [" + arProxy.getClientName()
                            + "] caused by " + ex.getMessage());
                }
            }
            return;
        }

        for(RPSD2DServerInfo arProxy : arProxies){
            boolean hasAdvancedScheduler = arProxy.isHasAdvancedScheduler();
            logger.info(String.format("Is the AR job triggered by advanced scheduler? %s.", byAdvancedScheduler ? "Yes" : "No"));
            logger.info(String.format("Has the AR job advanced scheduler? %s.", hasAdvancedScheduler? "Yes" : "No"));

            //If a task UUID is given, only the AR proxy of that task launches the AR job.
            String proxyTaskUUID = arProxy.getTaskUUID();
            // With taskUUID "T1" and proxies for tasks "T1" and "T2", only the "T1" proxy
            // continues. A null taskUUID lets every proxy through.
            if((taskUUID != null) && !StringUtil.equals(proxyTaskUUID, taskUUID)){
                continue;
            }

            // The proxy is asked about its time window only when the proxy has an advanced
            // schedule and the request did not come from the advanced scheduler. submitArJob
            // passes byAdvancedScheduler true, so its requests skip this check.
            if(!byAdvancedScheduler && hasAdvancedScheduler){
                logger.info("Check if the current time is in the range of AR advanced scheduler.");

                try{
                    // A null client or a WebServiceException skips only this proxy; the loop moves
                    // on to the next one.
                    IAssuredRecoveryService client = D2DServiceProxyManager.GetAssuredRecoveryService(arProxy);
                    if(client == null){
                        logger.error("Fail to get AR proxy client. Skip launching AR job.");
                        continue;
                    }
                    ArJobArg jobArg = new ArJobArg();
                    jobArg.setRpsServerUUID(serverInfo.getClientUUID());
                    jobArg.setD2dServerUUID(clientUUID);
                    jobArg.setDataStoreUUID(dataStoreUUID);
                    jobArg.setTaskUUID(proxyTaskUUID);

                    boolean inRange = client.isArJobInTimeRange(jobArg);
                    if(!inRange){
                        logger.info("The current time is not in AR advanced scheduler. skip it.");
                        continue;
                    }
                }catch(WebServiceException wse){
                    logger.error("Fail to get AR proxy client. Skip launching AR job.");
                    String message = RPSCommonUtil.processWebServiceException(wse, arProxy.GetD2DName());
                    // Records the connection failure in the node's activity log, as well as in the
                    // service log.
                    RPSActivityLogUtil.writeErrALog(message, MessageIDEnum.MsgID_cannotconnectd2dserver,
                            clientUUID, 62L);
                    continue;
                }
            }

            // The trigger is made to fire as soon as it is scheduled, so the job starts once a
            // pool thread is free.
            SimpleTriggerImpl trigger = ScheduleUtils.makeImmediateTrigger(0, 0L);

            String jobName =  String.format(AR_JOB_NAME_PREFIX, arProxy.getClientUUID(), clientInfo.getClientName(),
                    clientInfo.getClientUUID(), dataStoreUUID,arProxy.isLinuxNode(), proxyTaskUUID, manualARUUID);
            trigger.setGroup(AR_JOB_GROUP);
            trigger.setName(jobName);
            // 1: by protect job, 0: by advanced schedule, 2: manual AR job
            int launchType = 1;
            // The manual check runs last, so it wins. For example, byAdvancedScheduler true with
            // manualARUUID "M" gives 2, and with a null manual UUID gives 0.
            if(byAdvancedScheduler){
                launchType = 0;
            }
            if(manualARUUID != null){
                launchType = 2;
            }

            try {
                // The job and trigger share jobName and AR_JOB_GROUP. A scheduling failure for one
                // proxy is logged and the remaining proxies are still tried.
                scheduler.scheduleJob(createJobDetail(jobName, AR_JOB_GROUP, serverInfo, clientInfo, arProxy, dataStoreUUID, manualARUUID, launchType), trigger);
            } catch (SchedulerException ex) {
                logger.error(String.format("Fail to schedule AR job: %s. ",ex.getMessage()));
            }
        }
    }

    /**
     * schedule AR job.
     */
    public void scheduleJob(String dataStoreUUID, String clientUUID ,boolean byReplication,
                            boolean byAdvancedScheduler, String taskUUID, String manualARUUID)
    {
        // Both lookups must succeed. If either is null, nothing is scheduled, and only a manual
        // request leaves an activity-log warning.
        RPSD2DServerInfo serverInfo = RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo();
        RPSD2DServerInfo clientInfo = RPSCommonFunction.getInstance().GetRPSRole().getD2D(dataStoreUUID, clientUUID);

        if (serverInfo != null && clientInfo != null)
        {
            // when paused plan we will not submit assured recovery job
            if (DisabledPlan.getInstance().isPlanDisabled(clientInfo.GetPolicyUUID())
                    && StringUtil.isEmptyOrNull(manualARUUID) )
            {
                // The pause check applies only when manualARUUID is null or empty, so a manual
                // request still runs on a paused plan.
                logger.info(String.format("Plan %s is paused, will not start AR job for node %s", clientInfo.GetPolicyUUID(), clientInfo.getClientName()));
                return;
            }

            logger.info(String.format("Try scheduling AR job for newly-replicationed session from RPS %s for D2D %s.",
                    serverInfo.GetD2DName(), clientInfo.getClientName()));
            logger.info(String.format("Datastore UUID is %s, New session is created by replicaiton job? %b.", dataStoreUUID, byReplication));

            // Schedule AR job on Windows proxy first.
            logger.info("Schedule AR job on Windows AR proxy.");
            // The Windows pass runs first and its outcome does not affect the Linux pass.
            scheduleJobByArProxy(serverInfo, clientInfo, false, dataStoreUUID, clientUUID,
                    byReplication, byAdvancedScheduler, taskUUID, manualARUUID);

            // Then schedule AR job on Linux proxy.
            if (StringUtil.isEmptyOrNull(manualARUUID))
            {
                // Linux proxies are reached only for non-manual requests. An empty manual UUID
                // counts as non-manual here.
                logger.info("Schedule AR job on Linux AR proxy.");
                scheduleJobByArProxy(serverInfo, clientInfo, true, dataStoreUUID, clientUUID,
                    byReplication, byAdvancedScheduler, taskUUID, manualARUUID);
            }
            else
            {
                logger.info("Manual AR uuid is not empty, no need to schedule AR job on Linux proxy");
            }
            return;
        }
        // Reached only when the server or node lookup returned null. An automatic request returns
        // silently.
        if (!StringUtil.isEmptyOrNull(manualARUUID))
        {
            logger.warn("Will not schedule manual AR job since clientInfo is null, please ensure that node has been registered to the current RPS");
            String msg = WebServiceMessages.getResource("manualAssuredRecoveryJobSkipped");
            RPSActivityLogUtil.writeWarnALog(msg, MessageIDEnum.MsgID_manualassuredrecoveryjobskipped, clientUUID, 62L);
        }
    }

    /**
     * Builds the RPSArJob detail under the same identity as its trigger. It copies the RPS server,
     * node, data store and proxy values into the JobDataMap as they are at scheduling time. The
     * job id is stored as a long of -1, and the launch type as an int.
     */
    private JobDetail createJobDetail(String jobName, String arJobGroup, RPSD2DServerInfo serverInfo, RPSD2DServerInfo clientInfo, RPSD2DServerInfo arProxy, String dataStoreUUID, String manualARUUID, int launchType)
    {
        JobDetail jobDetail =  JobBuilder.newJob(RPSArJob.class)
                .withIdentity(jobName, arJobGroup)
                .build();

        JobDataMap dataMap = jobDetail.getJobDataMap();
        dataMap.put(RPSBaseJobService.RPS_SERVER_NAME, serverInfo.GetD2DName());
        dataMap.put(RPSBaseJobService.RPS_SERVER_UUID, serverInfo.getClientUUID());
        dataMap.put(RPSBaseJobService.RPS_POLICY_ID, clientInfo.GetPolicyUUID());

        dataMap.put(RPSBaseJobService.D2D_SERVER_NAME, clientInfo.getClientName());
        dataMap.put(RPSBaseJobService.D2D_SERVER_UUID, clientInfo.getClientUUID());
        dataMap.put(RPSBaseJobService.RPS_DATA_STORE_UUID, dataStoreUUID);
        dataMap.put(RPSBaseJobService.RPS_DATA_STORE_NAME, "DummyArDataStore");
        long jobId = -1L;
        dataMap.put(RPSBaseJobService.JOB_ID, jobId);

        //Dynamically add proxy info.
        dataMap.put(AR_PROXY_NAME,arProxy.GetD2DName());
        dataMap.put(AR_PROXY_UUID,arProxy.getClientUUID());
        dataMap.put(AR_PROXY_PROTOCOL,arProxy.GetD2DProtocol());
        dataMap.put(AR_PROXY_LOGINUUID,arProxy.GetLoginUUID());
        dataMap.put(AR_PROXY_PORT,arProxy.GetD2DPort());
        dataMap.put(AR_PROXY_TYPE, arProxy.isLinuxNode());
        dataMap.put(AR_TASK_UUID, arProxy.getTaskUUID());
        dataMap.put(AR_MANUAL_AR_UUID, manualARUUID);
        dataMap.put(AR_JOB_UUID, arProxy.getJobUUID());
        dataMap.put(AR_JOB_LAUNCH_TYPE, launchType);
        dataMap.put(AR_PROXY_IP_LIST, arProxy.getD2dIPList());

        return jobDetail;
    }

    /**
     * addOrRemove true registers the proxy for the node and data store, false removes it. The role
     * is chosen by the proxy's Linux flag. The result is true only when the role call returns 0.
     * The IP list is used only when adding.
     */
    public boolean addD2DNode(RegisterNodeInfo arProxy, String d2dNodeUUID, String dataStoreUUID, boolean addOrRemove, boolean hasAdvancedScheduler, String taskUUID, List<String> ipList)
    {
        RPSArProxyRole role = RPSCommonFunction.getInstance().GetRPSArProxyRole(arProxy.isLinuxNode());
        String arProxyName = arProxy.getNodeName();
        if(addOrRemove){
            logger.info(String.format("D2D node: %s, datastore UUID: %s, arProxy %s is registered to RPS.",
                    d2dNodeUUID, dataStoreUUID, arProxyName));
            return role.addArProxy(arProxy, d2dNodeUUID, dataStoreUUID, hasAdvancedScheduler, taskUUID, ipList) == 0;
        }else{
            logger.info(String.format("D2D node: %s, datastore UUID: %s, arProxy %s is removed from RPS.",
                    d2dNodeUUID, dataStoreUUID, arProxyName));
            return role.removeArProxy(arProxy, d2dNodeUUID, dataStoreUUID, hasAdvancedScheduler, taskUUID) == 0;
        }
    }


    /**
     * True when at least one Windows or Linux AR proxy is assigned to the source's node and data
     * store. Sources that are not RPSJobDependencySource always give false.
     */
    @Override
    public boolean needRun(JobDependencySource source) {
        if(source instanceof RPSJobDependencySource){
            RPSJobDependencySource rpsSource = (RPSJobDependencySource) source;
            RPSArProxyRole windowsRole = RPSCommonFunction.getInstance().GetRPSArProxyRole(false);
            RPSArProxyRole linuxRole = RPSCommonFunction.getInstance().GetRPSArProxyRole(true);
            List<RPSD2DServerInfo> windowsProxy = windowsRole.getArProxy(rpsSource.getClientUUID(),
                    rpsSource.getRpsJob().getDataStoreUUID());
            List<RPSD2DServerInfo> linuxProxy = linuxRole.getArProxy(rpsSource.getClientUUID(),
                    rpsSource.getRpsJob().getDataStoreUUID());
            return (windowsProxy != null && windowsProxy.size() > 0)
                    || (linuxProxy != null && linuxProxy.size() > 0);
        }
        return false;
    }
    /**
     * Launch Ar job now
     * @param jobID
     * @param rpsServerUUID
     * @param d2duuid
     * @param dataStoreID
     */
    public long launchArJob(long jobID, String rpsServerName, String rpsServerUUID,
                            String d2dServerName, String d2duuid,
                            String dataStoreID, RPSD2DServerInfo arProxy)
    {


        // Stays 0 after a successful Linux launch, because the delegate's return is not used. A
        // Windows launch returns what the proxy's launchArJob returns, and every failure path
        // gives -1.
        long result = 0;
        logger.info(String.format("Launch AR job on %s proxy now!",
                arProxy.isLinuxNode() ? "Linux" : "Windows"));


        logger.info("Launch AR job now!");
        logger.info(String.format("RPS Server: %s", rpsServerName));
        logger.info(String.format("D2D Sever: %s", d2dServerName));
        logger.info(String.format("Datastore ID: %s", dataStoreID));
        //get AR Task UUID.
        String taskUUID = arProxy.getTaskUUID();
        logger.info(String.format("AR Task UUID=%s", taskUUID));

        String manualARUUID = arProxy.getManualARUUID();

        logger.info(String.format("manualARUUID=%s", manualARUUID));
        String jobUUID = arProxy.getJobUUID();
        logger.info(String.format("jobUUID=%s", jobUUID));
        int arLaunchType = arProxy.getArLaunchType();
        logger.info(String.format("arLaunchType=%d", arLaunchType));

        ArJobArg jobArg = new ArJobArg();
        jobArg.setJobID(jobID);

        jobArg.setRpsServerName(rpsServerName);
        jobArg.setRpsServerUUID(rpsServerUUID);

        jobArg.setD2dServerName(d2dServerName);
        jobArg.setD2dServerUUID(d2duuid);

        jobArg.setDataStoreUUID(dataStoreID);

        jobArg.setTaskUUID(taskUUID);
        jobArg.setManualARUUID(manualARUUID);
        jobArg.setJobUUID(jobUUID);
        jobArg.setArLaunchType(arLaunchType);

        // The Linux branch catches any Exception and returns -1. The Windows branch catches only
        // WebServiceException, so other runtime exceptions reach the caller.
        if(arProxy.isLinuxNode()){
            try{
                RPSLinuxWebServiceDelegate delegate = RPSLinuxWebServiceDelegate.getNewDelegate(arProxy);
                delegate.launchRpsArJob(jobArg, jobUUID);
                logger.info(String.format("Linux launchArJob  on Ar Proxy %s. Job UUID is %s.", arProxy.GetD2DName(), jobUUID));
            }catch(Exception ex){
                logger.error("Fail to call Linux  launchRpsArJob on Ar Proxy. ", ex);
                return -1;
            }
        }else{
            // A null client means no connection to the proxy, and -1 is returned before any call
            // is made.
            IAssuredRecoveryService client = D2DServiceProxyManager.GetAssuredRecoveryService(arProxy);
            if(client == null){
                logger.error("Fail to get AR proxy client. Skip launching AR job.");
                return -1;
            }

            try{
                result = client.launchArJob(jobArg);
                logger.info(String.format("launchArJob on Ar Proxy %s. Job UUID is %s.", arProxy.GetD2DName(), jobArg.getJobUUID()));
            }catch(WebServiceException wse){
                logger.error("Fail to call launchArJob on Ar Proxy. ", wse);
                result = -1;
            }
        }

        return result;
    }

    public long cancelArJob(RPSD2DServerInfo arProxy, String jobUUID, int reason)
    {
        // Exceptions from the Linux delegate are not caught here, and its result is returned
        // unchanged.
        if(arProxy.isLinuxNode()){
            RPSLinuxWebServiceDelegate delegate = RPSLinuxWebServiceDelegate.getNewDelegate(arProxy);
            return delegate.cancelJob(jobUUID, reason);
        }else{
            IAssuredRecoveryService client = D2DServiceProxyManager.GetAssuredRecoveryService(arProxy);
            if(client == null){
                logger.error("Fail to get AR proxy client. Skip cancelling AR job.");
                return -1;
            }
            // Stays -1 if the web service call throws.
            long ret = -1;
            logger.info(String.format("Cancel AR job %s now!", jobUUID));
            try{
                ret = client.cancelArJob(jobUUID, 1);
                logger.info(String.format("cancelArJob on Ar Proxy %s returns %d.", arProxy.GetD2DName(), ret));
            } catch (WebServiceException ex) {
                logger.error("Fail to call cacelArJob on Ar Proxy. ", ex);
            }
            return ret;
        }
    }

    /**
     * Always returns 0, whether or not anything was scheduled. It passes byAdvancedScheduler true,
     * so the time-range check is skipped and the launch type becomes 0, or 2 when a manual UUID is
     * given.
     */
    public long submitArJob(String d2dNodeUUID, String dataStoreUUID, String taskUUID, String manualARUUID)
    {
        logger.info(String.format("Submit AR job for node %s on data store %s.", d2dNodeUUID, dataStoreUUID));
        logger.info(String.format("submitArJob:taskUUID =[%s], manualARUUID =[%s].", taskUUID, manualARUUID));
        scheduleJob(dataStoreUUID, d2dNodeUUID, false, true, taskUUID, manualARUUID);
        return 0L;
    }
    /**
     * Quartz shutdown() does not wait for running jobs. Any failure, including an Error, is logged
     * and not rethrown.
     */
    public void stopJobScheduler()
    {
        if(scheduler != null)
        {
            try
            {
                logger.info("Shutdown AR job scheduler.");
                scheduler.shutdown();
            }catch(Throwable ex)
            {
                logger.info("Fail to shutdown AR job scheduler.",ex);
            }

        }
    }
}
