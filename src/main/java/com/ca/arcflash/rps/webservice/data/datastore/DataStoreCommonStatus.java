/*
 * Reports the volume total, volume free space and directory size. These have getters only and
 * arrive by unmarshalling, while healthStatus can only be set.
 */
package com.ca.arcflash.rps.webservice.data.datastore;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Status of the common (backup destination) path of a data store; sizes in bytes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataStoreCommonStatus {
	private long dataVolumeTotalSize;
	/**
	 * Used space on the volume is total minus free; for example, 500 and 120 give 380.
	 */
	private long dataVolumeFreeSize;
	private long dataDirSize;
	private DataStoreHealthStatus healthStatus;

	public long getDataVolumeTotalSize() {
		return dataVolumeTotalSize;
	}

	public long getDataVolumeFreeSize() {
		return dataVolumeFreeSize;
	}

	public long getDataDirSize() {
		return dataDirSize;
	}

	public void setHealthStatus(DataStoreHealthStatus healthStatus) {
		this.healthStatus = healthStatus;
	}
}
