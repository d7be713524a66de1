/*
 * Job entry points that this server calls on an agent's main service. A caller gets the port from
 * WebServiceFactory.getD2DServiceProxy and logs in with validateUserByUUID. Because the port keeps
 * its HTTP session, the job calls that follow pass. Each *Now method and convertNow takes a job
 * argument object and returns a long. Cancellations carry an int reason code, per job or for every
 * job of a node. The regular catalog script calls work together: list the file names for a server
 * and node, then fetch each one or delete it by that same name.
 */
package com.ca.arcflash.webservice;

import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.job.rps.ArchiveJobArg;
import com.ca.arcflash.webservice.data.job.rps.BackupJobArg;
import com.ca.arcflash.webservice.data.job.rps.CatalogJobArg;
import com.ca.arcflash.webservice.data.job.rps.ConversionJobArg;
import com.ca.arcflash.webservice.data.job.rps.CopyJobArg;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;
import com.ca.arcflash.webservice.data.job.rps.RestoreJobArg;

import java.util.List;

import javax.jws.WebService;

/** The agent's main web service, as this server calls it to run the jobs of its nodes. */
@WebService
public interface IFlashService_R16_5 extends IFlashCommonService {
	/**
	 * Redeclared here so this interface lists the log-in alongside the calls that depend on it.
	 */
	int validateUserByUUID(String uuid);

	long backupNow(BackupJobArg arg);

	long restoreNow(RestoreJobArg arg);

	long copyNow(CopyJobArg arg);

	long archiveNow(ArchiveJobArg arg);

	long submitArchiveDeleteJob(ArchiveJobArg arg);

	long runCatalogNow(CatalogJobArg arg);

	/**
	 * Unlike runCatalogNow, this call returns nothing.
	 */
	void submitCatalogDependenceJob(CatalogJobArg arg);

	/** @return whether a merge may run once the agent's jobs of these plans are done */
	boolean canRunMergeAfterJobDone(String[] policyUUIDs, JobDependencySource source);

	/**
	 * vmInstanceUUID names which VM the job belongs to when the job id alone does not.
	 */
	int cancelJob4Reason(long jobId, int reason, String vmInstanceUUID);

	void cancelAllJobs4Reason(String nodeUUID, int reason);

	long convertNow(ConversionJobArg arg);

	long cancelReplication(String nodeUUID);

	long createSessionBitmap(String nodeUUID);

	/** @return names of the regular catalog job scripts the agent keeps for this server and node */
	List<String> getRegularCatalogJobScriptFiles(String rpsName, String rpsUUID, String nodeUUID);

	/** @return the script's content, Base64 encoded */
	String getRegularCatalogJobScript(String fileName);

	/**
	 * Takes a name that getRegularCatalogJobScriptFiles returned.
	 */
	void deleteRegularCatalogJobScript(String fileName);

	/** @param vmInstanceUUID the VM's node UUID, or null for a physical node */
	void updatePolicy(RpsPolicy4D2D policy, String vmInstanceUUID);
}
