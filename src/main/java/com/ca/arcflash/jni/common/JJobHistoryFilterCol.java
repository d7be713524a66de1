/*
 * Mutable query filter whose string fields are open while null and whose two numeric fields are
 * open while -1, the value they start at.
 */
package com.ca.arcflash.jni.common;

/**
 * Filter of a native job history query: a row matches when every set field equals its own (the
 * data store is the row's source or target one); null and -1 leave a field open, so a new filter
 * takes all rows.
 */
public class JJobHistoryFilterCol {
	private String agentId;
	private String planUUID;
	private String dataStoreUUID;
	/**
	 * Because -1 means "any", a type or status of -1 itself cannot be selected. Setting 0 matches
	 * only rows with code 0.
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
