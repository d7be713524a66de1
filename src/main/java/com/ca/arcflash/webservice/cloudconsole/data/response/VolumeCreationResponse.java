/*
 * Result of a volume creation, marshalled by JAXB field by field. On success the GUID, label and
 * size describe the new volume. On failure only retValue is set.
 */
package com.ca.arcflash.webservice.cloudconsole.data.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** The volume created for a cloud hybrid data store; retValue 0 means success. */
@XmlAccessorType(XmlAccessType.FIELD)
public class VolumeCreationResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	private int retValue;
	private String volumeGuid;
	private String volumeLabel;
	/**
	 * Written only through its setter; the class has no getter.
	 */
	private long volumeSizeInMB;

	/**
	 * Builds a failure result: for example, code 5 gives retValue 5 with volumeGuid and
	 * volumeLabel null and volumeSizeInMB 0.
	 */
	public static VolumeCreationResponse getResponseWithErrorCode(int code) {
		VolumeCreationResponse r = new VolumeCreationResponse();
		r.setRetValue(code);
		return r;
	}

	public int getRetValue() {
		return retValue;
	}

	public void setRetValue(int retValue) {
		this.retValue = retValue;
	}

	public String getVolumeGuid() {
		return volumeGuid;
	}

	public void setVolumeGuid(String volumeGuid) {
		this.volumeGuid = volumeGuid;
	}

	public String getVolumeLabel() {
		return volumeLabel;
	}

	public void setVolumeLabel(String volumeLabel) {
		this.volumeLabel = volumeLabel;
	}

	public void setVolumeSizeInMB(long volumeSizeInMB) {
		this.volumeSizeInMB = volumeSizeInMB;
	}
}
