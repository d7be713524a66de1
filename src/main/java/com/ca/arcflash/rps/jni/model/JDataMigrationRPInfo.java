/*
 * Pairs a session GUID with the password of that session, so the two travel together as one item.
 */
package com.ca.arcflash.rps.jni.model;

/** A recovery point to migrate in a replication job. */
public class JDataMigrationRPInfo {
	private String sessionGuid;
	private String sessionPassword;

	public String getSessionGuid() {
		return sessionGuid;
	}

	public void setSessionGuid(String sessionGuid) {
		this.sessionGuid = sessionGuid;
	}

	public String getSessionPassword() {
		return sessionPassword;
	}

	public void setSessionPassword(String sessionPassword) {
		this.sessionPassword = sessionPassword;
	}

}
