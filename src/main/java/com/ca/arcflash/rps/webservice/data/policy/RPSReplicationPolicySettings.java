/*
 * Identifies a plan on the target by uuid and name with plain accessors. JAXB binds the fields, so
 * either stays null when its element is missing.
 */
package com.ca.arcflash.rps.webservice.data.policy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Plan on the target RPS that replication goes to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RPSReplicationPolicySettings {
	private String uuid;
	private String name;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
