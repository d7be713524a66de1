/*
 * Declares the Linux backup server calls this server makes. They cover a login by user and
 * password that returns a key or a login by that key, then starting, cancelling, listing and
 * following jobs, and preparing and launching a job by data store and node.
 */
package com.ca.arcserve.linuximaging.webservice;

import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncJobMonitor;

import javax.jws.WebService;

/** The Linux backup server's web service, as this server calls it to run Linux nodes' jobs. */
@WebService
public interface ILinuximagingService {
	/** Logs the caller's session in; @return the server's login key */
	String validateUser(String user, String password);

	/** Logs the caller's session in with the server's login key; @return 0 */
	int validateByKey(String key);

	/** @param jobArgXml the job's arguments as XML; @return the job id */
	long runJobForRps(String jobArgXml);

	/**
	 * The job is named here by its UUID, not by the long id that runJobForRps returns.
	 */
	int cancelJobForRps(String jobUUID, int reason);

	JobStatus[] getRunningJobStatusList();

	void prepareArJob(String rpsServerName, String dataStoreUUID, String nodeName);

	/** @return the job's UUID on the Linux backup server */
	String launchRpsArJob(String rpsServerName, String dataStoreUUID, String nodeName, String jobUUID);

	SyncJobMonitor getSyncJobMonitor(String jobUUID);
}
