/*
 * Reports the hash path volume and memory use of a deduplication store, each with its own health
 * value: path, data store memory and system memory. Of the sizes, only the hash volume free space
 * has a setter; the rest come from unmarshalling.
 */
package com.ca.arcflash.rps.webservice.data.datastore;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Status of the hash path and hash memory of a deduplication data store; sizes in bytes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DedupHashRoleStatus {
	private long hashVolumeTotalSize;
	private long hashVolumeFreeSize;
	private long hashDirSize;
	private long memTotalSize;
	/**
	 * Available over total gives the free share of memory; for example, 4 of 16 is 25%.
	 */
	private long memAvailSize;
	private long memUsedByHashRole;
	private DataStoreHealthStatus pathHealthStatus;
	private DataStoreHealthStatus dsMemhealthStatus;
	private DataStoreHealthStatus sysMemhealthStatus;

	public long getHashVolumeTotalSize() {
		return hashVolumeTotalSize;
	}

	public long getHashVolumeFreeSize() {
		return hashVolumeFreeSize;
	}

	/**
	 * The only size writable after unmarshalling; hashVolumeTotalSize stays as received.
	 */
	public void setHashVolumeFreeSize(long hashVolumeFreeSize) {
		this.hashVolumeFreeSize = hashVolumeFreeSize;
	}

	public long getHashDirSize() {
		return hashDirSize;
	}

	public long getMemTotalSize() {
		return memTotalSize;
	}

	public long getMemAvailSize() {
		return memAvailSize;
	}

	public long getMemUsedByHashRole() {
		return memUsedByHashRole;
	}

	public void setPathHealthStatus(DataStoreHealthStatus pathHealthStatus) {
		this.pathHealthStatus = pathHealthStatus;
	}

	public void setDsMemhealthStatus(DataStoreHealthStatus dsMemhealthStatus) {
		this.dsMemhealthStatus = dsMemhealthStatus;
	}

	public void setSysMemhealthStatus(DataStoreHealthStatus sysMemhealthStatus) {
		this.sysMemhealthStatus = sysMemhealthStatus;
	}
}
