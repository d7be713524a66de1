/*
 * Runs an Ar job through a proxy server described by an RPSD2DServerInfo. The proxy is filled in
 * one of two ways: from a Quartz job data map in execute, or, for Linux, from a LinuxBaseJobArg in
 * the constructor. launchJob, cancelJob and monitor polling then all address that same proxy
 * through RPSArService and RPSJobMonitorService. Email alerts are always off and afterComplete
 * does nothing.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.webservice.data.policy.RpsEmailAlertSettings;
import com.ca.arcflash.rps.webservice.job.LinuxBaseJobArg;
import com.ca.arcflash.rps.webservice.service.RPSArService;
import com.ca.arcflash.rps.webservice.service.RPSJobMonitorService;
import com.ca.arcflash.webservice.data.FlashJobMonitor;

import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class RPSArJob extends RPSBaseProxyJob
{
    private static final Logger logger = Logger.getLogger(RPSArJob.class);

    private RPSD2DServerInfo arProxy;

    @Override
    public void execute(JobExecutionContext ctx) throws JobExecutionException
    {
        // The base execute runs first, and jobUUID is read after it so it can be copied onto the
        // proxy below.
        super.execute(ctx);

        this.arProxy = new RPSD2DServerInfo();

        JobDataMap dataMap = ctx.getJobDetail().getJobDataMap();
        arProxy.SetD2DName(dataMap.getString("ArProxyName"));
        arProxy.setClientUUID(dataMap.getString("ArProxyUUID"));
        arProxy.SetD2DProtocol(dataMap.getString("ArProxyProtocal"));
        arProxy.SetD2DPort(dataMap.getLong("ArProxyPort"));
        arProxy.SetLoginUUID(dataMap.getString("ArProxyLoginUUID"));
        arProxy.setLinuxNode(dataMap.getBoolean("ArProxyType"));
        arProxy.setTaskUUID(dataMap.getString("ArTaskUUID"));
        arProxy.setManualARUUID(dataMap.getString("ManualARUUID"));
        arProxy.setJobUUID(jobUUID);
        arProxy.setArLaunchType(dataMap.getInt("ArLaunchType"));
        // The IP list is optional in the data map, and it is set only when present.
        if (dataMap.get("ArProxyIPList") != null)
        {
            arProxy.setD2dIPList((List) dataMap.get("ArProxyIPList"));
        }
        jobPhase = 0L;
        // The job type follows the proxy's Linux flag: a Linux proxy gives 28, and any other proxy
        // gives 62.
        jobType = arProxy.isLinuxNode() ? 28L : 62L;

        try
        {
        	run();
        }
        catch(Throwable t)
        {
        	logger.error(t);
        }
        finally
        {
        	logger.info("RPSArJob execute is done.");
        }
    }

    public RPSArJob()
    {
    }

    public RPSArJob(LinuxBaseJobArg jobArg)
    {
        // On the Linux path, this server's own identity comes from the local server info. The
        // local agent named in the argument acts as proxy, while carrying the source node's UUID
        // and name.
        RPSD2DServerInfo localHost = RPSCommonFunction.getInstance().GetRPSRole().getLocalServerInfo();
        this.rpsuuid = localHost.getClientUUID();
        this.rpsServerName = localHost.GetD2DName();
        this.d2dServerName = jobArg.getD2dServerName();
        this.d2duuid = jobArg.getD2dServerUUID();
        this.policyID = jobArg.getPolicyUUID();
        this.dataStoreID = jobArg.getDataStoreUUID();
        this.dataStoreName = jobArg.getDataStoreName();
        this.isVM = jobArg.isVM();
        this.jobType = jobArg.getJobType();
        this.jobID = jobArg.getJobId();
        this.shrmemid = jobArg.getJobId();
        this.isManual = jobArg.isManual();

        // The argument's job UUID serves both as the identity and as the UUID used to cancel and
        // monitor the job.
        this.jobIdentity = this.jobUUID = jobArg.getJobuuid();
        this.isLinux = true;
        arProxy = new RPSD2DServerInfo();
        arProxy.SetD2DName(jobArg.getLocalD2DName());
        arProxy.setClientUUID(this.d2duuid);
        arProxy.setClientName(this.d2dServerName);
        arProxy.SetD2DProtocol(jobArg.getLocalD2DProtocol());
        arProxy.SetD2DPort(jobArg.getLocalD2DPort());
        arProxy.SetLoginUUID(jobArg.getD2dLoginUUID());
        arProxy.setLinuxNode(isLinux);
        arProxy.setJobUUID(jobUUID);
        arProxy.setD2dIPList(jobArg.getIpList());
        this.jobPhase = 0L;
    }

    public RPSD2DServerInfo getArProxy()
    {
        return this.arProxy;
    }

    @Override
    public long launchJob()
    {
        // If the read/write lock shared with DN jobs cannot be taken, nothing is launched and the
        // lock error code is returned.
        if (!tryRWLockBetweenDNJobAndOtherJobs())
	    {
	    	return ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS;
	    }
        return RPSArService.getInstance().launchArJob(jobID, rpsServerName, rpsuuid, d2dServerName, d2duuid, dataStoreID, arProxy);
    }

    @Override
    public long cancelJob(int reason)
    {
        return RPSArService.getInstance().cancelArJob(arProxy, jobUUID, reason);
    }

    @Override
    protected void afterComplete(FlashJobMonitor jobMonitor)
    {
    }

    @Override
    protected boolean enableEmailAlert(RpsEmailAlertSettings emailAlertSetting, FlashJobMonitor jobMonitor, boolean missedSource)
    {
        return false;
    }

    /** A Linux server reports no monitors: its job's listed monitor is only the last read, so each poll asks the server. */
    @Override
    protected FlashJobMonitor getJobMonitor(FlashJobMonitor[] jobMonitors)
    {
        return arProxy.isLinuxNode() ? null : super.getJobMonitor(jobMonitors);
    }

    @Override
    protected FlashJobMonitor getJobMonitorFromProxy()
    {
        // Asks the proxy for this job's monitor by jobUUID on each poll.
        return RPSJobMonitorService.getInstance().getArMonitorFromProxy(arProxy, jobUUID);
    }
}
