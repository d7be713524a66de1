/*
 * Boxed Long fields let a missing element stay null instead of 0, so callers must check before
 * unboxing. As a root element, it can be unmarshalled on its own.
 */
package com.ca.arcflash.rps.webservice.data.ds;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Memory of the machine that would hold the hash role, in bytes, as the engine reports it in XML.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class HashRoleEnvInfo {
	private Long physMemory;
	private Long freeMemory;

	public Long getPhysMemory() {
		return physMemory;
	}

	public Long getFreeMemory() {
		return freeMemory;
	}
}
