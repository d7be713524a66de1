/*
 * Plain bean naming a node by UUID, name and VM name, along with its destination and three sizes:
 * storage, raw and restorable. Fields have only getters and setters with no checks.
 */
package com.ca.arcflash.service.jni.model;

/** Data sizes of one node in a storage folder, filled by the native side. */
public class JDataSizesFromStorage {
	private String nodeUUID;
	private String nodeName;
	private String vmName;
	private String destination;
	/**
	 * The three sizes are longs set independently; nothing here enforces any relation between
	 * them, and each defaults to 0.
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
