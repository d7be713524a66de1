/*
 * Plain bean holding a job id, type code, time and message, all set through setters with no
 * checks.
 */
package com.ca.arcflash.service.jni.model;

/** One activity log entry read back from the native log; time is epoch milliseconds. */
public class JActivityLog {
	private long jobID;
	/**
	 * An int code that this class does not interpret.
	 */
	private int type;
	private long time;
	private String message;

	public long getJobID() {
		return jobID;
	}

	public void setJobID(long jobID) {
		this.jobID = jobID;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
