/*
 * Describes what to replicate back. It is serializable and bound to XML by field, and besides
 * plain accessors it derives a count of recovery point IDs from the delimited string.
 */
package com.ca.arcflash.rps.webservice.replication;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * What a reverse replication brings back: the session type, the recovery points (their IDs in one
 * string, separated by commas or semicolons) and how long the copies are kept.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ReverseReplicationType implements Serializable {
	private static final long serialVersionUID = 1L;

	private long sessionType;
	private String recoveryPointIDStr;
	private long retentionType;
	private long keepDays;

	public long getSessionType() {
		return sessionType;
	}

	public void setSessionType(long sessionType) {
		this.sessionType = sessionType;
	}

	public String getRecoveryPointIDStr() {
		return recoveryPointIDStr;
	}

	public void setRecoveryPointIDStr(String recoveryPointIDStr) {
		this.recoveryPointIDStr = recoveryPointIDStr;
	}

	/**
	 * Counts the non-empty IDs in the string; null or blank gives 0.
	 */
	public long getRecoveryPointIDCount() {
		if (recoveryPointIDStr == null) {
			return 0;
		}
		long count = 0;
		// Example: "a;b,,c; " splits into a, b, an empty piece, c and a blank piece, giving 3. A
		// string without delimiters counts as one ID unless it is blank.
		for (String id : recoveryPointIDStr.split("[,;]")) {
			if (!id.trim().isEmpty()) {
				count++;
			}
		}
		return count;
	}

	public long getRetentionType() {
		return retentionType;
	}

	public void setRetentionType(long retentionType) {
		this.retentionType = retentionType;
	}

	public long getKeepDays() {
		return keepDays;
	}

	public void setKeepDays(long keepDays) {
		this.keepDays = keepDays;
	}
}
