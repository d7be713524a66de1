/*
 * Serializable JAXB bean of one catalog request: the agent name and UUID, the backup destination,
 * the data store name and UUID, and a session number.
 */
package com.ca.arcflash.webservice.data.catalog;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** An on-demand file system catalog request for one backup session. */
@XmlAccessorType(XmlAccessType.FIELD)
public class CatalogJobPara implements Serializable {
	private static final long serialVersionUID = 552736843L;
	private String agentName;
	private String agentUUID;
	private String backupDestination;
	private String dataStoreName;
	private String dataStoreUUID;
	/**
	 * A long that defaults to 0; nothing checks it against the destination or the data store.
	 */
	private long sessionNumber;

	public String getAgentName() {
		return agentName;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	/**
	 * The getter and setter names differ, so bean tools see a read-only currentAgentUUID and a
	 * write-only agentUUID, while JAXB reads the field and uses agentUUID.
	 */
	public String getCurrentAgentUUID() {
		return agentUUID;
	}

	public void setAgentUUID(String agentUUID) {
		this.agentUUID = agentUUID;
	}

	public String getBackupDestination() {
		return backupDestination;
	}

	public void setBackupDestination(String backupDestination) {
		this.backupDestination = backupDestination;
	}

	public String getDataStoreName() {
		return dataStoreName;
	}

	public void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}

	public String getDataStoreUUID() {
		return dataStoreUUID;
	}

	public void setDataStoreUUID(String dataStoreUUID) {
		this.dataStoreUUID = dataStoreUUID;
	}

	public long getSessionNumber() {
		return sessionNumber;
	}

	public void setSessionNumber(long sessionNumber) {
		this.sessionNumber = sessionNumber;
	}
}
