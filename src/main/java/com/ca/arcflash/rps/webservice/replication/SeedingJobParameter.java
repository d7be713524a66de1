/*
 * Groups the seeding plan UUID, a concurrency limit and the node items for one request,
 * serializable and bound to XML by field.
 */
package com.ca.arcflash.rps.webservice.replication;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A seeding request: the seeding plan, its nodes and how many may run at once (0 or less takes
 * the server's default).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SeedingJobParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	private String policyUUID;
	/**
	 * An unset value reads as 0, which takes the server's default and does not mean zero nodes.
	 */
	private int maxRunningNodes;
	/**
	 * May be null; the setter keeps the caller's list without copying it.
	 */
	private List<SeedingItem> items;

	public String getPolicyUUID() {
		return policyUUID;
	}

	public void setPolicyUUID(String policyUUID) {
		this.policyUUID = policyUUID;
	}

	public int getMaxRunningNodes() {
		return maxRunningNodes;
	}

	public void setMaxRunningNodes(int maxRunningNodes) {
		this.maxRunningNodes = maxRunningNodes;
	}

	public List<SeedingItem> getItems() {
		return items;
	}

	public void setItems(List<SeedingItem> items) {
		this.items = items;
	}
}
