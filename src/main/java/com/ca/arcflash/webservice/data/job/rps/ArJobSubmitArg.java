/*
 * Holds what an agent sends to ask for an assured recovery run: its node UUID, the data store, the
 * task and, for a manual run, manualARUUID, with JAXB reading and writing the fields directly.
 */
package com.ca.arcflash.webservice.data.job.rps;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** An agent's request to run an assured recovery task. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ArJobSubmitArg implements Serializable {
	private static final long serialVersionUID = 2325681301L;
	private String d2dNodeUUID;
	private String dataStoreUUID;
	private String taskUUID;
	/**
	 * Stays null unless set, and this class does not tie it to the other three values.
	 */
	private String manualARUUID;

	public String getD2dNodeUUID() {
		return d2dNodeUUID;
	}

	public void setD2dNodeUUID(String d2dNodeUUID) {
		this.d2dNodeUUID = d2dNodeUUID;
	}

	public String getDataStoreUUID() {
		return dataStoreUUID;
	}

	public void setDataStoreUUID(String dataStoreUUID) {
		this.dataStoreUUID = dataStoreUUID;
	}

	public String getTaskUUID() {
		return taskUUID;
	}

	public void setTaskUUID(String taskUUID) {
		this.taskUUID = taskUUID;
	}

	public String getManualARUUID() {
		return manualARUUID;
	}

	public void setManualARUUID(String manualARUUID) {
		this.manualARUUID = manualARUUID;
	}
}
