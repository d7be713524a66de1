/*
 * Serializable JAXB bean of file copy schedule settings: an enable flag, a schedule type code, one
 * flag for each backup kind and a backup count. The setters store values unchecked, so the type
 * code, the three kind flags and the count can disagree with one another.
 */
package com.ca.arcflash.webservice.data.archive;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** File copy settings a replicated backup carries to its destination. */
@XmlAccessorType(XmlAccessType.FIELD)
public class JJobScriptArchiveInfo implements Serializable {
	private static final long serialVersionUID = 863221944L;
	private boolean bFileCopyFeatureEnabled;
	/**
	 * Stored as a bare int that is checked against no set of constants here, and it defaults to 0.
	 */
	private int dwFileCpySchType;
	/**
	 * The three kind flags are independent and all start false, so any combination can be set,
	 * including none at all.
	 */
	private boolean bDailyBackup;
	private boolean bWeeklyBackup;
	private boolean bMonthlyBackup;
	/**
	 * Defaults to 0 and accepts any int, negatives included; nothing here ties it to the schedule
	 * type.
	 */
	private int dwSubmitArchiveAfterNBackups;

	public boolean isbFileCopyFeatureEnabled() {
		return bFileCopyFeatureEnabled;
	}

	public void setbFileCopyFeatureEnabled(boolean bFileCopyFeatureEnabled) {
		this.bFileCopyFeatureEnabled = bFileCopyFeatureEnabled;
	}

	public int getDwFileCpySchType() {
		return dwFileCpySchType;
	}

	public void setDwFileCpySchType(int dwFileCpySchType) {
		this.dwFileCpySchType = dwFileCpySchType;
	}

	public boolean isbDailyBackup() {
		return bDailyBackup;
	}

	public void setbDailyBackup(boolean bDailyBackup) {
		this.bDailyBackup = bDailyBackup;
	}

	public boolean isbWeeklyBackup() {
		return bWeeklyBackup;
	}

	public void setbWeeklyBackup(boolean bWeeklyBackup) {
		this.bWeeklyBackup = bWeeklyBackup;
	}

	public boolean isbMonthlyBackup() {
		return bMonthlyBackup;
	}

	public void setbMonthlyBackup(boolean bMonthlyBackup) {
		this.bMonthlyBackup = bMonthlyBackup;
	}

	public int getDwSubmitArchiveAfterNBackups() {
		return dwSubmitArchiveAfterNBackups;
	}

	public void setDwSubmitArchiveAfterNBackups(int dwSubmitArchiveAfterNBackups) {
		this.dwSubmitArchiveAfterNBackups = dwSubmitArchiveAfterNBackups;
	}
}
