package com.ca.arcflash.service.jni.model;

/** A recovery point the native side found in a backup destination. */
public class JRestorePoint {
	private String sessionGuid;
	private long sessionID;
	private String path;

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

}
