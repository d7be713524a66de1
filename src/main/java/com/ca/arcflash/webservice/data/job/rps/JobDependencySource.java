/*
 * Describes a finished job by client UUID, job type and job status so that IJobDependency.needRun
 * can decide on it.
 */
package com.ca.arcflash.webservice.data.job.rps;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A finished job that other jobs may depend on: node, job type and end status. */
@XmlAccessorType(XmlAccessType.FIELD)
public class JobDependencySource implements Serializable {
	private static final long serialVersionUID = 1138970545L;
	private String clientUUID;
	private long jobType;
	private long jobStatus;

	/**
	 * JAXB and bean code use this empty constructor; it leaves the UUID null and both longs 0.
	 */
	public JobDependencySource() {
	}

	/**
	 * Sets all three fields at once, in the order UUID, type, status.
	 */
	public JobDependencySource(String clientUUID, long jobType, long jobStatus) {
		this.clientUUID = clientUUID;
		this.jobType = jobType;
		this.jobStatus = jobStatus;
	}

	public String getClientUUID() {
		return clientUUID;
	}

	public void setClientUUID(String clientUUID) {
		this.clientUUID = clientUUID;
	}

	public long getJobType() {
		return jobType;
	}

	public void setJobType(long jobType) {
		this.jobType = jobType;
	}

	public long getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(long jobStatus) {
		this.jobStatus = jobStatus;
	}
}
