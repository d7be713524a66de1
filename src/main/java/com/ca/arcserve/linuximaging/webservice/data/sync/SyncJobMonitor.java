/*
 * Reports one job's id, its numeric status and whether it has finished, as getSyncJobMonitor
 * returns it.
 */
package com.ca.arcserve.linuximaging.webservice.data.sync;

import java.io.Serializable;

/** The monitor of a job on the Linux backup server, as synchronized: what this server follows a job by. */
public class SyncJobMonitor implements Serializable {
	private static final long serialVersionUID = 1L;
	private long jobId;
	private long jobStatus;
	/**
	 * False by default, so a monitor built without setting it reads as not finished.
	 */
	private boolean finished;

	public long getJobId() {
		return jobId;
	}

	public void setJobId(long jobId) {
		this.jobId = jobId;
	}

	public long getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(long jobStatus) {
		this.jobStatus = jobStatus;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}
}
