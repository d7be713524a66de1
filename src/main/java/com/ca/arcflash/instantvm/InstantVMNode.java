/*
 * Plain bean holding a node's UUID, host name and session details. It is bound by JAXB field
 * access, so XML element names follow the private field names, and it serializes together with its
 * InstantVMSessionInfo.
 */
package com.ca.arcflash.instantvm;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A node an instant VM is started from. */
@XmlAccessorType(XmlAccessType.FIELD)
public class InstantVMNode implements Serializable {
	/**
	 * Fixed, so adding fields does not make Java deserialization reject older streams over a
	 * computed UID mismatch.
	 */
	private static final long serialVersionUID = 1L;
	private String nodeUUID;
	private String nodeHostname;
	private InstantVMSessionInfo sessionInfo;

	public String getNodeUUID() {
		return nodeUUID;
	}

	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}

	public String getNodeHostname() {
		return nodeHostname;
	}

	public void setNodeHostname(String nodeHostname) {
		this.nodeHostname = nodeHostname;
	}

	public InstantVMSessionInfo getSessionInfo() {
		return sessionInfo;
	}

	public void setSessionInfo(InstantVMSessionInfo sessionInfo) {
		this.sessionInfo = sessionInfo;
	}

}
