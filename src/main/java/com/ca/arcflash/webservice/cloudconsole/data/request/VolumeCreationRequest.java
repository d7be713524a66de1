/*
 * Request body that JAXB reads field by field. Because JAXB fills the fields directly,
 * organizationId and volumeSizeInMB need only getters.
 */
package com.ca.arcflash.webservice.cloudconsole.data.request;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** The cloud console's request for a volume to hold a cloud hybrid data store. */
@XmlAccessorType(XmlAccessType.FIELD)
public class VolumeCreationRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	private String dataStoreId;
	private String organizationId;
	/** drive letter; empty to take a free one */
	private String volumeLabel;
	/**
	 * The size is in MB. It arrives only through unmarshalling, since the class has no setter for
	 * it.
	 */
	private long volumeSizeInMB;

	public String getDataStoreId() {
		return dataStoreId;
	}

	public void setDataStoreId(String dataStoreId) {
		this.dataStoreId = dataStoreId;
	}

	public String getOrganizationId() {
		return organizationId;
	}

	public String getVolumeLabel() {
		return volumeLabel;
	}

	public void setVolumeLabel(String volumeLabel) {
		this.volumeLabel = volumeLabel;
	}

	public long getVolumeSizeInMB() {
		return volumeSizeInMB;
	}
}
