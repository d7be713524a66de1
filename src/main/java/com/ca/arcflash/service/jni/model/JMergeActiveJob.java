/*
 * Plain bean pairing a job's id and type with its node id and VM instance UUID, all set without
 * checks.
 */
package com.ca.arcflash.service.jni.model;

/** A merge job the native side is running. */
public class JMergeActiveJob {
	private long jobId;
	private long jobType;
	private String d2dID;
	/**
	 * Stays null unless set.
	 */
	private String vmInstanceUUID;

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

	public String getD2dID() {
		return d2dID;
	}

	public void setD2dID(String d2dID) {
		this.d2dID = d2dID;
	}

	public String getVmInstanceUUID() {
		return vmInstanceUUID;
	}

	public void setVmInstanceUUID(String vmInstanceUUID) {
		this.vmInstanceUUID = vmInstanceUUID;
	}

}
