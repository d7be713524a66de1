/*
 * Serializable JAXB bean of five optional filter fields: three string ids and two long codes.
 */
package com.ca.arcflash.webservice.data.job.history;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Filter of a job history query: null and -1 leave a field open. */
@XmlAccessorType(XmlAccessType.FIELD)
public class FlashJobHistoryFilter implements Serializable {
	private static final long serialVersionUID = 3201523877L;
	/**
	 * These start null, and the setters accept null or any string without checks.
	 */
	private String agentId;
	private String planUUID;
	private String dataStoreUUID;
	/**
	 * Initialized to -1, so a filter built with the no-arg constructor, as JAXB builds it, starts
	 * with both codes open, and fields missing from the XML keep -1; passing -1 to a setter opens
	 * that field again.
	 */
	private long jobType = -1;
	private long jobStatus = -1;

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public String getPlanUUID() {
		return planUUID;
	}

	public void setPlanUUID(String planUUID) {
		this.planUUID = planUUID;
	}

	public String getDataStoreUUID() {
		return dataStoreUUID;
	}

	public void setDataStoreUUID(String dataStoreUUID) {
		this.dataStoreUUID = dataStoreUUID;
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
