/*
 * Describes one queued job, from node and data store IDs to its status and start time. equals and
 * hashCode use only the job type, d2duuid, dataStoreUUID and jobIdentity. The other fields, job ID
 * and status included, can change freely while the info sits in a hash-based collection.
 */
package com.ca.arcflash.rps.webservice.data;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A job in the job queue of a data store. Two infos are equal when node, data store, job type and
 * job identity are equal, so a status update built from those finds the queued entry whatever its
 * job ID and status.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RPSJobInfo {
	/**
	 * A new info starts at ToRun; nothing in this class moves it along, so callers set each
	 * status.
	 */
	public enum RPSJobStatus {
		ToRun, Running, Completed
	}

	private String d2dServerName;
	private String rpsServerName;
	private String d2duuid;
	private String rpsuuid;
	private String policyUUID;
	private String dataStoreUUID;
	private String dataStoreName;
	private String planUUID;
	private String targetPlanUUID;
	/**
	 * Part of equality: two jobs of the same type for the same node and data store differ only by
	 * this value, and two nulls count as equal.
	 */
	private String jobIdentity;
	private String jobQueueIdentity;
	private long jobType;
	private long jobId;
	private int jobMethod;
	private RPSJobStatus jobStatus = RPSJobStatus.ToRun;
	private Date startTime;

	public RPSJobInfo() {
	}

	/**
	 * Fills only the three fields that equals uses besides jobIdentity. That is enough to build a
	 * lookup key for a queued entry whose identity is also null.
	 */
	public RPSJobInfo(String d2duuid, String dataStoreUUID, long jobType) {
		this.d2duuid = d2duuid;
		this.dataStoreUUID = dataStoreUUID;
		this.jobType = jobType;
	}

	public RPSJobInfo(String d2dServerName, String rpsServerName, String d2duuid, String rpsuuid,
			String policyUUID, String dataStoreUUID, long jobType) {
		// Chains to the three-field constructor, so the key fields are set in one place.
		this(d2duuid, dataStoreUUID, jobType);
		this.d2dServerName = d2dServerName;
		this.rpsServerName = rpsServerName;
		this.rpsuuid = rpsuuid;
		this.policyUUID = policyUUID;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof RPSJobInfo))
			return false;
		RPSJobInfo i = (RPSJobInfo) o;
		// These are the keys a caller must leave unchanged while the info is in a HashSet or
		// HashMap, since hashCode reads the same four.
		return jobType == i.jobType && same(d2duuid, i.d2duuid) && same(dataStoreUUID, i.dataStoreUUID)
				&& same(jobIdentity, i.jobIdentity);
	}

	/**
	 * Compares strings without failing on null: two nulls match, and one null never matches a
	 * non-null value.
	 */
	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit job type into 32 bits, as Long.hashCode does. Example: jobType 1 with
		// all three strings null gives 1, then 31, 961 and 29791.
		int h = (int) (jobType ^ (jobType >>> 32));
		for (String s : new String[] { d2duuid, dataStoreUUID, jobIdentity })
			h = 31 * h + (s == null ? 0 : s.hashCode());
		return h;
	}

	@Override
	public String toString() {
		// Meant for logs; it leaves out the plan, policy and RPS fields.
		return "RPSJobInfo[node=" + d2dServerName + ", d2duuid=" + d2duuid + ", dataStore=" + dataStoreUUID
				+ ", jobType=" + jobType + ", jobId=" + jobId + ", status=" + jobStatus + ", identity=" + jobIdentity + "]";
	}

	public String getD2dServerName() {
		return d2dServerName;
	}

	public void setD2dServerName(String d2dServerName) {
		this.d2dServerName = d2dServerName;
	}

	public String getRpsServerName() {
		return rpsServerName;
	}

	public void setRpsServerName(String rpsServerName) {
		this.rpsServerName = rpsServerName;
	}

	public String getD2duuid() {
		return d2duuid;
	}

	public void setD2duuid(String d2duuid) {
		this.d2duuid = d2duuid;
	}

	public String getRpsuuid() {
		return rpsuuid;
	}

	public void setRpsuuid(String rpsuuid) {
		this.rpsuuid = rpsuuid;
	}

	public String getPolicyUUID() {
		return policyUUID;
	}

	public void setPolicyUUID(String policyUUID) {
		this.policyUUID = policyUUID;
	}

	public String getDataStoreUUID() {
		return dataStoreUUID;
	}

	public void setDataStoreUUID(String dataStoreUUID) {
		this.dataStoreUUID = dataStoreUUID;
	}

	public String getDataStoreName() {
		return dataStoreName;
	}

	public void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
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

	public String getJobIdentity() {
		return jobIdentity;
	}

	public void setJobIdentity(String jobIdentity) {
		this.jobIdentity = jobIdentity;
	}

	public String getJobQueueIdentity() {
		return jobQueueIdentity;
	}

	public void setJobQueueIdentity(String jobQueueIdentity) {
		this.jobQueueIdentity = jobQueueIdentity;
	}

	public long getJobType() {
		return jobType;
	}

	public void setJobType(long jobType) {
		this.jobType = jobType;
	}

	public long getJobId() {
		return jobId;
	}

	public void setJobId(long jobId) {
		this.jobId = jobId;
	}

	public int getJobMethod() {
		return jobMethod;
	}

	public void setJobMethod(int jobMethod) {
		this.jobMethod = jobMethod;
	}

	public RPSJobStatus getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(RPSJobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
}
