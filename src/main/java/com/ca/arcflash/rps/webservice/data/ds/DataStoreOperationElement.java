/*
 * Names the data store an operation acts on by its UUID, with two flags for how the operation
 * runs. JAXB binds all three fields directly, so bForce is written to and read from XML even
 * though code here only sets it.
 */
package com.ca.arcflash.rps.webservice.data.ds;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Target and options of an operation on a data store.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataStoreOperationElement {
	private String dataStoreUUID;
	private boolean deleteDSWithData;
	private boolean bForce;

	public String getDataStoreUUID() {
		return dataStoreUUID;
	}

	public void setDataStoreUUID(String dataStoreUUID) {
		this.dataStoreUUID = dataStoreUUID;
	}

	public boolean getDeleteDSWithData() {
		return deleteDSWithData;
	}

	public void setDeleteDSWithData(boolean deleteDSWithData) {
		this.deleteDSWithData = deleteDSWithData;
	}

	public void setbForce(boolean bForce) {
		this.bForce = bForce;
	}
}
