/*
 * Holds one backed-up node's record as a plain bean: where its backups are kept (data store,
 * destination and the credentials for it), how this server reaches it (protocol, port), what kind
 * of node it is and how much data it holds. FIELD access binds every field to XML directly and
 * ignores the getters and setters. The class is also Java-serializable, so the same object can go
 * to a file, a SOAP message or a Java stream. The setters do no checking, so nulls and any numbers
 * pass straight through.
 */
package com.ca.arcflash.webservice.data.restore;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A node backed up to this server: where, how and how much. */
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupD2D implements Serializable {
	/**
	 * Java serialization checks this value when reading a stream, and changing it makes objects
	 * written earlier unreadable.
	 */
	private static final long serialVersionUID = 1572596L;
	/**
	 * With FIELD access each field name becomes the XML element name, so renaming a field changes
	 * the documents written and read even when the accessor names stay the same.
	 */
	private String hostname;
	private String clientUUID;
	private String d2dSid;
	private String loginUUID;
	private String planUUID;
	private String policyUUID;
	private String protocol;
	/**
	 * A long, unlike the int port the Linux client factory takes, and it is kept without any range
	 * check.
	 */
	private long port;
	private String datastoreName;
	private String datastoreUUID;
	/**
	 * Kept apart from destination, and the two are set independently; nothing here keeps them
	 * consistent.
	 */
	private String fullBackupDestination;
	private String destination;
	private String desUsername;
	private String desPassword;
	/**
	 * Stored as the raw number given, with no unit or epoch fixed here, and 0 when never set.
	 */
	private long lastBackupTime;
	private boolean vm;
	private String vmUUID;
	private String vmHostName;
	/**
	 * Plain ints with 0 as the default; the codes are neither checked nor named in this class.
	 */
	private int nodeType;
	private int revRepNodeType;
	private boolean revRep;
	/**
	 * Like the other booleans, false when never set, so an absent value and an explicit false look
	 * the same.
	 */
	private boolean replicatedClient;
	private boolean purging;
	private boolean integral;
	/**
	 * A long rather than a boolean, so values other than 0 and 1 survive the round trip unchanged.
	 */
	private long enableEncryption;
	private String username;
	private String destPlanName;
	private String sourceRPSServerName;
	/**
	 * Two separate counts with no rule between them here; both stay 0 when the record never had
	 * them set.
	 */
	private long rawDataSizeB;
	private long dataSizeB;

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getClientUUID() {
		return clientUUID;
	}

	public void setClientUUID(String clientUUID) {
		this.clientUUID = clientUUID;
	}

	public String getD2dSid() {
		return d2dSid;
	}

	public void setD2dSid(String d2dSid) {
		this.d2dSid = d2dSid;
	}

	public String getLoginUUID() {
		return loginUUID;
	}

	public void setLoginUUID(String loginUUID) {
		this.loginUUID = loginUUID;
	}

	public String getPlanUUID() {
		return planUUID;
	}

	public void setPlanUUID(String planUUID) {
		this.planUUID = planUUID;
	}

	public String getPolicyUUID() {
		return policyUUID;
	}

	public void setPolicyUUID(String policyUUID) {
		this.policyUUID = policyUUID;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public long getPort() {
		return port;
	}

	public void setPort(long port) {
		this.port = port;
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

	public String getVmUUID() {
		return vmUUID;
	}

	public void setVmUUID(String vmUUID) {
		this.vmUUID = vmUUID;
	}

	public String getVmHostName() {
		return vmHostName;
	}

	public void setVmHostName(String vmHostName) {
		this.vmHostName = vmHostName;
	}

	public int getNodeType() {
		return nodeType;
	}

	public void setNodeType(int nodeType) {
		this.nodeType = nodeType;
	}

	public int getRevRepNodeType() {
		return revRepNodeType;
	}

	public void setRevRepNodeType(int revRepNodeType) {
		this.revRepNodeType = revRepNodeType;
	}

	public boolean isRevRep() {
		return revRep;
	}

	public void setRevRep(boolean revRep) {
		this.revRep = revRep;
	}

	public boolean isReplicatedClient() {
		return replicatedClient;
	}

	public void setReplicatedClient(boolean replicatedClient) {
		this.replicatedClient = replicatedClient;
	}

	public boolean isPurging() {
		return purging;
	}

	public void setPurging(boolean purging) {
		this.purging = purging;
	}

	public boolean isIntegral() {
		return integral;
	}

	public void setIntegral(boolean integral) {
		this.integral = integral;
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
}
