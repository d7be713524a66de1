/*
 * Names one node of one plan by their UUIDs. Both fields start null and JAXB serializes them by
 * field, so a request carries exactly what the setters put in.
 */
package com.ca.arcflash.rps.webservice.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A file copy or file archive job requested by hand for one node of a plan.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ManualFilecopyItem {
	private String policyUUID;
	private String nodeUUID;

	public String getPolicyUUID() {
		return policyUUID;
	}

	public void setPolicyUUID(String policyUUID) {
		this.policyUUID = policyUUID;
	}

	public String getNodeUUID() {
		return nodeUUID;
	}

	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}
}
