/*
 * Serializable JAXB bean describing one plan for an agent: its identity, retention counts, a
 * replication switch, the data store it writes to, and that store's encryption, compression,
 * deduplication and access settings. Every accessor is a plain get or set with no checks and no
 * derived values. Related fields, such as the encryption flag and its method and password, can
 * therefore disagree, and keeping them consistent rests with whoever fills the bean.
 */
package com.ca.arcflash.webservice.data.backup;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A plan as an agent sees it: retention, replication and its data store. */
@XmlAccessorType(XmlAccessType.FIELD)
public class RpsPolicy4D2D implements Serializable {
	private static final long serialVersionUID = 31862816L;
	/**
	 * Three separate identifiers, none derived from another, so each must be set on its own.
	 */
	private String policyId;
	private String policyName;
	private String policyUUID;
	/**
	 * Four independent counts, all defaulting to 0; nothing ties retentionCount to the daily,
	 * weekly and monthly counts or rejects negative values.
	 */
	private int retentionCount;
	private int dailyCount;
	private int weeklyCount;
	private int monthlyCount;
	private boolean enableReplication;
	/**
	 * The store is named twice, once as a name and once for display, and also has a numeric id and
	 * a shared path; all four are set independently.
	 */
	private String dataStoreName;
	private String dataStoreDisplayName;
	private long dataStoreId;
	private String dataStoreSharedPath;
	/**
	 * A long status code stored as given; this class gives its values no meaning.
	 */
	private long dataStoreOverallStatus;
	/**
	 * Encryption, compression and GDD each have a flag that starts false; the encryption and
	 * compression method codes default to 0 whether or not their flag is on.
	 */
	private boolean enableEncryption;
	private long encryptionMethod;
	/**
	 * Kept as a String field, so both JAXB and Java serialization carry it along with the rest of
	 * the bean.
	 */
	private String encryptionPassword;
	private boolean enableCompression;
	private long compressionMethod;
	private boolean enableGDD;
	/**
	 * Path and log-in for reaching the store, set apart from dataStoreSharedPath; the two paths
	 * are never compared here.
	 */
	private String storePath;
	private String storeUserName;
	private String storePassword;

	public String getPolicyId() {
		return policyId;
	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getPolicyUUID() {
		return policyUUID;
	}

	public void setPolicyUUID(String policyUUID) {
		this.policyUUID = policyUUID;
	}

	public int getRetentionCount() {
		return retentionCount;
	}

	public void setRetentionCount(int retentionCount) {
		this.retentionCount = retentionCount;
	}

	public int getDailyCount() {
		return dailyCount;
	}

	public void setDailyCount(int dailyCount) {
		this.dailyCount = dailyCount;
	}

	public int getWeeklyCount() {
		return weeklyCount;
	}

	public void setWeeklyCount(int weeklyCount) {
		this.weeklyCount = weeklyCount;
	}

	public int getMonthlyCount() {
		return monthlyCount;
	}

	public void setMonthlyCount(int monthlyCount) {
		this.monthlyCount = monthlyCount;
	}

	public boolean isEnableReplication() {
		return enableReplication;
	}

	public void setEnableReplication(boolean enableReplication) {
		this.enableReplication = enableReplication;
	}

	public String getDataStoreName() {
		return dataStoreName;
	}

	public void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}

	public String getDataStoreDisplayName() {
		return dataStoreDisplayName;
	}

	public void setDataStoreDisplayName(String dataStoreDisplayName) {
		this.dataStoreDisplayName = dataStoreDisplayName;
	}

	public long getDataStoreId() {
		return dataStoreId;
	}

	public void setDataStoreId(long dataStoreId) {
		this.dataStoreId = dataStoreId;
	}

	public String getDataStoreSharedPath() {
		return dataStoreSharedPath;
	}

	public void setDataStoreSharedPath(String dataStoreSharedPath) {
		this.dataStoreSharedPath = dataStoreSharedPath;
	}

	public long getDataStoreOverallStatus() {
		return dataStoreOverallStatus;
	}

	public void setDataStoreOverallStatus(long dataStoreOverallStatus) {
		this.dataStoreOverallStatus = dataStoreOverallStatus;
	}

	public boolean isEnableEncryption() {
		return enableEncryption;
	}

	public void setEnableEncryption(boolean enableEncryption) {
		this.enableEncryption = enableEncryption;
	}

	public long getEncryptionMethod() {
		return encryptionMethod;
	}

	public void setEncryptionMethod(long encryptionMethod) {
		this.encryptionMethod = encryptionMethod;
	}

	public String getEncryptionPassword() {
		return encryptionPassword;
	}

	public void setEncryptionPassword(String encryptionPassword) {
		this.encryptionPassword = encryptionPassword;
	}

	public boolean isEnableCompression() {
		return enableCompression;
	}

	public void setEnableCompression(boolean enableCompression) {
		this.enableCompression = enableCompression;
	}

	public long getCompressionMethod() {
		return compressionMethod;
	}

	public void setCompressionMethod(long compressionMethod) {
		this.compressionMethod = compressionMethod;
	}

	public boolean isEnableGDD() {
		return enableGDD;
	}

	public void setEnableGDD(boolean enableGDD) {
		this.enableGDD = enableGDD;
	}

	public String getStorePath() {
		return storePath;
	}

	public void setStorePath(String storePath) {
		this.storePath = storePath;
	}

	public String getStoreUserName() {
		return storeUserName;
	}

	public void setStoreUserName(String storeUserName) {
		this.storeUserName = storeUserName;
	}

	public String getStorePassword() {
		return storePassword;
	}

	public void setStorePassword(String storePassword) {
		this.storePassword = storePassword;
	}
}
