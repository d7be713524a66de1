/*
 * Runs a job that purges a list of nodes from a data store. execute reads the data store,
 * destination credentials (decrypting the password), version and per-node script info from the job
 * data map. It reduces each entry of the "nodes" list to a node UUID in nodesUUID and then calls
 * run(). launchJob takes the read/write lock that delete-nodes jobs share with other jobs, builds
 * a JDeleteNodesJobScript from the fields set in execute and returns the service's launch result.
 * getRPSJobContext records the data store, job ID and purged nodes; flushJobToDisk serializes that
 * context to a file and removeJobFromDisk deletes the file. Email alerts are off, and getObservers
 * returns null.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSContext;
import com.ca.arcflash.rps.jni.model.JDeleteNodesJobScript;
import com.ca.arcflash.rps.webservice.data.policy.RpsEmailAlertSettings;
import com.ca.arcflash.rps.webservice.service.RPSDeleteNodesService;
import com.ca.arcflash.webservice.data.FlashJobMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class RPSDeleteNodesJob extends AbstractRPSJob {
	private static final Logger logger = Logger.getLogger(RPSDeleteNodesJob.class);

	private static final Observer[] observers = null;

	private String userName;
	private String password;
	private String destination;
	private long version;
	private List<JDeleteNodesJobScript.NodeInfo> nodeInfo4JobScript;

	public RPSDeleteNodesJob() {
		// The job type is fixed in the constructor, so it is already set before execute or any
		// launch runs.
		jobType = 51L;
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {

			JobDataMap dataMap = context.getJobDetail().getJobDataMap();
			dataStoreID = dataMap.getString("dataStoreID");
			dataStoreName = dataMap.getString("dataStoreName");
			userName = dataMap.getString("userName");
			// The field keeps the decrypted password, which generateDeleteNodesJobScript puts
			// unchanged into the job script.
			password = RPSCommonUtil.decryptStr(dataMap.getString("password"));
			destination = dataMap.getString("destination");
			version = dataMap.getLong("version");
			nodeInfo4JobScript = (ArrayList<JDeleteNodesJobScript.NodeInfo>) dataMap.get("nodeInfo4JobScript");

			List<String> nodes = (List<String>) dataMap.get("nodes");
			// A null "nodes" entry makes this loop throw, and the catch below handles that like
			// any other failure.
			for (String node : nodes) {
				String d2dUUID = StringUtil.getD2DUUIDFromFullDestination(node);
				// When no UUID can be taken from the full destination, the helper returns an empty
				// string and the raw entry is stored instead; otherwise only the extracted UUID is
				// stored.
				if (d2dUUID.equals("")) {
					nodesUUID.add(node);
				} else {
					nodesUUID.add(d2dUUID);
				}
			}

			run();
		} catch (Throwable e) {
			// Any failure while reading the data map or running the job is logged, the lock is
			// released and the scheduler is told.
			logger.error("Delete nodes job execute failed on data store: " + dataStoreName, e);
			releaseJobLock();
			// The cause is wrapped and rethrown so the scheduler records the execution as failed.
			throw new JobExecutionException(e);
		}
	}

	 @Override
	 public long launchJob() {
		if(!tryRWLockBetweenDNJobAndOtherJobs()) 
		 {
			 return ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS; 
		 }
		
		 // The base launch runs only after the read/write lock is held and before the script is
		 // built.
		 super.launchJob();
		 return RPSDeleteNodesService.getInstance().launchDeleteNodesJob(generateDeleteNodesJobScript());
	 }

	@Override
	protected void afterComplete(FlashJobMonitor jobMonitor) {
	}

	@Override
	public void afterLaunchFailed(long errorCode) {
		super.afterLaunchFailed(errorCode);
	}

	@Override
	protected boolean enableEmailAlert(RpsEmailAlertSettings settings, FlashJobMonitor jm, boolean isMissedJob) {
		return false;
	}

	@Override
	protected Observer[] getObservers() {
		return observers;
	}

	public JDeleteNodesJobScript generateDeleteNodesJobScript() {
		JDeleteNodesJobScript jobScript = new JDeleteNodesJobScript();
		// Apart from the RPS node ID read from configuration, every value comes from fields set in
		// execute plus jobID, so this needs execute to have run first.
		jobScript.setRPSUUID(RPSConfiguration.getRPSNodeID());
		jobScript.setDataStoreUUID(dataStoreID);
		jobScript.setDestinationPassword(password);
		jobScript.setDestinationPath(destination);
		jobScript.setDestinationUserName(userName);
		jobScript.setJobID(jobID);
		jobScript.setVersion(version);
		jobScript.setNodeList(nodeInfo4JobScript);
		return jobScript;
	}

	@Override
	public void flushJobToDisk(String filePath) {
		try {
			RPSContext context = RPSContext.newInstance(RPSJobContext.class);
			context.serializedToDisk(getRPSJobContext(), filePath);
		} catch (Throwable t) {
			// Serialization errors are only logged, so the caller gets no sign that nothing was
			// written.
			logger.error("Failed to serialize the job to disk");
		}
	}

	@Override
	protected com.ca.arcflash.rps.webservice.scheduler.RPSJobContext getRPSJobContext() {
		com.ca.arcflash.rps.webservice.scheduler.RPSJobContext context = new com.ca.arcflash.rps.webservice.scheduler.RPSJobContext();
		context.setDataStoreID(dataStoreID);
		context.setJobID(jobID);
		context.setPurgedNodes(nodesUUID);
		return context;
	}

	@Override
	public String getJobIdentity() {
		// The job ID in decimal text serves as the identity.
		return jobID + "";
	}

	@Override
	public void removeJobFromDisk(String filePath) {
		File file = new File(filePath);
		// Missing paths and directories are left alone; only an existing regular file is deleted.
		if (file.exists() && file.isFile()) {
			file.delete();
		}
	}

	@Override
	protected void initRPSInfoFromJobMonitor(FlashJobMonitor jJM) {
		// A server name that is already set is kept; only an empty or null one is taken from the
		// monitor.
		if (StringUtil.isEmptyOrNull(d2dServerName)) {
			d2dServerName = jJM.getD2dServerName();
		}
	}
}
