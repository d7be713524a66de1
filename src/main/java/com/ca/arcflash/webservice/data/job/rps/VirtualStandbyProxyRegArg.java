/*
 * Carries one registration change for a virtual standby proxy: the node, the data store by UUID
 * and name, the task, the add-or-remove flag and whether an advanced scheduler is present.
 */
package com.ca.arcflash.webservice.data.job.rps;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Adds or removes a virtual standby proxy for a node. */
@XmlAccessorType(XmlAccessType.FIELD)
public class VirtualStandbyProxyRegArg implements Serializable {
	private static final long serialVersionUID = 147237906L;
	private String d2dNodeUUID;
	private String dataStoreUUID;
	private String dataStoreName;
	private String taskUUID;
	/**
	 * One flag for both directions; this class gives no meaning to true or false, and it is false
	 * by default.
	 */
	private boolean addOrRemove;
	/**
	 * Unlike ArRroxyRegArg there is no address list here, but there is a data store name.
	 */
	private boolean hasAdvancedScheduler;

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

	public String getDataStoreName() {
		return dataStoreName;
	}

	public void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}

	public String getTaskUUID() {
		return taskUUID;
	}

	public void setTaskUUID(String taskUUID) {
		this.taskUUID = taskUUID;
	}

	public boolean isAddOrRemove() {
		return addOrRemove;
	}

	public void setAddOrRemove(boolean addOrRemove) {
		this.addOrRemove = addOrRemove;
	}

	public boolean isHasAdvancedScheduler() {
		return hasAdvancedScheduler;
	}

	public void setHasAdvancedScheduler(boolean hasAdvancedScheduler) {
		this.hasAdvancedScheduler = hasAdvancedScheduler;
	}
}
