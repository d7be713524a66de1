/*
 * Holds three extra job fields: a job type number, a target policy UUID and a manual flag.
 * XmlAccessType.FIELD makes JAXB bind the fields directly rather than through the getters.
 */
package com.ca.arcflash.rps.json.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Extra fields of a replication job, carried as JSON in the native job info.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RPSReplicationExtendsModel {
	private long jobType;
	private String targetPolicyUUID;
	/**
	 * Reads false unless set.
	 */
	private boolean manual;

	public long getJobType() {
		return jobType;
	}

	public void setJobType(long jobType) {
		this.jobType = jobType;
	}

	public String getTargetPolicyUUID() {
		return targetPolicyUUID;
	}

	public void setTargetPolicyUUID(String targetPolicyUUID) {
		this.targetPolicyUUID = targetPolicyUUID;
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}
}
