/*
 * Carries what a conversion or virtual standby proxy is told about one job: numeric id and UUID,
 * the two server names, the agent's UUID in d2duuid and the task, with JAXB binding the fields
 * directly.
 */
package com.ca.arcflash.webservice.data.job.rps;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Argument of a conversion or virtual standby job sent to its proxy. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ConversionJobArg implements Serializable {
	private static final long serialVersionUID = 1449638552L;
	private long jobID;
	private String jobUUID;
	private String rpsServerName;
	private String d2dServerName;
	/**
	 * Unlike ArJobArg there is no separate server UUID pair or data store UUID; this single UUID
	 * is the only node identifier carried.
	 */
	private String d2duuid;
	private String taskUUID;

	public long getJobID() {
		return jobID;
	}

	public void setJobID(long jobID) {
		this.jobID = jobID;
	}

	public String getJobUUID() {
		return jobUUID;
	}

	public void setJobUUID(String jobUUID) {
		this.jobUUID = jobUUID;
	}

	public String getRpsServerName() {
		return rpsServerName;
	}

	public void setRpsServerName(String rpsServerName) {
		this.rpsServerName = rpsServerName;
	}

	public String getD2dServerName() {
		return d2dServerName;
	}

	public void setD2dServerName(String d2dServerName) {
		this.d2dServerName = d2dServerName;
	}

	public String getD2duuid() {
		return d2duuid;
	}

	public void setD2duuid(String d2duuid) {
		this.d2duuid = d2duuid;
	}

	public String getTaskUUID() {
		return taskUUID;
	}

	public void setTaskUUID(String taskUUID) {
		this.taskUUID = taskUUID;
	}
}
