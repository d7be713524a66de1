/*
 * Result of a volume deletion. JAXB writes its single retValue field directly.
 */
package com.ca.arcflash.webservice.cloudconsole.data.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** The result of deleting a cloud hybrid data store's volume; retValue 0 means success. */
@XmlAccessorType(XmlAccessType.FIELD)
public class VolumeDeletionResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	private int retValue;

	/**
	 * Sets the field directly, since the class has no setter; code 0 would report success.
	 */
	public static VolumeDeletionResponse getResponseWithErrorCode(int code) {
		VolumeDeletionResponse r = new VolumeDeletionResponse();
		r.retValue = code;
		return r;
	}
}
