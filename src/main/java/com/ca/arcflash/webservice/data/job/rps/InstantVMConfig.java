/*
 * Groups the settings of one instant VM job: a job id, a job type, a job UUID and the list of
 * InstantVMNode entries to start.
 */
package com.ca.arcflash.webservice.data.job.rps;

import java.io.Serializable;
import java.util.List;

import com.ca.arcflash.instantvm.InstantVMNode;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Instant VM job settings: job id, type and UUID and the nodes to start. */
@XmlAccessorType(XmlAccessType.FIELD)
public class InstantVMConfig implements Serializable {
	private static final long serialVersionUID = 4006029826L;
	/**
	 * Kept apart from the jobId and jobType an IVMJobArg inherits; nothing here keeps the two
	 * pairs equal.
	 */
	private long jobID;
	private long jobType;
	private String ivmJobUUID;
	/**
	 * Returned as stored, so null until set rather than an empty list.
	 */
	private List<InstantVMNode> instantVMNodes;

	public long getJobID() {
		return jobID;
	}

	public void setJobID(long jobID) {
		this.jobID = jobID;
	}

	public long getJobType() {
		return jobType;
	}

	public void setJobType(long jobType) {
		this.jobType = jobType;
	}

	public String getIVMJobUUID() {
		return ivmJobUUID;
	}

	public void setIVMJobUUID(String ivmJobUUID) {
		this.ivmJobUUID = ivmJobUUID;
	}

	public List<InstantVMNode> getInstantVMNodes() {
		return instantVMNodes;
	}

	public void setInstantVMNodes(List<InstantVMNode> instantVMNodes) {
		this.instantVMNodes = instantVMNodes;
	}
}
