/*
 * Carries a host name and a data store UUID. Like InstantVMNode, it binds to XML by field and is
 * nested inside that class's serialized form.
 */
package com.ca.arcflash.instantvm;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** The recovery point session an instant VM runs from. */
@XmlAccessorType(XmlAccessType.FIELD)
public class InstantVMSessionInfo implements Serializable {
	/**
	 * Fixed, like InstantVMNode's, so adding fields keeps older streams readable.
	 */
	private static final long serialVersionUID = 1L;
	private String hostname;
	private String rpsDatastoreUUID;

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getRpsDatastoreUUID() {
		return rpsDatastoreUUID;
	}

	public void setRpsDatastoreUUID(String rpsDatastoreUUID) {
		this.rpsDatastoreUUID = rpsDatastoreUUID;
	}

}
