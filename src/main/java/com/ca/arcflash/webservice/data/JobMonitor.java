/*
 * Extends FlashJobMonitor with the backup session number, backup destination and credentials, file
 * copy target and replication source details. One object can then describe both the common job
 * state and these details. FlashJobMonitor lists this class in @XmlSeeAlso, so an instance passed
 * where a FlashJobMonitor is expected marshals with these extra fields included.
 */
package com.ca.arcflash.webservice.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Monitor of a backup-based job: the backup session and file copy target details. */
@XmlAccessorType(XmlAccessType.FIELD)
public class JobMonitor extends FlashJobMonitor {
	/**
	 * Serialization checks this value separately from FlashJobMonitor's. Both must stay unchanged
	 * for stored instances to load.
	 */
	private static final long serialVersionUID = 3128139313L;
	/**
	 * Defaults to 0 when unset, and nothing here tells a real session 0 apart from a missing one.
	 */
	private long dwBKSessNum;
	/**
	 * With field access these field names are the XML element names. Renaming one, prefix
	 * included, changes the wire format that peers read.
	 */
	private String wzBKBackupDest;
	private String wzBKDestUsrName;
	private String wzBKDestPassword;
	/**
	 * The file copy target path, machine name and type are independent strings. Nothing here
	 * requires them to be set together.
	 */
	private String fileCopyTargetPath;
	private String filecopyTargetMachineName;
	private String filecopyTargetType;
	private String srcRPS;
	private String srcDataStore;
	private String cloudVendorName;
	private String targetRpsUUID;
	/**
	 * Independent of the parent's replicateToArcserveCloud flag; nothing stops both from being
	 * true.
	 */
	private boolean replicateFromArcserveCloud;

	public long getDwBKSessNum() {
		return dwBKSessNum;
	}

	public void setDwBKSessNum(long dwBKSessNum) {
		this.dwBKSessNum = dwBKSessNum;
	}

	public String getWzBKBackupDest() {
		return wzBKBackupDest;
	}

	public void setWzBKBackupDest(String wzBKBackupDest) {
		this.wzBKBackupDest = wzBKBackupDest;
	}

	public String getWzBKDestUsrName() {
		return wzBKDestUsrName;
	}

	public void setWzBKDestUsrName(String wzBKDestUsrName) {
		this.wzBKDestUsrName = wzBKDestUsrName;
	}

	public String getWzBKDestPassword() {
		return wzBKDestPassword;
	}

	public void setWzBKDestPassword(String wzBKDestPassword) {
		this.wzBKDestPassword = wzBKDestPassword;
	}

	public String getFileCopyTargetPath() {
		return fileCopyTargetPath;
	}

	public void setFileCopyTargetPath(String fileCopyTargetPath) {
		this.fileCopyTargetPath = fileCopyTargetPath;
	}

	public String getFilecopyTargetMachineName() {
		return filecopyTargetMachineName;
	}

	public void setFilecopyTargetMachineName(String filecopyTargetMachineName) {
		this.filecopyTargetMachineName = filecopyTargetMachineName;
	}

	public String getFilecopyTargetType() {
		return filecopyTargetType;
	}

	public void setFilecopyTargetType(String filecopyTargetType) {
		this.filecopyTargetType = filecopyTargetType;
	}

	public String getSrcRPS() {
		return srcRPS;
	}

	public void setSrcRPS(String srcRPS) {
		this.srcRPS = srcRPS;
	}

	public String getSrcDataStore() {
		return srcDataStore;
	}

	public void setSrcDataStore(String srcDataStore) {
		this.srcDataStore = srcDataStore;
	}

	public String getCloudVendorName() {
		return cloudVendorName;
	}

	public void setCloudVendorName(String cloudVendorName) {
		this.cloudVendorName = cloudVendorName;
	}

	public String getTargetRpsUUID() {
		return targetRpsUUID;
	}

	public void setTargetRpsUUID(String targetRpsUUID) {
		this.targetRpsUUID = targetRpsUUID;
	}

	public boolean isReplicateFromArcserveCloud() {
		return replicateFromArcserveCloud;
	}

	public void setReplicateFromArcserveCloud(boolean replicateFromArcserveCloud) {
		this.replicateFromArcserveCloud = replicateFromArcserveCloud;
	}
}
