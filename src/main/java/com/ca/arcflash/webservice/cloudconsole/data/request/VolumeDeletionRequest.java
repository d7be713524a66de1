/*
 * Names the data store and volume to delete. JAXB fills and writes the fields directly, so
 * volumeLabel needs only a setter.
 */
package com.ca.arcflash.webservice.cloudconsole.data.request;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** The cloud console's request to delete the volume of a cloud hybrid data store. */
@XmlAccessorType(XmlAccessType.FIELD)
public class VolumeDeletionRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	private String dataStoreId;
	/**
	 * A null label is simply kept, with no default applied.
	 */
	private String volumeLabel;

	public String getDataStoreId() {
		return dataStoreId;
	}

	public void setDataStoreId(String dataStoreId) {
		this.dataStoreId = dataStoreId;
	}

	public void setVolumeLabel(String volumeLabel) {
		this.volumeLabel = volumeLabel;
	}
}
