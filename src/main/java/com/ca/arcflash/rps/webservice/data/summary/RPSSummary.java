/*
 * Filled through setters to describe a plan in a summary: its id and name, its data store name and
 * display name, where it replicates to, and the data store error code as a string. Only policyId
 * and dataStoreName can be read back through getters; the rest are written out by JAXB field
 * binding.
 */
package com.ca.arcflash.rps.webservice.data.summary;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Summary of a plan: its data store and replication target.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RPSSummary {
	private String policyId;
	private String policyName;
	private String dataStoreName;
	private String dataStoreDispName;
	private String replicationTo;
	private String dataStoreErrorCode;

	public String getPolicyId() {
		return policyId;
	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getDataStoreName() {
		return dataStoreName;
	}

	public void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}

	public void setDataStoreDispName(String dataStoreDispName) {
		this.dataStoreDispName = dataStoreDispName;
	}

	public void setReplicationTo(String replicationTo) {
		this.replicationTo = replicationTo;
	}

	public void setDataStoreErrorCode(String dataStoreErrorCode) {
		this.dataStoreErrorCode = dataStoreErrorCode;
	}
}
