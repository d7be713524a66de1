/*
 * Holds what an agent sends to ask for a virtual standby run: data store, node and task UUIDs, all
 * null until set.
 */
package com.ca.arcflash.webservice.data.job.rps;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** An agent's request to run a virtual standby task. */
@XmlAccessorType(XmlAccessType.FIELD)
public class VirtualStandbyJobSubmitArg implements Serializable {
	private static final long serialVersionUID = 4272983634L;
	private String dataStoreUUID;
	/**
	 * Named nodeUUID here, while the other argument classes use d2dNodeUUID; with field access
	 * this name is the XML element name.
	 */
	private String nodeUUID;
	private String taskUUID;

	public String getDataStoreUUID() {
		return dataStoreUUID;
	}

	public void setDataStoreUUID(String dataStoreUUID) {
		this.dataStoreUUID = dataStoreUUID;
	}

	public String getNodeUUID() {
		return nodeUUID;
	}

	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}

	public String getTaskUUID() {
		return taskUUID;
	}

	public void setTaskUUID(String taskUUID) {
		this.taskUUID = taskUUID;
	}
}
