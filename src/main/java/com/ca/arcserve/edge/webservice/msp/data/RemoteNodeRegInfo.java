/*
 * Describes a node to register with the MSP console: its name, its instance and plan UUIDs, OS
 * details, organization and site ids, and VM name. FIELD access binds every field to XML, so
 * values set through fields that have only a setter are still sent, even though this class gives
 * no way to read them back.
 */
package com.ca.arcserve.edge.webservice.msp.data;

import com.ca.arcflash.service.jni.model.JAgentOSInfo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A node replicated to an MSP's server, registered with the MSP's console. */
@XmlAccessorType(XmlAccessType.FIELD)
public class RemoteNodeRegInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String nodeName;
	private String instanceUuid;
	private String mspPlanUuid;
	/**
	 * Its XML form is whatever JAXB makes of JAgentOSInfo, and it stays null when never set.
	 */
	private JAgentOSInfo agentOSInfo;
	private String organizationId;
	private String siteId;
	private String vmFullName;

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public void setInstanceUuid(String instanceUuid) {
		this.instanceUuid = instanceUuid;
	}

	public void setMspPlanUuid(String mspPlanUuid) {
		this.mspPlanUuid = mspPlanUuid;
	}

	public JAgentOSInfo getAgentOSInfo() {
		return agentOSInfo;
	}

	public void setAgentOSInfo(JAgentOSInfo agentOSInfo) {
		this.agentOSInfo = agentOSInfo;
	}

	public void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public void setVmFullName(String vmFullName) {
		this.vmFullName = vmFullName;
	}
}
