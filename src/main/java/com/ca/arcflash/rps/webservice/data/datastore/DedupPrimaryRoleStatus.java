/*
 * Mirrors the data role status for the index path: sizes that can only be read, set by
 * unmarshalling, and a health value that can only be written.
 */
package com.ca.arcflash.rps.webservice.data.datastore;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Status of the index path of a deduplication data store; sizes in bytes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DedupPrimaryRoleStatus {
	private long indexVolumeTotalSize;
	/**
	 * Free over total gives the free share; for example, 100 of 400 is 25%.
	 */
	private long indexVolumeFreeSize;
	private long indexDirSize;
	private DataStoreHealthStatus healthStatus;

	public long getIndexVolumeTotalSize() {
		return indexVolumeTotalSize;
	}

	public long getIndexVolumeFreeSize() {
		return indexVolumeFreeSize;
	}

	public long getIndexDirSize() {
		return indexDirSize;
	}

	public void setHealthStatus(DataStoreHealthStatus healthStatus) {
		this.healthStatus = healthStatus;
	}
}
