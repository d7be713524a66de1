/*
 * Holds the fields every job argument shares: the agent server and data store by name and UUID,
 * the policy, the job id and type, manual and VM flags, naming strings, the jobs it depends on and
 * an error code. Subclasses add job-specific fields, and the protected copy constructor lets them
 * start from an existing argument of any other kind. JAXB binds the fields directly, and
 * @XmlSeeAlso makes a JAXB context built from this class also know the listed subclasses, so a new
 * subclass must be listed here or in BaseJobArgWithSourceInfo to be handled through this type.
 */
package com.ca.arcflash.webservice.data.job.rps;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/** Common argument of a job an agent runs for this server or this server queues for a node. */
@XmlRootElement
@XmlSeeAlso({BaseJobArgWithSourceInfo.class, CatalogJobArg.class, ArchiveJobArg.class})
@XmlAccessorType(XmlAccessType.FIELD)
public class BaseJobArg implements Serializable {
	private static final long serialVersionUID = 2358154362L;
	private String d2dServerName;
	private String d2dServerUUID;
	private String dataStoreName;
	private String dataStoreUUID;
	private String policyUUID;
	private long jobId;
	private long jobType;
	private boolean manual;
	private boolean vm;
	private String jobName;
	private String jobDetailGroup;
	private String jobDetailName;
	// Null until set; the array is stored and returned as is, with no copy.
	private String[] jobDependencies;
	private long errorCode;

	// JAXB needs a no-argument constructor to create instances when unmarshalling.
	public BaseJobArg() {
	}

	/** Copies the common fields of another argument. */
	protected BaseJobArg(BaseJobArg arg) {
		// arg must not be null, since the first read of its field throws NullPointerException. The
		// copy is shallow, so jobDependencies ends up as the same array in both objects and
		// changing one's entries changes the other's.
		this.d2dServerName = arg.d2dServerName;
		this.d2dServerUUID = arg.d2dServerUUID;
		this.dataStoreName = arg.dataStoreName;
		this.dataStoreUUID = arg.dataStoreUUID;
		this.policyUUID = arg.policyUUID;
		this.jobId = arg.jobId;
		this.jobType = arg.jobType;
		this.manual = arg.manual;
		this.vm = arg.vm;
		this.jobName = arg.jobName;
		this.jobDetailGroup = arg.jobDetailGroup;
		this.jobDetailName = arg.jobDetailName;
		this.jobDependencies = arg.jobDependencies;
		this.errorCode = arg.errorCode;
	}

	public String getD2dServerName() {
		return d2dServerName;
	}

	public void setD2dServerName(String d2dServerName) {
		this.d2dServerName = d2dServerName;
	}

	public String getD2dServerUUID() {
		return d2dServerUUID;
	}

	public void setD2dServerUUID(String d2dServerUUID) {
		this.d2dServerUUID = d2dServerUUID;
	}

	public String getDataStoreName() {
		return dataStoreName;
	}

	public void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}

	public String getDataStoreUUID() {
		return dataStoreUUID;
	}

	public void setDataStoreUUID(String dataStoreUUID) {
		this.dataStoreUUID = dataStoreUUID;
	}

	public String getPolicyUUID() {
		return policyUUID;
	}

	public void setPolicyUUID(String policyUUID) {
		this.policyUUID = policyUUID;
	}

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

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}

	// The accessors are named isVM and setVM while the field is vm; with field access JAXB uses
	// the field name, so the XML element is vm.
	public boolean isVM() {
		return vm;
	}

	public void setVM(boolean vm) {
		this.vm = vm;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getJobDetailGroup() {
		return jobDetailGroup;
	}

	public void setJobDetailGroup(String jobDetailGroup) {
		this.jobDetailGroup = jobDetailGroup;
	}

	public String getJobDetailName() {
		return jobDetailName;
	}

	public void setJobDetailName(String jobDetailName) {
		this.jobDetailName = jobDetailName;
	}

	public String[] getJobDependencies() {
		return jobDependencies;
	}

	public void setJobDependencies(String[] jobDependencies) {
		this.jobDependencies = jobDependencies;
	}

	public long getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(long errorCode) {
		this.errorCode = errorCode;
	}
}
