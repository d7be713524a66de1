/*
 * Links a plan to its data store through the UUID in dataStoreName, with a display name alongside
 * for showing. Both are plain strings with getters and setters, bound by JAXB through the fields,
 * so an absent element leaves null.
 */
package com.ca.arcflash.rps.webservice.data.policy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Data store a plan backs up to; dataStoreName holds its UUID.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RPSDataStoreSettings {
	private String dataStoreName;
	private String dataStoreDisplayName;

	public String getDataStoreName() {
		return dataStoreName;
	}

	public void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}

	public String getDataStoreDisplayName() {
		return dataStoreDisplayName;
	}

	public void setDataStoreDisplayName(String dataStoreDisplayName) {
		this.dataStoreDisplayName = dataStoreDisplayName;
	}
}
