/*
 * Wraps only the UUID of one node to replicate by hand, serializable and bound to XML by field.
 * Nothing checks that the UUID is set.
 */
package com.ca.arcflash.rps.webservice.replication;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A node named in a manual replication request.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ManualReplicationItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String nodeUUID;

	public String getNodeUUID() {
		return nodeUUID;
	}

	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}
}
