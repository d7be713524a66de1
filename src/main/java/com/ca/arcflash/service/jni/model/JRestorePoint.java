/*
 * Plain bean describing one point by session GUID and id, path, backup status, retention flag and
 * time, with no checks in the setters.
 */
package com.ca.arcflash.service.jni.model;

/** A recovery point the native side found in a backup destination. */
public class JRestorePoint {
	private String sessionGuid;
	private long sessionID;
	private String path;
	/**
	 * Status and retention flag are numeric codes that this class does not interpret.
	 */
	private long backupStatus;
	private long periodRetentionFlag;
	/** the backup's time, epoch milliseconds */
	private long time;

	public String getSessionGuid() {
		return sessionGuid;
	}

	public void setSessionGuid(String sessionGuid) {
		this.sessionGuid = sessionGuid;
	}

	public long getSessionID() {
		return sessionID;
	}

	public void setSessionID(long sessionID) {
		this.sessionID = sessionID;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getBackupStatus() {
		return backupStatus;
	}

	public void setBackupStatus(long backupStatus) {
		this.backupStatus = backupStatus;
	}

	public long getPeriodRetentionFlag() {
		return periodRetentionFlag;
	}

	public void setPeriodRetentionFlag(long periodRetentionFlag) {
		this.periodRetentionFlag = periodRetentionFlag;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

}
