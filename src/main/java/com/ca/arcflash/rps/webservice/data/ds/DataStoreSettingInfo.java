/*
 * Gathers what describes one data store for JAXB. This covers identity and display name, version
 * and node limit, long flags with method codes for GDD, encryption and compression, and nested
 * objects for the common part, GDD, file server and mail alerts. Field access lets JAXB fill
 * fields that have no setter, such as datastore_id, maxNodeCount and the nested settings, which
 * code then reads through getters. A number with a missing element reads 0.
 */
package com.ca.arcflash.rps.webservice.data.ds;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Settings of a data store. datastore_name holds its UUID; flags are 1 for on.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataStoreSettingInfo {
	private String datastore_name;
	/**
	 * A numeric id kept beside the UUID in datastore_name. Only JAXB fills it, since there is no
	 * setter.
	 */
	private long datastore_id;
	private String displayName;
	private long version;
	private int maxNodeCount;
	private long enableGDD;
	private long enableEncryption;
	/**
	 * encryptionMethod and compressionMethod are codes stored next to their flags. They are kept
	 * independently, so a method can be set while its flag reads 0.
	 */
	private long encryptionMethod;
	private String encryptionPwd;
	private long enableCompression;
	private long compressionMethod;
	/**
	 * The nested settings stay null unless the XML carries them, so callers of getDSCommSetting,
	 * getGDDSetting and getFileServer must check for null. The XML element is named after the
	 * field, dsCommSetting, not after the getter.
	 */
	private DataStoreCommonInfo dsCommSetting;
	private DataStoreGDDSetting gddSetting;
	private DataStoreFileServer fileServer;
	private DataStoreEmailAlertSettings emailSettings;

	public String getDatastore_name() {
		return datastore_name;
	}

	public void setDatastore_name(String datastore_name) {
		this.datastore_name = datastore_name;
	}

	public long getDatastore_id() {
		return datastore_id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public int getMaxNodeCount() {
		return maxNodeCount;
	}

	public long getEnableGDD() {
		return enableGDD;
	}

	public void setEnableGDD(long enableGDD) {
		this.enableGDD = enableGDD;
	}

	public long getEnableEncryption() {
		return enableEncryption;
	}

	public void setEnableEncryption(long enableEncryption) {
		this.enableEncryption = enableEncryption;
	}

	public long getEncryptionMethod() {
		return encryptionMethod;
	}

	public void setEncryptionMethod(long encryptionMethod) {
		this.encryptionMethod = encryptionMethod;
	}

	public String getEncryptionPwd() {
		return encryptionPwd;
	}

	public void setEncryptionPwd(String encryptionPwd) {
		this.encryptionPwd = encryptionPwd;
	}

	public long getEnableCompression() {
		return enableCompression;
	}

	public void setEnableCompression(long enableCompression) {
		this.enableCompression = enableCompression;
	}

	public long getCompressionMethod() {
		return compressionMethod;
	}

	public void setCompressionMethod(long compressionMethod) {
		this.compressionMethod = compressionMethod;
	}

	public DataStoreCommonInfo getDSCommSetting() {
		return dsCommSetting;
	}

	public DataStoreGDDSetting getGDDSetting() {
		return gddSetting;
	}

	public DataStoreFileServer getFileServer() {
		return fileServer;
	}

	public DataStoreEmailAlertSettings getEmailSettings() {
		return emailSettings;
	}

	public void setEmailSettings(DataStoreEmailAlertSettings emailSettings) {
		this.emailSettings = emailSettings;
	}
}
