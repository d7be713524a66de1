/*
 * Holds the one flag under JAXB field access. It reads false when its element is absent from the
 * XML and changes only through the setter or unmarshalling.
 */
package com.ca.arcflash.rps.webservice.data.ds;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Options of a pending data store operation, kept on disk with it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataStoreOperationParams {
	private boolean deleteDSWithData;

	public boolean getDeleteDSWithData() {
		return deleteDSWithData;
	}

	public void setDeleteDSWithData(boolean deleteDSWithData) {
		this.deleteDSWithData = deleteDSWithData;
	}
}
