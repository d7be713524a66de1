/*
 * Flat mutable bean for one job history row: who ran the job, where its data went from and to,
 * which plan it belongs to, and when and how it ended. JJobHistoryResult carries pages of these
 * rows, and the agent, plan, data store, type and status that JJobHistoryFilterCol tests are all
 * fields here.
 */
package com.ca.arcflash.jni.common;

/** One job history row written and read by the native side; times are epoch milliseconds as text. */
public class JJobHistory {
	/**
	 * The numeric fields are primitives, so an unset one reads as 0 rather than as absent, while
	 * unset strings read as null.
	 */
	private long jobId;
	private long jobType;
	private String serverId;
	private String agentId;
	private String agentName;
	/**
	 * The source and target sides mirror each other: an RPS id, a data store UUID and a data store
	 * version each appear once per side.
	 */
	private String sourceRPSId;
	private String targetRPSId;
	private String sourceDataStoreUUID;
	private long sourceDataStoreVersion;
	private String targetDataStoreUUID;
	private long targetDataStoreVersion;
	private String planUUID;
	private String targetPlanUUID;
	/**
	 * The times are text, so parse them as numbers before ordering them; as strings, "999" sorts
	 * after "1000".
	 */
	private String jobUTCStartTime;
	private String jobUTCEndTime;
	/**
	 * Held as a plain long with no decoding here; a filter treats -1 as matching any status.
	 */
	private long jobStatus;
	private String destinationId;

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

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public String getAgentName() {
		return agentName;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public String getSourceRPSId() {
		return sourceRPSId;
	}

	public void setSourceRPSId(String sourceRPSId) {
		this.sourceRPSId = sourceRPSId;
	}

	public String getTargetRPSId() {
		return targetRPSId;
	}

	public void setTargetRPSId(String targetRPSId) {
		this.targetRPSId = targetRPSId;
	}

	public String getSourceDataStoreUUID() {
		return sourceDataStoreUUID;
	}

	public void setSourceDataStoreUUID(String sourceDataStoreUUID) {
		this.sourceDataStoreUUID = sourceDataStoreUUID;
	}

	public long getSourceDataStoreVersion() {
		return sourceDataStoreVersion;
	}

	public void setSourceDataStoreVersion(long sourceDataStoreVersion) {
		this.sourceDataStoreVersion = sourceDataStoreVersion;
	}

	public String getTargetDataStoreUUID() {
		return targetDataStoreUUID;
	}

	public void setTargetDataStoreUUID(String targetDataStoreUUID) {
		this.targetDataStoreUUID = targetDataStoreUUID;
	}

	public long getTargetDataStoreVersion() {
		return targetDataStoreVersion;
	}

	public void setTargetDataStoreVersion(long targetDataStoreVersion) {
		this.targetDataStoreVersion = targetDataStoreVersion;
	}

	public String getPlanUUID() {
		return planUUID;
	}

	public void setPlanUUID(String planUUID) {
		this.planUUID = planUUID;
	}

	public String getTargetPlanUUID() {
		return targetPlanUUID;
	}

	public void setTargetPlanUUID(String targetPlanUUID) {
		this.targetPlanUUID = targetPlanUUID;
	}

	public String getJobUTCStartTime() {
		return jobUTCStartTime;
	}

	/**
	 * The time setters store the given text without checking it, so an empty or non-numeric value
	 * is kept as is.
	 */
	public void setJobUTCStartTime(String jobUTCStartTime) {
		this.jobUTCStartTime = jobUTCStartTime;
	}

	public String getJobUTCEndTime() {
		return jobUTCEndTime;
	}

	public void setJobUTCEndTime(String jobUTCEndTime) {
		this.jobUTCEndTime = jobUTCEndTime;
	}

	public long getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(long jobStatus) {
		this.jobStatus = jobStatus;
	}

	public String getDestinationId() {
		return destinationId;
	}

	public void setDestinationId(String destinationId) {
		this.destinationId = destinationId;
	}

}
