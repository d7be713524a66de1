/*
 * Pairs a data store's settings with its current status, so a list of them travels as one JAXB
 * element per store. Both fields start null and are filled only through the setters or by JAXB;
 * neither field refers to the other.
 */
package com.ca.arcflash.rps.webservice.data.ds;

import com.ca.arcflash.rps.webservice.data.datastore.DataStoreStatus;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A data store with its status.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataStoreStatusListElem {
	private DataStoreSettingInfo dataStoreSetting;
	private DataStoreStatus dataStoreStatus;

	public DataStoreSettingInfo getDataStoreSetting() {
		return dataStoreSetting;
	}

	public void setDataStoreSetting(DataStoreSettingInfo dataStoreSetting) {
		this.dataStoreSetting = dataStoreSetting;
	}

	public DataStoreStatus getDataStoreStatus() {
		return dataStoreStatus;
	}

	public void setDataStoreStatus(DataStoreStatus dataStoreStatus) {
		this.dataStoreStatus = dataStoreStatus;
	}
}
