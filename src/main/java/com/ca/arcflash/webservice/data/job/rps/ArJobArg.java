/*
 * Carries what an assured recovery proxy is told about one job: the numeric job id and its UUID,
 * the names and UUIDs of the two servers, the data store, the task, an optional manual run UUID
 * and a launch type. JAXB binds the fields themselves, not the accessors, so a field's name is its
 * XML element name and renaming one changes the XML. Nothing here checks that the values are
 * present or agree with each other.
 */
package com.ca.arcflash.webservice.data.job.rps;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Argument of an assured recovery job sent to its proxy. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ArJobArg implements Serializable {
	/**
	 * Java serialization compares this number when reading, so changing it makes streams written
	 * before the change fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 2610425092L;
	private long jobID;
	private String jobUUID;
	private String rpsServerName;
	private String rpsServerUUID;
	private String d2dServerName;
	private String d2dServerUUID;
	private String dataStoreUUID;
	private String taskUUID;
	private String manualARUUID;
	/**
	 * No launch type constants are defined here, and the field is 0 until set, so 0 also means
	 * never set.
	 */
	private int arLaunchType;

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

	public String getRpsServerUUID() {
		return rpsServerUUID;
	}

	public void setRpsServerUUID(String rpsServerUUID) {
		this.rpsServerUUID = rpsServerUUID;
	}

	public String getD2dServerName() {
		return d2dServerName;
	}

	public void setD2dServerName(String d2dServerName) {
		this.d2dServerName = d2dServerName;
	}

	public String getD2dServerUUID() {
		return d2dServerUUID;
	}

	public void setD2dServerUUID(String d2dServerUUID) {
		this.d2dServerUUID = d2dServerUUID;
	}

	public String getDataStoreUUID() {
		return dataStoreUUID;
	}

	public void setDataStoreUUID(String dataStoreUUID) {
		this.dataStoreUUID = dataStoreUUID;
	}

	public String getTaskUUID() {
		return taskUUID;
	}

	public void setTaskUUID(String taskUUID) {
		this.taskUUID = taskUUID;
	}

	public String getManualARUUID() {
		return manualARUUID;
	}

	public void setManualARUUID(String manualARUUID) {
		this.manualARUUID = manualARUUID;
	}

	public int getArLaunchType() {
		return arLaunchType;
	}

	public void setArLaunchType(int arLaunchType) {
		this.arLaunchType = arLaunchType;
	}
}
