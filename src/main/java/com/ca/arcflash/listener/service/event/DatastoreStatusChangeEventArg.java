/*
 * Serializable record of one data store's new running state, timings, status and fault, bound to
 * XML by field so that fields without setters still unmarshal. The shorter constructors chain into
 * the fullest one, and serverUuid and dsModified are set only through their setters.
 */
package com.ca.arcflash.listener.service.event;

import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreStatus;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFaultBean;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The new state of one data store, with its start progress, status and fault.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DatastoreStatusChangeEventArg implements Serializable {
	private static final long serialVersionUID = 1L;
	private String serverUuid;
	private String datastoreUuid;
	private DataStoreRunningState state;
	/**
	 * In seconds; the shorter constructors set both timings to 0.
	 */
	private long elapsedTimeInSec;
	private long estRemainTimeInSec;
	private DataStoreStatus dataStoreStatus;
	private EdgeServiceFaultBean faultBean;
	private boolean dsModified;

	/**
	 * Used by JAXB; leaves every field null, 0 or false.
	 */
	public DatastoreStatusChangeEventArg() {
	}

	public DatastoreStatusChangeEventArg(String datastoreUuid, DataStoreRunningState state,
			EdgeServiceFaultBean faultBean) {
		// Example: ("ds1", state, fault) becomes ("ds1", state, 0, 0, null, fault), so the timings
		// read 0 and the status reads null.
		this(datastoreUuid, state, 0, 0, null, faultBean);
	}

	public DatastoreStatusChangeEventArg(String datastoreUuid, DataStoreRunningState state,
			long elapsedTimeInSec, long estRemainTimeInSec, EdgeServiceFaultBean faultBean) {
		// Chains the same way, keeping the timings and leaving the status null.
		this(datastoreUuid, state, elapsedTimeInSec, estRemainTimeInSec, null, faultBean);
	}

	public DatastoreStatusChangeEventArg(String datastoreUuid, DataStoreRunningState state,
			long elapsedTimeInSec, long estRemainTimeInSec, DataStoreStatus dataStoreStatus,
			EdgeServiceFaultBean faultBean) {
		this.datastoreUuid = datastoreUuid;
		this.state = state;
		this.elapsedTimeInSec = elapsedTimeInSec;
		this.estRemainTimeInSec = estRemainTimeInSec;
		this.dataStoreStatus = dataStoreStatus;
		this.faultBean = faultBean;
	}

	public String getServerUuid() {
		return serverUuid;
	}

	public void setServerUuid(String serverUuid) {
		this.serverUuid = serverUuid;
	}

	public String getDatastoreUuid() {
		return datastoreUuid;
	}

	/**
	 * The state, timings, status and fault have no setters; outside JAXB they are fixed at
	 * construction.
	 */
	public DataStoreRunningState getState() {
		return state;
	}

	public long getElapsedTimeInSec() {
		return elapsedTimeInSec;
	}

	public long getEstRemainTimeInSec() {
		return estRemainTimeInSec;
	}

	public DataStoreStatus getDataStoreStatus() {
		return dataStoreStatus;
	}

	public EdgeServiceFaultBean getFaultBean() {
		return faultBean;
	}

	public boolean isDsModified() {
		return dsModified;
	}

	public void setDsModified(boolean dsModified) {
		this.dsModified = dsModified;
	}
}
