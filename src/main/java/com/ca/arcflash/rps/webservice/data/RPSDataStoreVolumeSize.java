/*
 * Carries capacity and used space as longs. With field access, JAXB marshals both even though only
 * setters exist.
 */
package com.ca.arcflash.rps.webservice.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Capacity and used space of the volumes that hold the data stores.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RPSDataStoreVolumeSize {
	private long capacitySapce;
	private long usedSpace;

	public void setCapacitySapce(long capacitySapce) {
		this.capacitySapce = capacitySapce;
	}

	public void setUsedSpace(long usedSpace) {
		this.usedSpace = usedSpace;
	}
}
