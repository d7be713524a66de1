/*
 * Carries, for one node in one destination, three sizes with both getters and setters. It can
 * therefore be built in code or by JAXB alike.
 */
package com.ca.arcflash.rps.webservice.data.ds;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Data sizes of one node found in a backup storage; sizes in bytes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSizesFromStorage {
	/**
	 * vmName is kept apart from nodeName, and nothing here fills one from the other.
	 */
	private String nodeUUID;
	private String nodeName;
	private String vmName;
	private String destination;
	/**
	 * These are three separate sizes. This class does no arithmetic among them, so any ratio is
	 * left to callers.
	 */
	private long dataStorageSize;
	private long rawDataSize;
	private long restorableDataSize;

	public String getNodeUUID() {
		return nodeUUID;
	}

	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getVmName() {
		return vmName;
	}

	public void setVmName(String vmName) {
		this.vmName = vmName;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public long getDataStorageSize() {
		return dataStorageSize;
	}

	public void setDataStorageSize(long dataStorageSize) {
		this.dataStorageSize = dataStorageSize;
	}

	public long getRawDataSize() {
		return rawDataSize;
	}

	public void setRawDataSize(long rawDataSize) {
		this.rawDataSize = rawDataSize;
	}

	public long getRestorableDataSize() {
		return restorableDataSize;
	}

	public void setRestorableDataSize(long restorableDataSize) {
		this.restorableDataSize = restorableDataSize;
	}
}
