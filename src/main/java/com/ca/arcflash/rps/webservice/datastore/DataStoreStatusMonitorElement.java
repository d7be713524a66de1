/*
 * A mutable holder identified by dataStoreId, with a getter and setter for each of its four fields
 * and no JAXB annotations.
 */
package com.ca.arcflash.rps.webservice.datastore;

import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;

/**
 * The state of a data store as this server last saw it, with the error of its last failed
 * operation.
 */
public class DataStoreStatusMonitorElement {
	private String dataStoreId;
	/**
	 * state starts as UNKNOWN rather than null, so a new element reads UNKNOWN until setState is
	 * called. setState(null) stores null, and nothing here restores UNKNOWN. errorCode starts at 0
	 * and errorMessage at null.
	 */
	private DataStoreRunningState state = DataStoreRunningState.UNKNOWN;
	private long errorCode;
	private String errorMessage;

	public String getDataStoreId() {
		return dataStoreId;
	}

	public void setDataStoreId(String dataStoreId) {
		this.dataStoreId = dataStoreId;
	}

	public DataStoreRunningState getState() {
		return state;
	}

	public void setState(DataStoreRunningState state) {
		this.state = state;
	}

	public long getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(long errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
