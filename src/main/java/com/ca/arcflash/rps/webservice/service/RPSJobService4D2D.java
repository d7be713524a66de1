/*
 * Launches and cancels data protection jobs for agents from the recovery point server side. The
 * submit methods wrap an argument in a scheduler job object and run it in the calling thread. The
 * launch methods find the agent, get a web service proxy from D2DServiceProxyManager and pass the
 * argument to the agent's matching call. Agents are found in two ways: checkD2D asks the server
 * role by data store and agent UUID, while getD2DServerInfo4Job builds the info straight from
 * fields in the argument. Most failures come back as -1, and the class keeps no state beyond its
 * single, eagerly created instance.
 */
package com.ca.arcflash.rps.webservice.service;

import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.common.RPSRole;
import com.ca.arcflash.rps.webservice.data.RPSJobInfo;
import com.ca.arcflash.rps.webservice.registration.RPSRegInfo;
import com.ca.arcflash.rps.webservice.registration.RPSRegistration;
import com.ca.arcflash.rps.webservice.scheduler.InstantVMJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSArchiveJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSBMRJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSBackupJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSBaseClientJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSCatalogJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSCopyJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSJobQueue;
import com.ca.arcflash.rps.webservice.scheduler.RPSRestoreJob;
import com.ca.arcflash.rps.webservice.util.D2DServiceProxyManager;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.spog.client.impl.SpogClientBuilder;
import com.ca.arcflash.webservice.IFlashService_R16_5;
import com.ca.arcflash.webservice.IInstantVMService;
import com.ca.arcflash.webservice.data.job.rps.ArchiveJobArg;
import com.ca.arcflash.webservice.data.job.rps.BackupJobArg;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArg;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArgWithSourceInfo;
import com.ca.arcflash.webservice.data.job.rps.CatalogJobArg;
import com.ca.arcflash.webservice.data.job.rps.CopyJobArg;
import com.ca.arcflash.webservice.data.job.rps.IVMJobArg;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;
import com.ca.arcflash.webservice.data.job.rps.RestoreJobArg;

import java.net.ConnectException;
import java.net.URL;

import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;

public class RPSJobService4D2D {
	private static final Logger logger = Logger
			.getLogger(RPSJobService4D2D.class);

	/**
	 * Created when the class loads; the private constructor leaves getInstance as the only way to
	 * reach it.
	 */
	private static RPSJobService4D2D INSTANCE = new RPSJobService4D2D();

	private RPSJobService4D2D() {
	}

	public static RPSJobService4D2D getInstance() {
		return INSTANCE;
	}

	/**
	 * Runs the backup job in the caller's thread and returns a constant 0 once run finishes, not a
	 * value from the job; a ServiceException from the job reaches the caller.
	 */
	public long submitBackup(BackupJobArg arg) throws ServiceException {
		RPSBackupJob job = new RPSBackupJob(arg);
		job.run();
		return 0L;
	}

	public long submitInstantVM(IVMJobArg arg) throws ServiceException {
		InstantVMJob job = new InstantVMJob(arg);
		job.run();
		return 0L;
	}

	/**
	 * Picks the job class by the argument's runtime type, testing restore, then copy, then
	 * archive. Any other argument, including null, runs as a plain RPSBaseClientJob.
	 */
	public void submitJob(BaseJobArg arg) {
		if(arg instanceof RestoreJobArg)
			new RPSRestoreJob(arg).run();
		else if(arg instanceof CopyJobArg)
			new RPSCopyJob(arg).run();
		else if(arg instanceof ArchiveJobArg)
			new RPSArchiveJob(arg).run();
		else
			new RPSBaseClientJob(arg).run();
	}

	/**
	 * Unlike the other submit methods, this returns the value from the BMR job's own submit call
	 * instead of a fixed 0.
	 */
	public long submitBMR(BaseJobArg arg) {
		RPSBMRJob job = new RPSBMRJob(arg);
		return job.submit();
	}

	public long submitCatalog(CatalogJobArg arg) throws ServiceException {
		RPSCatalogJob job = new RPSCatalogJob(arg);
		job.run();
		return 0L;
	}

	/**
	 * Builds a BackupJobArg from the scheduled job info, tags it with the make-up backup detail
	 * group and name, and passes it to the overload above. A ServiceException there is logged and
	 * turned into -1, so callers see 0 on success and -1 on failure.
	 */
	public long submitBackup(RPSJobInfo context) {
		BackupJobArg jobArg = new BackupJobArg();
		jobArg.setD2dServerName(context.getD2dServerName());
		jobArg.setD2dServerUUID(context.getD2duuid());
		jobArg.setDataStoreUUID(context.getDataStoreUUID());
		jobArg.setPolicyUUID(context.getPolicyUUID());
		jobArg.setJobType(context.getJobType());
		jobArg.setJobMethod(context.getJobMethod());
		jobArg.setJobDetailGroup("ScheduleMakeupBackup");
		jobArg.setJobDetailName("ScheduleMakeupBackupJob");

		jobArg.setDataStoreName(context.getDataStoreName());
		try {
			return submitBackup(jobArg);
		} catch (ServiceException e) {
			logger.error("Failed to submit backup", e);
		}
		return -1L;
	}

	/**
	 * checkD2D runs outside the try, so its WebServiceException for a missing proxy reaches the
	 * caller. A null from it (agent unknown to the role) gives -1. Errors from backupNow are
	 * logged and rethrown, not mapped to -1.
	 */
	public long launchBackup(BackupJobArg arg) {
		IFlashService_R16_5 client = checkD2D(arg);
		if (client == null)
			return -1L;

		try {
			logger.info("Run backup job for " + arg.getD2dServerName());
			return client.backupNow(arg);
		} catch (WebServiceException e) {
			logger.error("Failed to submit backup to d2d", e);
			throw e;
		}
	}
	
	/**
	 * Finds the agent from the argument's own fields rather than through the server role, then
	 * asks that agent's instant VM service to start the job. A missing proxy or a failed call
	 * reaches the caller as WebServiceException.
	 */
	public long launchInstantVM(IVMJobArg rpsJob){
		logger.info("start to launchInstantVM():" +rpsJob.getInstantVMConfig().getIVMJobUUID());
    	RPSD2DServerInfo d2d = getD2DServerInfo4Job(rpsJob);
    	
    	if(d2d == null)
    	{
    		// The message names the first instant VM node's host, so this line expects the config
    		// to hold at least one node.
    		logger.error("Failed to find D2D information for "+rpsJob.getInstantVMConfig().getInstantVMNodes().get(0).getNodeHostname());
    	}

		IInstantVMService client = D2DServiceProxyManager.getInstantVMService(d2d);
        if (client == null) {
        	logger.error("Failed to get the D2D service client, return");
            throw new WebServiceException("Failed to get client", new ConnectException());
        }
        
		try {
			logger.info("[IVM]connect to Agent " + d2d.GetD2DName() + "[" + d2d.GetLoginUUID()+"] to launch Start IVM Job: " + rpsJob.getInstantVMConfig().getIVMJobUUID());	
			return client.startInstantVMFromRPS(rpsJob);

		} catch (WebServiceException e) {
			logger.error("Failed to submit instantvm job to d2d", e);
			throw e;
		}
	}

	/**
	 * Finds the agent from the argument's fields. Any WebServiceException, whether from the proxy
	 * lookup or from restoreNow, is logged and gives -1; a missing proxy also gives -1, without a
	 * log.
	 */
	public long launchRestore(RestoreJobArg arg) {
		try {
			logger.info("Run restore job for " + arg.getD2dServerName());
			RPSD2DServerInfo d2d = getD2DServerInfo4Job(arg);
			IFlashService_R16_5 client = D2DServiceProxyManager.getD2DServiceClient(d2d);
			if (client == null) {
				return -1L;
			}
			// Runs only for restores that carry gateway info while the server is centrally
			// managed. It works out the gateway base URI and logs in to the site, storing the
			// token on the argument. A failure here is logged, and the restore still goes out with
			// whatever gateway fields were set before it.
			if(arg.getSpogInfo()!=null && RPSCommonUtil.isManageBySpog()){
				RPSRegInfo reginfo =RPSRegistration.getInstance().getRPSRegInfo();
				URL wsdl = null;
				try {
					wsdl = new URL(reginfo.getRpsAppWSDL());
					String baseuri=reginfo.getRpsAppWSDL().substring(0, reginfo.getRpsAppWSDL().indexOf(wsdl.getPath()));
					baseuri+="/api";
					arg.getSpogInfo().setGatewayBaseUri(baseuri);
					String loginToken = SpogClientBuilder.getSiteProxyClient(baseuri, reginfo.getSiteId(), reginfo.getSiteSecret())
							.loginSite(reginfo.getSiteId(), reginfo.getSiteSecret());
					arg.getSpogInfo().setGatewayLoginToken(loginToken);
				} catch (Exception e) {
					logger.error("Invalid url"+e.getMessage());
					if(logger.isDebugEnabled())
						logger.debug("Invalid url"+e.getMessage(), e);
				}
				
				logger.info("Going to submit restore job for spog");
			}
			return client.restoreNow(arg);
		} catch (WebServiceException e) {
			logger.error("Failed to submit restore to d2d", e);
		}
		return -1L;
	}

	/**
	 * Uses the same argument-based lookup as restore; a missing proxy and a failed call both end
	 * as -1.
	 */
	public long launchCopy(CopyJobArg arg) {
		try {
			logger.info("Run copy job for " + arg.getD2dServerName());
			RPSD2DServerInfo d2d = getD2DServerInfo4Job(arg);
			IFlashService_R16_5 client = D2DServiceProxyManager.getD2DServiceClient(d2d);
			if (client == null) {
				return -1L;
			}
			return client.copyNow(arg);
		} catch (WebServiceException e) {
			logger.error("Failed to submit backup to d2d", e);
			return -1L;
		}
	}

	/**
	 * Catalog, archive and file archive share one shape. checkD2D may throw when the proxy is
	 * missing, or return null when the agent is unknown, which gives -1. A failed agent call is
	 * logged and also gives -1.
	 */
	public long launchCatalog(CatalogJobArg arg) {
		IFlashService_R16_5 client = checkD2D(arg);
		if (client == null)
			return -1L;

		try {
			logger.info("Run catalog job for " + arg.getD2dServerName());
			return client.runCatalogNow(arg);
		} catch (WebServiceException e) {
			logger.error("Failed to submit backup to d2d", e);
			return -1L;
		}
	}
	
	public long launchArchive(ArchiveJobArg arg) {
		IFlashService_R16_5 client = checkD2D(arg);
		if (client == null)
			return -1L;

		try {
			logger.info("Run archive job for " + arg.getD2dServerName());
			return client.archiveNow(arg);
		} catch (WebServiceException e) {
			logger.error("Failed to submit backup to d2d", e);
			return -1L;
		}
	}
	
	/**
	 * Sends the archive argument to the agent's archive-delete call rather than to archiveNow.
	 */
	public long launchFileArchive(ArchiveJobArg arg) {
		IFlashService_R16_5 client = checkD2D(arg);
		if (client == null)
			return -1L;

		try {
			logger.info("Run file archive job for " + arg.getD2dServerName());
			return client.submitArchiveDeleteJob(arg);
		} catch (WebServiceException e) {
			logger.error("Failed to submit file archive to d2d", e);
			return -1L;
		}
	}

	/**
	 * Asks the agent whether merge may run once the listed policies' jobs are done. If the role
	 * doesn't know the agent or the call fails, the answer is true, so merge is not held back; a
	 * missing proxy still throws from checkD2D.
	 */
	public boolean canRunMerge4D2D(BaseJobArg jobArg, String[] policyUUIds,
			JobDependencySource source) {
		IFlashService_R16_5 client = checkD2D(jobArg);
		if (client == null)
			return true;

		try {
			return client.canRunMergeAfterJobDone(policyUUIds, source);
		} catch (WebServiceException e) {
			logger.error("Failed to check for merge job running", e);
			return true;
		}
	}

	/**
	 * Copies connection and identity fields from the argument into a new server info without
	 * asking the role, so the result depends only on the argument.
	 */
	public RPSD2DServerInfo getD2DServerInfo4Job(
			BaseJobArgWithSourceInfo jobArg) {
		RPSD2DServerInfo d2d = new RPSD2DServerInfo();
		d2d.SetD2DName(jobArg.getLocalD2DName());
		d2d.SetD2DPort(jobArg.getLocalD2DPort());
		d2d.SetD2DProtocol(jobArg.getLocalD2DProtocol());
		d2d.SetLoginUUID(jobArg.getD2dLoginUUID());
		d2d.setVM(jobArg.isVM());
		
		d2d.setClientUUID(jobArg.getD2dServerUUID());
		d2d.setD2dIPList(jobArg.getIpList());

		// Job launcher values 3 and 5 map to protect type 3, and 4 and 6 map to protect type 4.
		// Any other launcher leaves the protect type at its default.
		if (jobArg.getJobLauncher() == 3L) d2d.setProtectType(3);
		else if (jobArg.getJobLauncher() == 4L) d2d.setProtectType(4);
		else if (jobArg.getJobLauncher() == 5L) d2d.setProtectType(3);
		else if (jobArg.getJobLauncher() == 6L) d2d.setProtectType(4);
		
		return d2d;
	}

	/**
	 * Fails in two ways with different effects. An agent the role can't find under the data store
	 * and agent UUIDs gives null, which callers treat as a soft failure. A found agent with no
	 * proxy throws WebServiceException wrapping ConnectException.
	 */
	private IFlashService_R16_5 checkD2D(BaseJobArg arg) {
		RPSRole role = RPSCommonFunction.getInstance().GetRPSRole();
		RPSD2DServerInfo d2d = role.getD2D(arg.getDataStoreUUID(),
				arg.getD2dServerUUID());
		if (d2d == null) {
			logger.error("Failed to find D2D information for "
					+ arg.getD2dServerName());
			return null;
		}

		IFlashService_R16_5 client = D2DServiceProxyManager.getD2DServiceClient(d2d);
		if (client == null) {
			logger.error("Failed to get the D2D service client, return");
			throw new WebServiceException("Failed to get client",
					new ConnectException());
		}
		return client;
	}

	/**
	 * Returns the agent's result, or -1 when the server is null, the proxy is missing or the call
	 * throws. The closing log line is written in every case except a missing proxy, which returns
	 * early.
	 */
	public int cancelJobs(RPSD2DServerInfo server,long rpsJobId,int reason,String vmInstanceUUID) {
		int result =  -1;
		if (server != null) {
			try {
				IFlashService_R16_5 client = D2DServiceProxyManager.getD2DServiceClient(server);
				if (client == null) {
					logger.error("Failed to get the D2D service client, return");
					return -1;
				}

				result = client.cancelJob4Reason(rpsJobId, reason,vmInstanceUUID);
			} catch(WebServiceException e) {
				logger.error("Failed to cancel job ."+rpsJobId);
			}
		}
		StringBuffer sb = new StringBuffer("Cancelled job");
		sb.append(rpsJobId);
		sb.append("server is ");
		sb.append(server != null ? server.getClientName() : null);
		logger.info(sb);
		return result;
	}

	/**
	 * Cancels the agent's jobs for the client UUID derived by RPSCommonUtil. A null agent, a
	 * missing proxy and a failed call are only logged, so the caller gets no signal.
	 */
	public void cancelAllJobs(RPSD2DServerInfo d2d, int reason) {
		if (d2d == null) {
			logger.error("D2D is null, will not cancel job for it");
			return;
		}

		try {
			IFlashService_R16_5 client = D2DServiceProxyManager.getD2DServiceClient(d2d);
			if (client == null) {
				logger.error("Failed to get the D2D service client, return");
				return;
			}

			String clientUUID = RPSCommonUtil.getClientUUID(d2d);
			logger.info("cancelAllJobs4Reason: " + clientUUID + ", " + reason);
			client.cancelAllJobs4Reason(clientUUID, reason);
		} catch(WebServiceException e) {
			logger.error("Failed to cancel job for " + d2d.getClientName(), e);
		}
	}
	
	/**
	 * Stops the instant VM job through the agent's instant VM service, passing true as the second
	 * argument; failures are only logged.
	 */
	public void cancelInstantVMJob(RPSD2DServerInfo d2d, int reason, String ivmJobUUID) {
		if (d2d == null) {
			logger.error("D2D is null, will not cancel job for it");
			return;
		}
		try {
			IInstantVMService client = D2DServiceProxyManager.getInstantVMService(d2d);
			if (client == null) {
				logger.error("Failed to get the D2D service client, return");
				return;
			}
	    	client.stopInstantVM(ivmJobUUID, true);
		} catch(WebServiceException e) {
			logger.error("Failed to cancel job for " + d2d.getClientName(), e);
		}
	}

	/**
	 * Looks up the running BMR job by agent UUID, job ID and data store UUID and returns its
	 * canRun. If no such job is running, the answer is 4.
	 */
	public long canBMRJobRun(BaseJobArg arg) {
		RPSBMRJob job = RPSJobQueue.getRunningBMRJob(arg.getD2dServerUUID(),
				arg.getJobId(), arg.getDataStoreUUID());
		if (job == null) {
			logger.info("can not get running BMR job [d2duuid = "
					+ arg.getD2dServerUUID() + ", jobId = " + arg.getJobId()
					+ "]");
			return 4L;
		}
		return job.canRun();
	}
}
