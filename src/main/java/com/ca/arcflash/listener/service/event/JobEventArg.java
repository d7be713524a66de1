/*
 * Serializable, field-bound wrapper of one FlashJobMonitor with the ids of its VM instance,
 * policy, node and RPS, and a flag for running on the server. The three-argument constructor fills
 * the monitor, VM instance and policy; the node, the RPS and the flag are set only through
 * setters.
 */
package com.ca.arcflash.listener.service.event;

import com.ca.arcflash.webservice.data.FlashJobMonitor;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One job monitor of a JobEvent, with the plan and the VM instance it belongs to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JobEventArg implements Serializable {
	private static final long serialVersionUID = 1L;
	private FlashJobMonitor jobMonitor;
	private String vmInstanceUuid;
	private String policyId;
	private String nodeUuid;
	private String rpsUuid;
	/**
	 * False until setRunningOnServer is called.
	 */
	private boolean runningOnServer;

	/**
	 * For JAXB; leaves every field null or false.
	 */
	public JobEventArg() {
	}

	/**
	 * The monitor is stored as given, not copied.
	 */
	public JobEventArg(FlashJobMonitor jobMonitor, String vmInstanceUuid, String policyId) {
		this.jobMonitor = jobMonitor;
		this.vmInstanceUuid = vmInstanceUuid;
		this.policyId = policyId;
	}

	public FlashJobMonitor getJobMonitor() {
		return jobMonitor;
	}

	public void setJobMonitor(FlashJobMonitor jobMonitor) {
		this.jobMonitor = jobMonitor;
	}

	public String getVmInstanceUuid() {
		return vmInstanceUuid;
	}

	public void setVmInstanceUuid(String vmInstanceUuid) {
		this.vmInstanceUuid = vmInstanceUuid;
	}

	public String getPolicyId() {
		return policyId;
	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}

	public String getNodeUuid() {
		return nodeUuid;
	}

	public void setNodeUuid(String nodeUuid) {
		this.nodeUuid = nodeUuid;
	}

	public String getRpsUuid() {
		return rpsUuid;
	}

	public void setRpsUuid(String rpsUuid) {
		this.rpsUuid = rpsUuid;
	}

	public boolean isRunningOnServer() {
		return runningOnServer;
	}

	public void setRunningOnServer(boolean runningOnServer) {
		this.runningOnServer = runningOnServer;
	}
}
