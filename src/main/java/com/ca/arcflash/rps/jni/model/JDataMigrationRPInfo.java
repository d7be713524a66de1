package com.ca.arcflash.rps.jni.model;

/** A recovery point to migrate in a replication job. */
public class JDataMigrationRPInfo {
	private String sessionGuid;

	public String getSessionGuid() {
		return sessionGuid;
	}

	public void setSessionGuid(String sessionGuid) {
		this.sessionGuid = sessionGuid;
	}

}
