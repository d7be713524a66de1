/*
 * Bundles node identity, source RPS identity, target plan and MSP replication settings into one
 * serializable, field-bound XML message. The sender sets the values and the receiver reads them
 * unchanged; nothing here validates, encrypts or decrypts them.
 */
package com.ca.arcflash.rps.webservice.replication;

import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.data.policy.MspReplicationSettings;
import com.ca.arcflash.service.jni.model.JAgentOSInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * What a source RPS tells the target RPS when it starts or finishes replicating a node: the node,
 * the source RPS, the target plan, and the nodes the replicating plans still hold. Login UUIDs
 * travel encrypted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RPSReplicationInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Node identity: its name and UUID, then the login UUID, SID and backup destination.
	 */
	private String d2dName;
	private String d2duuid;
	/**
	 * Travels encrypted like rpsLoginUUID; the accessors pass the text through unchanged.
	 */
	private String clientLoginUUID;
	private String d2dSid;
	private String backupDestination;
	/**
	 * Read together with vmHostname and vmuuid; a sender that never sets it reads as false.
	 */
	private boolean vm;
	private String vmHostname;
	private String vmuuid;
	private String rpsName;
	/**
	 * Source RPS identity: its UUID here, with its name above and its login UUID below.
	 */
	private String rpsuuid;
	private String rpsLoginUUID;
	/**
	 * UUID of the plan on the target RPS.
	 */
	private String policyuuid;
	private MspReplicationSettings mspReplicationSettings;
	private JAgentOSInfo osInfo;
	/**
	 * Starts as an empty list, so getNodeList returns null only after setNodeList is given null.
	 * The setter stores the caller's list without copying it.
	 */
	private List<RegisterNodeInfo> nodeList = new ArrayList<RegisterNodeInfo>();
	/**
	 * A sender that never sets organizationId, siteId and fromSpog leaves null, null and false.
	 */
	private String organizationId;
	private String siteId;
	private boolean fromSpog;

	public String getD2dName() {
		return d2dName;
	}

	public void setD2dName(String d2dName) {
		this.d2dName = d2dName;
	}

	public String getD2duuid() {
		return d2duuid;
	}

	public void setD2duuid(String d2duuid) {
		this.d2duuid = d2duuid;
	}

	public String getClientLoginUUID() {
		return clientLoginUUID;
	}

	public void setClientLoginUUID(String clientLoginUUID) {
		this.clientLoginUUID = clientLoginUUID;
	}

	public String getD2dSid() {
		return d2dSid;
	}

	public void setD2dSid(String d2dSid) {
		this.d2dSid = d2dSid;
	}

	public String getBackupDestination() {
		return backupDestination;
	}

	public void setBackupDestination(String backupDestination) {
		this.backupDestination = backupDestination;
	}

	public boolean isVm() {
		return vm;
	}

	public void setVm(boolean vm) {
		this.vm = vm;
	}

	public String getVmHostname() {
		return vmHostname;
	}

	public void setVmHostname(String vmHostname) {
		this.vmHostname = vmHostname;
	}

	public String getVmuuid() {
		return vmuuid;
	}

	public void setVmuuid(String vmuuid) {
		this.vmuuid = vmuuid;
	}

	public String getRpsName() {
		return rpsName;
	}

	public void setRpsName(String rpsName) {
		this.rpsName = rpsName;
	}

	public String getRpsuuid() {
		return rpsuuid;
	}

	public void setRpsuuid(String rpsuuid) {
		this.rpsuuid = rpsuuid;
	}

	public String getRpsLoginUUID() {
		return rpsLoginUUID;
	}

	public void setRpsLoginUUID(String rpsLoginUUID) {
		this.rpsLoginUUID = rpsLoginUUID;
	}

	public String getPolicyuuid() {
		return policyuuid;
	}

	public void setPolicyuuid(String policyuuid) {
		this.policyuuid = policyuuid;
	}

	public MspReplicationSettings getMspReplicationSettings() {
		return mspReplicationSettings;
	}

	public void setMspReplicationSettings(MspReplicationSettings mspReplicationSettings) {
		this.mspReplicationSettings = mspReplicationSettings;
	}

	public JAgentOSInfo getOsInfo() {
		return osInfo;
	}

	public void setOsInfo(JAgentOSInfo osInfo) {
		this.osInfo = osInfo;
	}

	/**
	 * Returns the live list, so changes made through it show up when the message is serialized
	 * later.
	 */
	public List<RegisterNodeInfo> getNodeList() {
		return nodeList;
	}

	public void setNodeList(List<RegisterNodeInfo> nodeList) {
		this.nodeList = nodeList;
	}

	public String getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public boolean isFromSpog() {
		return fromSpog;
	}

	public void setFromSpog(boolean fromSpog) {
		this.fromSpog = fromSpog;
	}
}
