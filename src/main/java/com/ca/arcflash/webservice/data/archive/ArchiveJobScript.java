/*
 * Collects everything one job run needs into a single flat object. It holds a version and job type
 * code, a shared memory id, compression, the backup source location and credentials, a node list,
 * before and after commands, encryption, disk and cloud archive destinations, catalog location,
 * log retention and two policy lists. Accessors only read or write their fields, so callers must
 * fill every related field themselves. JAXB binds the fields directly, so these field names are
 * the XML element names.
 */
package com.ca.arcflash.webservice.data.archive;

import java.io.Serializable;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Job script of a file copy, file archive or purge job, handed to the engine. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ArchiveJobScript implements Serializable {
	/**
	 * Changing this value breaks deserialization of stored scripts and of the objects they
	 * contain.
	 */
	private static final long serialVersionUID = 198279001L;
	/**
	 * Version, job type and shared memory id are int codes whose meanings are not defined here.
	 * Each reads 0 when unset.
	 */
	private int ulVersion;
	private int usJobType;
	private int ulShrMemID;
	private int dwCompressionLevel;
	private String backupDestinationPath;
	private String backupUserName;
	private String backupPassword;
	/**
	 * A long code, separate from dwArchiveDestType, describing the backup location rather than the
	 * archive one.
	 */
	private long backupDestType;
	private int usRestPoint;
	/**
	 * Set separately from pAFNodeList and never computed from its size. Callers must keep the two
	 * equal; for example, a list of 3 nodes needs 3 here, because nothing checks it.
	 */
	private int nNodeItems;
	/**
	 * The list is stored and returned by reference. A caller that edits the returned list changes
	 * this script, and null is the default.
	 */
	private List<JobScriptArchiveNode> pAFNodeList;
	/**
	 * The before and after command strings and their credentials are kept as given. Nothing here
	 * runs them or checks them.
	 */
	private String pwszAfterJob;
	private String pwszBeforeJob;
	private String pwszComments;
	private String pwszPrePostUser;
	private String pwszPrePostPassword;
	/**
	 * An int flag kept apart from encryptionPassword; setting one never changes the other.
	 */
	private int lEncryption;
	private String encryptionPassword;
	/**
	 * A long code next to two destination objects. Both diskDestInfo and cloudDestInfo may be set
	 * at once, because nothing here clears the one the code does not name.
	 */
	private long dwArchiveDestType;
	private ArchiveDiskDestInfo diskDestInfo;
	private ArchiveCloudDestInfo cloudDestInfo;
	/**
	 * A day count that reads 0 when unset and has no range check.
	 */
	private int dwArchiveLogDays;
	/**
	 * The catalog path and credentials are independent of the backup and archive destination
	 * credentials.
	 */
	private String pwszCatalogDirPath;
	private String pwszCatalogDirUserName;
	private String pwszCatalogDirPassword;
	/**
	 * The archive and file copy policy lists are independent. Either may be null or empty, and
	 * both are stored by reference.
	 */
	private List<ArchivePolicy> pArchivePolicy;
	private List<FileCopyPolicy> pFileCopyPolicy;

	public int getUlVersion() {
		return ulVersion;
	}

	public void setUlVersion(int ulVersion) {
		this.ulVersion = ulVersion;
	}

	public int getUsJobType() {
		return usJobType;
	}

	public void setUsJobType(int usJobType) {
		this.usJobType = usJobType;
	}

	public int getUlShrMemID() {
		return ulShrMemID;
	}

	public void setUlShrMemID(int ulShrMemID) {
		this.ulShrMemID = ulShrMemID;
	}

	public int getDwCompressionLevel() {
		return dwCompressionLevel;
	}

	public void setDwCompressionLevel(int dwCompressionLevel) {
		this.dwCompressionLevel = dwCompressionLevel;
	}

	public String getBackupDestinationPath() {
		return backupDestinationPath;
	}

	public void setBackupDestinationPath(String backupDestinationPath) {
		this.backupDestinationPath = backupDestinationPath;
	}

	public String getBackupUserName() {
		return backupUserName;
	}

	public void setBackupUserName(String backupUserName) {
		this.backupUserName = backupUserName;
	}

	/**
	 * The lower-case "b" after "get" differs from the other getters; XML uses the field name
	 * backupPassword either way.
	 */
	public String getbackupPassword() {
		return backupPassword;
	}

	public void setbackupPassword(String backupPassword) {
		this.backupPassword = backupPassword;
	}

	public long getBackupDestType() {
		return backupDestType;
	}

	public void setBackupDestType(long backupDestType) {
		this.backupDestType = backupDestType;
	}

	public int getUsRestPoint() {
		return usRestPoint;
	}

	public void setUsRestPoint(int usRestPoint) {
		this.usRestPoint = usRestPoint;
	}

	/**
	 * The getter name capitalizes the field's first letter. Only the field name nNodeItems reaches
	 * the XML.
	 */
	public int getNNodeItems() {
		return nNodeItems;
	}

	public void setNNodeItems(int nNodeItems) {
		this.nNodeItems = nNodeItems;
	}

	public List<JobScriptArchiveNode> getPAFNodeList() {
		return pAFNodeList;
	}

	public void setPAFNodeList(List<JobScriptArchiveNode> pAFNodeList) {
		this.pAFNodeList = pAFNodeList;
	}

	public String getPwszAfterJob() {
		return pwszAfterJob;
	}

	public void setPwszAfterJob(String pwszAfterJob) {
		this.pwszAfterJob = pwszAfterJob;
	}

	public String getPwszBeforeJob() {
		return pwszBeforeJob;
	}

	public void setPwszBeforeJob(String pwszBeforeJob) {
		this.pwszBeforeJob = pwszBeforeJob;
	}

	public String getPwszComments() {
		return pwszComments;
	}

	public void setPwszComments(String pwszComments) {
		this.pwszComments = pwszComments;
	}

	public String getPwszPrePostUser() {
		return pwszPrePostUser;
	}

	public void setPwszPrePostUser(String pwszPrePostUser) {
		this.pwszPrePostUser = pwszPrePostUser;
	}

	public String getPwszPrePostPassword() {
		return pwszPrePostPassword;
	}

	public void setPwszPrePostPassword(String pwszPrePostPassword) {
		this.pwszPrePostPassword = pwszPrePostPassword;
	}

	public int getlEncryption() {
		return lEncryption;
	}

	public void setlEncryption(int lEncryption) {
		this.lEncryption = lEncryption;
	}

	public String getEncryptionPassword() {
		return encryptionPassword;
	}

	public void setEncryptionPassword(String encryptionPassword) {
		this.encryptionPassword = encryptionPassword;
	}

	public long getDwArchiveDestType() {
		return dwArchiveDestType;
	}

	public void setDwArchiveDestType(long dwArchiveDestType) {
		this.dwArchiveDestType = dwArchiveDestType;
	}

	public ArchiveDiskDestInfo getDiskDestInfo() {
		return diskDestInfo;
	}

	public void setDiskDestInfo(ArchiveDiskDestInfo diskDestInfo) {
		this.diskDestInfo = diskDestInfo;
	}

	public ArchiveCloudDestInfo getCloudDestInfo() {
		return cloudDestInfo;
	}

	public void setCloudDestInfo(ArchiveCloudDestInfo cloudDestInfo) {
		this.cloudDestInfo = cloudDestInfo;
	}

	public int getDwArchiveLogDays() {
		return dwArchiveLogDays;
	}

	public void setDwArchiveLogDays(int dwArchiveLogDays) {
		this.dwArchiveLogDays = dwArchiveLogDays;
	}

	public String getPwszCatalogDirPath() {
		return pwszCatalogDirPath;
	}

	public void setPwszCatalogDirPath(String pwszCatalogDirPath) {
		this.pwszCatalogDirPath = pwszCatalogDirPath;
	}

	public String getPwszCatalogDirUserName() {
		return pwszCatalogDirUserName;
	}

	public void setPwszCatalogDirUserName(String pwszCatalogDirUserName) {
		this.pwszCatalogDirUserName = pwszCatalogDirUserName;
	}

	public String getPwszCatalogDirPassword() {
		return pwszCatalogDirPassword;
	}

	public void setPwszCatalogDirPassword(String pwszCatalogDirPassword) {
		this.pwszCatalogDirPassword = pwszCatalogDirPassword;
	}

	public List<ArchivePolicy> getpArchivePolicy() {
		return pArchivePolicy;
	}

	public void setpArchivePolicy(List<ArchivePolicy> pArchivePolicy) {
		this.pArchivePolicy = pArchivePolicy;
	}

	public List<FileCopyPolicy> getpFileCopyPolicy() {
		return pFileCopyPolicy;
	}

	public void setpFileCopyPolicy(List<FileCopyPolicy> pFileCopyPolicy) {
		this.pFileCopyPolicy = pFileCopyPolicy;
	}
}
