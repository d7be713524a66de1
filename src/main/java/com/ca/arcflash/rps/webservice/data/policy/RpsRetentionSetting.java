/*
 * One count stored as given. JAXB leaves it 0 when the element is missing, and the setter does no
 * range check.
 */
package com.ca.arcflash.rps.webservice.data.policy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Retention of a plan.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RpsRetentionSetting {
	private int retentionCount;

	public int getRetentionCount() {
		return retentionCount;
	}

	public void setRetentionCount(int retentionCount) {
		this.retentionCount = retentionCount;
	}
}
