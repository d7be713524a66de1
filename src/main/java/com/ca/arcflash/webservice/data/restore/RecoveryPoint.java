/*
 * Describes one recovery point by its session number, numeric status, retention flag and time.
 */
package com.ca.arcflash.webservice.data.restore;

import java.io.Serializable;
import java.util.Date;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A recovery point (backup session) of a node. */
@XmlAccessorType(XmlAccessType.FIELD)
public class RecoveryPoint implements Serializable {
	private static final long serialVersionUID = 517313787L;
	private long sessionID;
	private long backupStatus;
	/**
	 * Kept as the raw number given; no values are named or checked here.
	 */
	private long periodRetentionFlag;
	/**
	 * The getter returns this Date object itself, and Date is mutable, so a caller that changes it
	 * changes this point too; it is null when never set.
	 */
	private Date time;

	public long getSessionID() {
		return sessionID;
	}

	public void setSessionID(long sessionID) {
		this.sessionID = sessionID;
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

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}
}
