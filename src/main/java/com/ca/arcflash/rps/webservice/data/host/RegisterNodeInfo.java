/*
 * Carries what a node sends when it registers. This is its name and type, the addresses, port and
 * protocol to reach it, the login and d2dSID, its plan and backup destination, and, for a virtual
 * machine, the VM name, instance UUID, host name and UUID. Every field has a plain getter and
 * setter, and JAXB binds the fields directly, so XML element names follow the field names. Unset
 * strings and the list stay null; type and port default to 0.
 */
package com.ca.arcflash.rps.webservice.data.host;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A node (agent, Linux node or virtual machine) that registers with this server.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RegisterNodeInfo {
	private String nodeName;
	private int type;
	/**
	 * setIpList stores the list passed in by reference, and getIpList returns that same list. A
	 * change made through either is therefore seen by every holder of the list.
	 */
	private List<String> ipList;
	private int port;
	private String protocol;
	private String loginUUID;
	private String d2dSID;
	private String policyUUID;
	private String backupDestination;
	private String clientUUID;
	/**
	 * linuxNode and the vm fields are independent of type. Nothing here ties them to it or clears
	 * the vm fields for a node that is not a virtual machine.
	 */
	private boolean linuxNode;
	private String vmName;
	private String vmInstanceUUID;
	private String vmHostName;
	private String vmUUID;

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public List<String> getIpList() {
		return ipList;
	}

	public void setIpList(List<String> ipList) {
		this.ipList = ipList;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getLoginUUID() {
		return loginUUID;
	}

	public void setLoginUUID(String loginUUID) {
		this.loginUUID = loginUUID;
	}

	public String getD2dSID() {
		return d2dSID;
	}

	public void setD2dSID(String d2dSID) {
		this.d2dSID = d2dSID;
	}

	public String getPolicyUUID() {
		return policyUUID;
	}

	public void setPolicyUUID(String policyUUID) {
		this.policyUUID = policyUUID;
	}

	public String getBackupDestination() {
		return backupDestination;
	}

	public void setBackupDestination(String backupDestination) {
		this.backupDestination = backupDestination;
	}

	public String getClientUUID() {
		return clientUUID;
	}

	public void setClientUUID(String clientUUID) {
		this.clientUUID = clientUUID;
	}

	public boolean isLinuxNode() {
		return linuxNode;
	}

	public void setLinuxNode(boolean linuxNode) {
		this.linuxNode = linuxNode;
	}

	public String getVmName() {
		return vmName;
	}

	public void setVmName(String vmName) {
		this.vmName = vmName;
	}

	public String getVmInstanceUUID() {
		return vmInstanceUUID;
	}

	public void setVmInstanceUUID(String vmInstanceUUID) {
		this.vmInstanceUUID = vmInstanceUUID;
	}

	public String getVmHostName() {
		return vmHostName;
	}

	public void setVmHostName(String vmHostName) {
		this.vmHostName = vmHostName;
	}

	public String getVmUUID() {
		return vmUUID;
	}

	public void setVmUUID(String vmUUID) {
		this.vmUUID = vmUUID;
	}
}
