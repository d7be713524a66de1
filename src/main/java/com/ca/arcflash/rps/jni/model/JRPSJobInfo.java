/*
 * Describes one incoming replication job: its id, the source node's name and UUID, the credentials
 * (domain, user name, password and an MSP flag), the source RPS UUID, the source and target plan
 * UUIDs, an extra-info string and archive job settings. Every field is a plain value set and read
 * through its accessors, and no field depends on another.
 */
package com.ca.arcflash.rps.jni.model;

import com.ca.arcflash.webservice.data.archive.JJobScriptArchiveInfo;

/** A replication job a source server sent in, filled by the native queue wait. */
public class JRPSJobInfo {
	/**
	 * Reads 0 until set, and the class does not check it for a valid id.
	 */
	private long jobId;
	private String d2dNodeName;
	private String d2duuid;
	private String domain;
	private String userName;
	private String password;
	/**
	 * Defaults to false when never set.
	 */
	private boolean mspUser;
	private String sourceRpsUUID;
	private String srcPlanUUID;
	private String targetPlanUUID;
	/**
	 * Extra job fields as text; RPSReplicationExtendsModel models fields carried this way as JSON,
	 * but this class stores the string unparsed.
	 */
	private String extendsInfo;
	/**
	 * Null unless set, so a reader must handle a job with no archive settings.
	 */
	private JJobScriptArchiveInfo archiveInfo;

	public long getJobId() {
		return jobId;
	}

	public void setJobId(long jobId) {
		this.jobId = jobId;
	}

	public String getD2dNodeName() {
		return d2dNodeName;
	}

	public void setD2dNodeName(String d2dNodeName) {
		this.d2dNodeName = d2dNodeName;
	}

	public String getD2duuid() {
		return d2duuid;
	}

	public void setD2duuid(String d2duuid) {
		this.d2duuid = d2duuid;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isMspUser() {
		return mspUser;
	}

	public void setMspUser(boolean mspUser) {
		this.mspUser = mspUser;
	}

	public String getSourceRpsUUID() {
		return sourceRpsUUID;
	}

	public void setSourceRpsUUID(String sourceRpsUUID) {
		this.sourceRpsUUID = sourceRpsUUID;
	}

	public String getSrcPlanUUID() {
		return srcPlanUUID;
	}

	public void setSrcPlanUUID(String srcPlanUUID) {
		this.srcPlanUUID = srcPlanUUID;
	}

	public String getTargetPlanUUID() {
		return targetPlanUUID;
	}

	public void setTargetPlanUUID(String targetPlanUUID) {
		this.targetPlanUUID = targetPlanUUID;
	}

	public String getExtendsInfo() {
		return extendsInfo;
	}

	public void setExtendsInfo(String extendsInfo) {
		this.extendsInfo = extendsInfo;
	}

	public JJobScriptArchiveInfo getArchiveInfo() {
		return archiveInfo;
	}

	public void setArchiveInfo(JJobScriptArchiveInfo archiveInfo) {
		this.archiveInfo = archiveInfo;
	}

}
