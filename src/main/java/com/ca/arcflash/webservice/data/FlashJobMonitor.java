/*
 * Carries the state of one job as a flat set of codes, identifiers, names, times and flags that
 * JAXB marshals field by field. Every accessor only reads or writes its own field, so nothing here
 * is derived or checked. Numbers default to 0, strings to null and flags to false until a caller
 * sets them. The @XmlSeeAlso list adds JobMonitor and ConvertJobMonitor to any JAXB context built
 * from this class. A value typed as FlashJobMonitor can therefore carry either subclass, marked
 * with xsi:type. JobMonitor extends this class with backup session and file copy target fields.
 */
package com.ca.arcflash.webservice.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;

/** Progress and identity of a running job as reported to the console and agents. */
@XmlSeeAlso({JobMonitor.class, ConvertJobMonitor.class})
@XmlAccessorType(XmlAccessType.FIELD)
public class FlashJobMonitor implements Serializable {
	// Subclass instances also store this class's descriptor when serialized. Changing this value
	// therefore breaks stored JobMonitor objects as well as plain ones.
	private static final long serialVersionUID = 414481858L;
	private long jobId;
	// Type, phase and status are raw long codes. Their meanings are not defined in this class, and
	// no setter limits their range.
	private long jobType;
	private long jobPhase;
	private long jobStatus;
	// Unlike the other job codes this one is an int, so JAXB gives it xs:int where jobType gets
	// xs:long.
	private int jobMethod;
	// Start and elapsed time are independent longs; elapsedTime is never computed from startTime
	// here.
	private long startTime;
	private long elapsedTime;
	private String d2dServerName;
	private String agentNodeName;
	private String serverNodeName;
	// The UUID and name strings are stored as given. Nothing checks their format, and null is both
	// the default and an allowed value.
	private String d2dUuid;
	private String vmInstanceUUID;
	private String dataStoreUUID;
	private String rpsDataStoreName;
	private String rpsPolicyUUID;
	// planUUID and targetPlanUUID are separate fields; setting one never fills or clears the
	// other.
	private String planUUID;
	private String targetPlanUUID;
	private String jobUUID;
	private String hybridStoreName;
	private String srcCommonPath;
	// The caller sets this flag directly; it is never derived from jobStatus or jobPhase. A status
	// can therefore read as ended while finished is still false, or the reverse.
	private boolean finished;
	private boolean linuxNode;
	// Independent of JobMonitor's replicateFromArcserveCloud; both flags may be true at once.
	private boolean replicateToArcserveCloud;

	public long getJobId() {
		return jobId;
	}

	public void setJobId(long jobId) {
		this.jobId = jobId;
	}

	public long getJobType() {
		return jobType;
	}

	public void setJobType(long jobType) {
		this.jobType = jobType;
	}

	public long getJobPhase() {
		return jobPhase;
	}

	public void setJobPhase(long jobPhase) {
		this.jobPhase = jobPhase;
	}

	public long getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(long jobStatus) {
		this.jobStatus = jobStatus;
	}

	public int getJobMethod() {
		return jobMethod;
	}

	public void setJobMethod(int jobMethod) {
		this.jobMethod = jobMethod;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public String getD2dServerName() {
		return d2dServerName;
	}

	public void setD2dServerName(String d2dServerName) {
		this.d2dServerName = d2dServerName;
	}

	public String getAgentNodeName() {
		return agentNodeName;
	}

	public void setAgentNodeName(String agentNodeName) {
		this.agentNodeName = agentNodeName;
	}

	public String getServerNodeName() {
		return serverNodeName;
	}

	public void setServerNodeName(String serverNodeName) {
		this.serverNodeName = serverNodeName;
	}

	public String getD2dUuid() {
		return d2dUuid;
	}

	public void setD2dUuid(String d2dUuid) {
		this.d2dUuid = d2dUuid;
	}

	public String getVmInstanceUUID() {
		return vmInstanceUUID;
	}

	public void setVmInstanceUUID(String vmInstanceUUID) {
		this.vmInstanceUUID = vmInstanceUUID;
	}

	public String getDataStoreUUID() {
		return dataStoreUUID;
	}

	public void setDataStoreUUID(String dataStoreUUID) {
		this.dataStoreUUID = dataStoreUUID;
	}

	public String getRpsDataStoreName() {
		return rpsDataStoreName;
	}

	public void setRpsDataStoreName(String rpsDataStoreName) {
		this.rpsDataStoreName = rpsDataStoreName;
	}

	public String getRpsPolicyUUID() {
		return rpsPolicyUUID;
	}

	public void setRpsPolicyUUID(String rpsPolicyUUID) {
		this.rpsPolicyUUID = rpsPolicyUUID;
	}

	public String getPlanUUID() {
		return planUUID;
	}

	public void setPlanUUID(String planUUID) {
		this.planUUID = planUUID;
	}

	public String getTargetPlanUUID() {
		return targetPlanUUID;
	}

	public void setTargetPlanUUID(String targetPlanUUID) {
		this.targetPlanUUID = targetPlanUUID;
	}

	public String getJobUUID() {
		return jobUUID;
	}

	public void setJobUUID(String jobUUID) {
		this.jobUUID = jobUUID;
	}

	public String getHybridStoreName() {
		return hybridStoreName;
	}

	public void setHybridStoreName(String hybridStoreName) {
		this.hybridStoreName = hybridStoreName;
	}

	public String getSrcCommonPath() {
		return srcCommonPath;
	}

	public void setSrcCommonPath(String srcCommonPath) {
		this.srcCommonPath = srcCommonPath;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public boolean isLinuxNode() {
		return linuxNode;
	}

	public void setLinuxNode(boolean linuxNode) {
		this.linuxNode = linuxNode;
	}

	public boolean isReplicateToArcserveCloud() {
		return replicateToArcserveCloud;
	}

	public void setReplicateToArcserveCloud(boolean replicateToArcserveCloud) {
		this.replicateToArcserveCloud = replicateToArcserveCloud;
	}
}
