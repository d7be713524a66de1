/*
 * Holds a plan's file copy or archive settings: the source list, an AdvanceSchedule, a cloud or
 * drive destination with credentials, the catalog location, retention, purge and encryption
 * options, and schedule flags. Every accessor only reads or writes its field, so no option is
 * derived from or checked against another here. JAXB binds the fields directly. Their prefixed
 * names, such as bArchiveToCloud or iPurgeAfterDays, are therefore the XML element names, whatever
 * casing the accessors use.
 */
package com.ca.arcflash.webservice.data.archive;

import com.ca.arcflash.webservice.data.AdvanceSchedule;
import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** File copy or file archive settings of a plan. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ArchiveConfiguration implements Serializable {
	/**
	 * Changing this value breaks deserialization of stored configurations along with the objects
	 * they hold.
	 */
	private static final long serialVersionUID = 731306431L;
	private AdvanceSchedule advanceSchedule;
	/**
	 * The array reference is stored and returned without copying, so changes a caller makes to the
	 * elements show through. Null and an empty array are both possible and are not told apart
	 * here.
	 */
	private ArchiveSourceInfoConfiguration[] archiveSources;
	/**
	 * Kept whatever bArchiveToCloud says; nothing here sets or clears it when the destination
	 * flags change.
	 */
	private ArchiveCloudDestInfo cloudConfig;
	/**
	 * An Integer, unlike the int fields, so null can mark an unset level apart from 0. A caller
	 * that unboxes a null value into an int gets a NullPointerException, and JAXB leaves a null
	 * field out of the XML by default.
	 */
	private Integer compressionLevel;
	/**
	 * A plain int that reads 0 when unset; nothing here checks whether it is negative.
	 */
	private int fileVersionRetentionCount;
	/**
	 * Stored even when bEncryption is false; the flag and the password are never linked here.
	 */
	private String encryptionPassword;
	private String strArchiveDestinationPassword;
	private String strArchiveDestinationUserName;
	/**
	 * The drive path is a plain string, and nothing here checks its form or whether it exists.
	 */
	private String strArchiveToDrivePath;
	private String strCatalogDirPassword;
	private String strCatalogDirUserName;
	/**
	 * The catalog path and its credentials are independent of the archive destination credentials
	 * above.
	 */
	private String strCatalogPath;
	/**
	 * A free string whose accepted values are not defined here.
	 */
	private String strScheduleMode;
	/**
	 * Reads 0 when unset and is kept whatever bArchiveAfterBackup holds.
	 */
	private int iArchiveAfterNBackups;
	/**
	 * A day count with no range check; 0 is also its unset default.
	 */
	private int iPurgeAfterDays;
	/**
	 * A long whose unit and epoch are not fixed here.
	 */
	private long lPurgeStartTime;
	private boolean bArchiveAfterBackup;
	/**
	 * The cloud and drive destination flags are separate, so both may be true or both false;
	 * nothing here enforces a choice.
	 */
	private boolean bArchiveToCloud;
	private boolean bArchiveToDrive;
	/**
	 * The daily, weekly and monthly flags are separate, so any combination, including none, can be
	 * stored.
	 */
	private boolean bDailyBackup;
	private boolean bWeeklyBackup;
	private boolean bMonthlyBackup;
	private boolean bEncryption;
	/**
	 * Independent of iPurgeAfterDays and lPurgeStartTime, which stay stored when this flag is
	 * false.
	 */
	private boolean bPurgeArchiveItems;

	public AdvanceSchedule getAdvanceSchedule() {
		return advanceSchedule;
	}

	public void setAdvanceSchedule(AdvanceSchedule advanceSchedule) {
		this.advanceSchedule = advanceSchedule;
	}

	public ArchiveSourceInfoConfiguration[] getArchiveSources() {
		return archiveSources;
	}

	public void setArchiveSources(ArchiveSourceInfoConfiguration[] archiveSources) {
		this.archiveSources = archiveSources;
	}

	public ArchiveCloudDestInfo getCloudConfig() {
		return cloudConfig;
	}

	public void setCloudConfig(ArchiveCloudDestInfo cloudConfig) {
		this.cloudConfig = cloudConfig;
	}

	public Integer getCompressionLevel() {
		return compressionLevel;
	}

	public void setCompressionLevel(Integer compressionLevel) {
		this.compressionLevel = compressionLevel;
	}

	public int getFileVersionRetentionCount() {
		return fileVersionRetentionCount;
	}

	public void setFileVersionRetentionCount(int fileVersionRetentionCount) {
		this.fileVersionRetentionCount = fileVersionRetentionCount;
	}

	public String getEncryptionPassword() {
		return encryptionPassword;
	}

	public void setEncryptionPassword(String encryptionPassword) {
		this.encryptionPassword = encryptionPassword;
	}

	public String getStrArchiveDestinationPassword() {
		return strArchiveDestinationPassword;
	}

	public void setStrArchiveDestinationPassword(String strArchiveDestinationPassword) {
		this.strArchiveDestinationPassword = strArchiveDestinationPassword;
	}

	public String getStrArchiveDestinationUserName() {
		return strArchiveDestinationUserName;
	}

	public void setStrArchiveDestinationUserName(String strArchiveDestinationUserName) {
		this.strArchiveDestinationUserName = strArchiveDestinationUserName;
	}

	public String getStrArchiveToDrivePath() {
		return strArchiveToDrivePath;
	}

	public void setStrArchiveToDrivePath(String strArchiveToDrivePath) {
		this.strArchiveToDrivePath = strArchiveToDrivePath;
	}

	public String getStrCatalogDirPassword() {
		return strCatalogDirPassword;
	}

	public void setStrCatalogDirPassword(String strCatalogDirPassword) {
		this.strCatalogDirPassword = strCatalogDirPassword;
	}

	public String getStrCatalogDirUserName() {
		return strCatalogDirUserName;
	}

	public void setStrCatalogDirUserName(String strCatalogDirUserName) {
		this.strCatalogDirUserName = strCatalogDirUserName;
	}

	public String getStrCatalogPath() {
		return strCatalogPath;
	}

	public void setStrCatalogPath(String strCatalogPath) {
		this.strCatalogPath = strCatalogPath;
	}

	public String getStrScheduleMode() {
		return strScheduleMode;
	}

	public void setStrScheduleMode(String strScheduleMode) {
		this.strScheduleMode = strScheduleMode;
	}

	/**
	 * The lower-case letter after "get" mirrors the field prefix. XML uses the field name either
	 * way.
	 */
	public int getiArchiveAfterNBackups() {
		return iArchiveAfterNBackups;
	}

	public void setiArchiveAfterNBackups(int iArchiveAfterNBackups) {
		this.iArchiveAfterNBackups = iArchiveAfterNBackups;
	}

	public int getiPurgeAfterDays() {
		return iPurgeAfterDays;
	}

	public void setiPurgeAfterDays(int iPurgeAfterDays) {
		this.iPurgeAfterDays = iPurgeAfterDays;
	}

	public long getlPurgeStartTime() {
		return lPurgeStartTime;
	}

	public void setlPurgeStartTime(long lPurgeStartTime) {
		this.lPurgeStartTime = lPurgeStartTime;
	}

	public boolean isbArchiveAfterBackup() {
		return bArchiveAfterBackup;
	}

	public void setbArchiveAfterBackup(boolean bArchiveAfterBackup) {
		this.bArchiveAfterBackup = bArchiveAfterBackup;
	}

	public boolean isbArchiveToCloud() {
		return bArchiveToCloud;
	}

	public void setbArchiveToCloud(boolean bArchiveToCloud) {
		this.bArchiveToCloud = bArchiveToCloud;
	}

	public boolean isbArchiveToDrive() {
		return bArchiveToDrive;
	}

	public void setbArchiveToDrive(boolean bArchiveToDrive) {
		this.bArchiveToDrive = bArchiveToDrive;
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

	public boolean isbEncryption() {
		return bEncryption;
	}

	public void setbEncryption(boolean bEncryption) {
		this.bEncryption = bEncryption;
	}

	public boolean isbPurgeArchiveItems() {
		return bPurgeArchiveItems;
	}

	public void setbPurgeArchiveItems(boolean bPurgeArchiveItems) {
		this.bPurgeArchiveItems = bPurgeArchiveItems;
	}
}
