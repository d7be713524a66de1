/*
 * Describes one node: its SID, the destination of its full backup, an identifier used when the
 * node is migrated, and a flag for integral sessions.
 */
package com.ca.arcflash.rps.jni.model;

/** A node in a data store and whether its sessions are integral. */
public class JNodeInfoWithIntegral {
	private String d2dSid;
	private String fullBackupDestination;
	private String identifier4MigrateNode;
	/**
	 * A boolean field defaults to false, so a node whose flag is never set reads as not integral.
	 */
	private boolean integral;

	public String getD2dSid() {
		return d2dSid;
	}

	public void setD2dSid(String d2dSid) {
		this.d2dSid = d2dSid;
	}

	public String getFullBackupDestination() {
		return fullBackupDestination;
	}

	public void setFullBackupDestination(String fullBackupDestination) {
		this.fullBackupDestination = fullBackupDestination;
	}

	public String getIdentifier4MigrateNode() {
		return identifier4MigrateNode;
	}

	public void setIdentifier4MigrateNode(String identifier4MigrateNode) {
		this.identifier4MigrateNode = identifier4MigrateNode;
	}

	public boolean isIntegral() {
		return integral;
	}

	public void setIntegral(boolean integral) {
		this.integral = integral;
	}

}
