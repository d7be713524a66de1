/*
 * Bundles what a catalog job carries: the job queue id and type, the network connection details,
 * and identifiers of a VM and of the RPS server. It can be built empty and filled by setters, or
 * built with the queue id, type and connection in one step.
 */
package com.ca.arcflash.rps.jni.model;

import com.ca.arcflash.service.jni.model.JNetConnInfo;

/** Context of a catalog job launched by the native side. */
public class JRPSCatalogJobContext {
	private long jobQId;
	private long jobQType;
	private JNetConnInfo netConnInfo;
	/**
	 * The field and its accessors keep the spelling "Indentification"; renaming the field alone
	 * leaves the accessor names as they are.
	 */
	private String vmIndentification;
	private String rpsServerIdentification;

	public JRPSCatalogJobContext() {
	}

	/**
	 * Leaves both identification strings null, so set them afterwards if the job needs them.
	 */
	public JRPSCatalogJobContext(long jobQId, long jobQType, JNetConnInfo netConnInfo) {
		this.jobQId = jobQId;
		this.jobQType = jobQType;
		this.netConnInfo = netConnInfo;
	}

	public long getJobQId() {
		return jobQId;
	}

	public void setJobQId(long jobQId) {
		this.jobQId = jobQId;
	}

	public long getJobQType() {
		return jobQType;
	}

	public void setJobQType(long jobQType) {
		this.jobQType = jobQType;
	}

	public JNetConnInfo getNetConnInfo() {
		return netConnInfo;
	}

	public void setNetConnInfo(JNetConnInfo netConnInfo) {
		this.netConnInfo = netConnInfo;
	}

	public String getVmIndentification() {
		return vmIndentification;
	}

	public void setVmIndentification(String vmIndentification) {
		this.vmIndentification = vmIndentification;
	}

	public String getRpsServerIdentification() {
		return rpsServerIdentification;
	}

	public void setRpsServerIdentification(String rpsServerIdentification) {
		this.rpsServerIdentification = rpsServerIdentification;
	}

}
