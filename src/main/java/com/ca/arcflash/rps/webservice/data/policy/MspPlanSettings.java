/*
 * Names a target plan by UUID and name. The name has no setter, so only JAXB field binding fills
 * it, and getMspPlanName returns null until then.
 */
package com.ca.arcflash.rps.webservice.data.policy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Plan of the managed service provider that replication goes to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MspPlanSettings {
	private String mspPlanUuid;
	private String mspPlanName;

	public String getMspPlanUuid() {
		return mspPlanUuid;
	}

	public void setMspPlanUuid(String mspPlanUuid) {
		this.mspPlanUuid = mspPlanUuid;
	}

	public String getMspPlanName() {
		return mspPlanName;
	}
}
