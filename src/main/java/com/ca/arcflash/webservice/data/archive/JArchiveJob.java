/*
 * Plain serializable bean that carries job parameters through JAXB and Java serialization: a job
 * type and a schedule type, the host, the backup destination with its domain, user and password,
 * and one backup session given by id, path and GUID. Every setter stores its argument as given and
 * every getter returns the stored value, except for the session id, which is taken as a long and
 * kept as text. JAXB reads the fields directly, so the mixed-case accessor names do not change the
 * XML element names.
 */
package com.ca.arcflash.webservice.data.archive;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Asks the engine whether a file copy or archive job can run, and for which backup session. */
@XmlAccessorType(XmlAccessType.FIELD)
public class JArchiveJob implements Serializable {
	private static final long serialVersionUID = 346480687L;
	/**
	 * The job type is held as a long and the schedule type as an int; both stay 0 until set.
	 */
	private long jobType;
	private int scheduleType;
	/**
	 * This flag and submitArchive both start false until set.
	 */
	private boolean bOnlyOneSession;
	private String d2dHostName;
	private String backupDestination;
	private String backupDestinationDomain;
	private String backupDestinationUsername;
	private String backupDestinationPassword;
	private String backupSessionId;
	private String backupSessionPath;
	private String backupSessionGUID;
	private boolean submitArchive;

	public long getJobType() {
		return jobType;
	}

	public void setJobType(long jobType) {
		this.jobType = jobType;
	}

	public int getScheduleType() {
		return scheduleType;
	}

	public void setScheduleType(int scheduleType) {
		this.scheduleType = scheduleType;
	}

	public boolean isbOnlyOneSession() {
		return bOnlyOneSession;
	}

	public void setbOnlyOneSession(boolean bOnlyOneSession) {
		this.bOnlyOneSession = bOnlyOneSession;
	}

	public String getD2dHostName() {
		return d2dHostName;
	}

	public void setD2dHostName(String d2dHostName) {
		this.d2dHostName = d2dHostName;
	}

	public String getbackupDestination() {
		return backupDestination;
	}

	public void setbackupDestination(String backupDestination) {
		this.backupDestination = backupDestination;
	}

	public String getbackupDestinationDomain() {
		return backupDestinationDomain;
	}

	public void setbackupDestinationDomain(String backupDestinationDomain) {
		this.backupDestinationDomain = backupDestinationDomain;
	}

	public String getbackupDestinationUsername() {
		return backupDestinationUsername;
	}

	public void setbackupDestinationUsername(String backupDestinationUsername) {
		this.backupDestinationUsername = backupDestinationUsername;
	}

	public String getbackupDestinationPassword() {
		return backupDestinationPassword;
	}

	public void setbackupDestinationPassword(String backupDestinationPassword) {
		this.backupDestinationPassword = backupDestinationPassword;
	}

	public String getbackupSessionId() {
		return backupSessionId;
	}

	/**
	 * Takes a long and stores its decimal text, so setbackupSessionId(42) makes the getter return
	 * "42"; before any call the getter returns null.
	 */
	public void setbackupSessionId(long backupSessionId) {
		this.backupSessionId = String.valueOf(backupSessionId);
	}

	public String getbackupSessionPath() {
		return backupSessionPath;
	}

	public void setbackupSessionPath(String backupSessionPath) {
		this.backupSessionPath = backupSessionPath;
	}

	public String getBackupSessionGUID() {
		return backupSessionGUID;
	}

	public void setBackupSessionGUID(String backupSessionGUID) {
		this.backupSessionGUID = backupSessionGUID;
	}

	public boolean issubmitArchive() {
		return submitArchive;
	}

	public void setsubmitArchive(boolean submitArchive) {
		this.submitArchive = submitArchive;
	}
}
