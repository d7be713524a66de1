/*
 * Carries a node as it is listed inside a data store: the same placement and credential fields as
 * BackupD2D, plus catalog, metadata and integrity values. Fields are bound to XML by name, and
 * some differ from BackupD2D's only in spelling (d2DSid against d2dSid, integrity against
 * integral). Because of that, the two classes do not share XML elements for those values, and
 * copying between them must map each field by hand.
 */
package com.ca.arcflash.webservice.data.restore;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A node in a data store as the engine lists it, with its sizes. */
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupDataStoreD2D implements Serializable {
	private static final long serialVersionUID = 415471398L;
	private String hostname;
	private String datastoreName;
	private String datastoreUUID;
	private String fullBackupDestination;
	private String destination;
	private String desUsername;
	private String desPassword;
	/**
	 * The capital D gives the accessors the names getD2DSid and setD2DSid, unlike BackupD2D's
	 * getD2dSid.
	 */
	private String d2DSid;
	/**
	 * A bare long with no unit fixed here, and 0 when unset.
	 */
	private long lastBackupTime;
	private boolean vm;
	/**
	 * The same int type as BackupD2D.nodeType, so it copies straight across.
	 */
	private int nodeType;
	private String vmUUID;
	/**
	 * Numeric like BackupD2D's field of the same name, so it copies across without conversion.
	 */
	private long enableEncryption;
	private String username;
	private String destPlanName;
	private String sourceRPSServerName;
	/**
	 * Five size counts, each a long that defaults to 0; nothing here sums or checks them, so any
	 * total must be added up by the caller.
	 */
	private long rawDataSizeB;
	private long dataSizeB;
	private long catalogSizeB;
	private long grtCatalogSizeB;
	private long metadataSizeB;
	/**
	 * False both when reported false and when never set.
	 */
	private boolean integrity;

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getDatastoreName() {
		return datastoreName;
	}

	public void setDatastoreName(String datastoreName) {
		this.datastoreName = datastoreName;
	}

	public String getDatastoreUUID() {
		return datastoreUUID;
	}

	public void setDatastoreUUID(String datastoreUUID) {
		this.datastoreUUID = datastoreUUID;
	}

	public String getFullBackupDestination() {
		return fullBackupDestination;
	}

	public void setFullBackupDestination(String fullBackupDestination) {
		this.fullBackupDestination = fullBackupDestination;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getDesUsername() {
		return desUsername;
	}

	public void setDesUsername(String desUsername) {
		this.desUsername = desUsername;
	}

	public String getDesPassword() {
		return desPassword;
	}

	public void setDesPassword(String desPassword) {
		this.desPassword = desPassword;
	}

	public String getD2DSid() {
		return d2DSid;
	}

	public void setD2DSid(String d2DSid) {
		this.d2DSid = d2DSid;
	}

	public long getLastBackupTime() {
		return lastBackupTime;
	}

	public void setLastBackupTime(long lastBackupTime) {
		this.lastBackupTime = lastBackupTime;
	}

	public boolean isVm() {
		return vm;
	}

	public void setVm(boolean vm) {
		this.vm = vm;
	}

	public int getNodeType() {
		return nodeType;
	}

	public void setNodeType(int nodeType) {
		this.nodeType = nodeType;
	}

	public String getVmUUID() {
		return vmUUID;
	}

	public void setVmUUID(String vmUUID) {
		this.vmUUID = vmUUID;
	}

	public long getEnableEncryption() {
		return enableEncryption;
	}

	public void setEnableEncryption(long enableEncryption) {
		this.enableEncryption = enableEncryption;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDestPlanName() {
		return destPlanName;
	}

	public void setDestPlanName(String destPlanName) {
		this.destPlanName = destPlanName;
	}

	public String getSourceRPSServerName() {
		return sourceRPSServerName;
	}

	public void setSourceRPSServerName(String sourceRPSServerName) {
		this.sourceRPSServerName = sourceRPSServerName;
	}

	public long getRawDataSizeB() {
		return rawDataSizeB;
	}

	public void setRawDataSizeB(long rawDataSizeB) {
		this.rawDataSizeB = rawDataSizeB;
	}

	public long getDataSizeB() {
		return dataSizeB;
	}

	public void setDataSizeB(long dataSizeB) {
		this.dataSizeB = dataSizeB;
	}

	public long getCatalogSizeB() {
		return catalogSizeB;
	}

	public void setCatalogSizeB(long catalogSizeB) {
		this.catalogSizeB = catalogSizeB;
	}

	public long getGrtCatalogSizeB() {
		return grtCatalogSizeB;
	}

	public void setGrtCatalogSizeB(long grtCatalogSizeB) {
		this.grtCatalogSizeB = grtCatalogSizeB;
	}

	public long getMetadataSizeB() {
		return metadataSizeB;
	}

	public void setMetadataSizeB(long metadataSizeB) {
		this.metadataSizeB = metadataSizeB;
	}

	public boolean isIntegrity() {
		return integrity;
	}

	public void setIntegrity(boolean integrity) {
		this.integrity = integrity;
	}
}
