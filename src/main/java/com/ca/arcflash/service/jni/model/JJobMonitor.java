/*
 * Plain bean holding a job's id, type, phase, status, start time and elapsed time as longs, with
 * no validation in the setters.
 */
package com.ca.arcflash.service.jni.model;

/** Progress of a job, filled by the native side; times are epoch milliseconds. */
public class JJobMonitor {
	private long jobId;
	private long jobType;
	/**
	 * Phase and status are numeric codes that this class does not interpret.
	 */
	private long jobPhase;
	private long jobStatus;
	private long startTime;
	private long elapsedTime;

	public long getJobId() {
		return jobId;
	}

	public void setJobId(long jobId) {
		this.jobId = jobId;
	}

	public long getJobType() {
		return jobType;
	}

	public void setJobType(long jobType) {
		this.jobType = jobType;
	}

	public long getJobPhase() {
		return jobPhase;
	}

	public void setJobPhase(long jobPhase) {
		this.jobPhase = jobPhase;
	}

	public long getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(long jobStatus) {
		this.jobStatus = jobStatus;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

}
