/*
 * Declares the native operations every server facade offers: job ids, job monitors, activity log
 * pages, dropping a remote connection and the display language.
 */
package com.ca.arcflash.service;

import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.jni.model.JActivityLogResult;

/** Native operations common to the servers; RPSNativeFacade adds the RPS ones. */
public interface BaseNativeFacade {

	/** A new job id from the native job id counter. */
	long getJobID();

	/** @return a handle to the monitor of the job, 0 on failure */
	long createJobMonitor(long jobID);

	/** A page of the activity log of a job (job 0: all jobs) of an agent ("" for all). */
	JActivityLogResult getRPSJobActivityLogs(long jobid, String agentId, int start, int pageSize);

	/**
	 * Drops the connection made to the path with the account, and throws when the engine cannot.
	 */
	void disconnectRemotePath(String path, String domain, String user, String password, boolean force) throws ServiceException;

	/** The display language of the server, e.g. "en" or "ja_JP". */
	String getDisplayLanguage();
}
