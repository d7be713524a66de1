/*
 * Describes one node in a seeding request, serializable and bound to XML by field. The share
 * fields and migrationRPInfo matter only when bSeedingFromShare is true, and nothing here checks
 * that they are filled.
 */
package com.ca.arcflash.rps.webservice.replication;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One node to seed. With bSeedingFromShare its recovery points are read from a share folder
 * (path, user, password and the listed recovery points) instead of the plan's data store.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SeedingItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String clientName;
	private String clientUUID;
	private boolean bSeedingFromShare;
	private String srcShareFolderPath;
	private String shareFolderUserName;
	private String shareFolderPassword;
	/**
	 * The recovery points to take from the share, the same item type MigrationJobLauncher copies
	 * into its job script; it may be null.
	 */
	private List<MigrationRPItem> migrationRPInfo;

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getClientUUID() {
		return clientUUID;
	}

	public void setClientUUID(String clientUUID) {
		this.clientUUID = clientUUID;
	}

	/**
	 * The accessors keep the b prefix, so bean introspection sees a property named
	 * bSeedingFromShare; JAXB binds the field itself.
	 */
	public boolean isbSeedingFromShare() {
		return bSeedingFromShare;
	}

	public void setbSeedingFromShare(boolean bSeedingFromShare) {
		this.bSeedingFromShare = bSeedingFromShare;
	}

	public String getSrcShareFolderPath() {
		return srcShareFolderPath;
	}

	public void setSrcShareFolderPath(String srcShareFolderPath) {
		this.srcShareFolderPath = srcShareFolderPath;
	}

	public String getShareFolderUserName() {
		return shareFolderUserName;
	}

	public void setShareFolderUserName(String shareFolderUserName) {
		this.shareFolderUserName = shareFolderUserName;
	}

	public String getShareFolderPassword() {
		return shareFolderPassword;
	}

	public void setShareFolderPassword(String shareFolderPassword) {
		this.shareFolderPassword = shareFolderPassword;
	}

	public List<MigrationRPItem> getMigrationRPInfo() {
		return migrationRPInfo;
	}

	public void setMigrationRPInfo(List<MigrationRPItem> migrationRPInfo) {
		this.migrationRPInfo = migrationRPInfo;
	}
}
