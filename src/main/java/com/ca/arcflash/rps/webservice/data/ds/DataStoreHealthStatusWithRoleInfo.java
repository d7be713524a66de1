/*
 * Wraps one DataStoreHealthStatus so it can be bound by JAXB as its own element. The single field
 * is written by JAXB or the setter and stays null until one of them sets it.
 */
package com.ca.arcflash.rps.webservice.data.ds;

import com.ca.arcflash.rps.webservice.data.datastore.DataStoreHealthStatus;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Health status of one role path of a data store.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataStoreHealthStatusWithRoleInfo {
	private DataStoreHealthStatus dataStoreHealthStatus;

	public DataStoreHealthStatus getDataStoreHealthStatus() {
		return dataStoreHealthStatus;
	}

	public void setDataStoreHealthStatus(DataStoreHealthStatus dataStoreHealthStatus) {
		this.dataStoreHealthStatus = dataStoreHealthStatus;
	}
}
