/*
 * Reports a data store's state, health, last error, timing and data sizes, plus nested status for
 * the common path and for deduplication. Many fields have only a getter or only a setter, and
 * field access makes JAXB marshal all of them.
 */
package com.ca.arcflash.rps.webservice.data.datastore;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Status of a data store as the engine reports it; overallStatus holds a DataStoreRunningState value, sizes are in bytes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataStoreStatus {
	/**
	 * Turn this into a state with DataStoreRunningState.parseInt((int) getOverallStatus()); codes
	 * outside the enum give UNKNOWN.
	 */
	private long overallStatus;
	private DataStoreHealthStatus overallHealthStatus;
	private String overallHealthStatusMessage;
	private long statusErrorCode;
	private String statusErrorMessage;
	/**
	 * Both times are in seconds and have getters only, so they come from unmarshalling.
	 */
	private long elapsedTimeInSec;
	private long estRemainTimeInSec;
	/**
	 * Stored as a long; this class does not interpret it.
	 */
	private long enableGDD;
	/**
	 * The three sizes have getters only, and nothing here relates them to each other.
	 */
	private long totalSrcDataSize;
	private long uniqueDataSize;
	private long compressDataSize;
	private DataStoreCommonStatus commonStoreStatus;
	/**
	 * Null when absent from the XML. Its getter is named getGDDStoreStatus.
	 */
	private DedupInstanceStatus gddStoreStatus;

	public long getOverallStatus() {
		return overallStatus;
	}

	public void setOverallStatus(long overallStatus) {
		this.overallStatus = overallStatus;
	}

	public void setOverallHealthStatusMessage(String overallHealthStatusMessage) {
		this.overallHealthStatusMessage = overallHealthStatusMessage;
	}

	public void setOverallHealthStatus(DataStoreHealthStatus overallHealthStatus) {
		this.overallHealthStatus = overallHealthStatus;
	}

	public long getStatusErrorCode() {
		return statusErrorCode;
	}

	public void setStatusErrorCode(long statusErrorCode) {
		this.statusErrorCode = statusErrorCode;
	}

	public String getStatusErrorMessage() {
		return statusErrorMessage;
	}

	public void setStatusErrorMessage(String statusErrorMessage) {
		this.statusErrorMessage = statusErrorMessage;
	}

	public long getElapsedTimeInSec() {
		return elapsedTimeInSec;
	}

	public long getEstRemainTimeInSec() {
		return estRemainTimeInSec;
	}

	public long getEnableGDD() {
		return enableGDD;
	}

	public void setEnableGDD(long enableGDD) {
		this.enableGDD = enableGDD;
	}

	public long getTotalSrcDataSize() {
		return totalSrcDataSize;
	}

	public long getUniqueDataSize() {
		return uniqueDataSize;
	}

	public long getCompressDataSize() {
		return compressDataSize;
	}

	public DataStoreCommonStatus getCommonStoreStatus() {
		return commonStoreStatus;
	}

	public DedupInstanceStatus getGDDStoreStatus() {
		return gddStoreStatus;
	}
}
