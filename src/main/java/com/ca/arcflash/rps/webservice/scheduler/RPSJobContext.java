/*
 * Holds, for JAXB, every value a job needs to be rebuilt from its queue file, with plain getters
 * and setters and no logic. Access is by field, so each field name is its XML element name:
 * renaming a field means values in files already written are no longer read. A field missing from
 * a file keeps its Java default (null, 0, false), or for purgedNodes the empty list. Only some
 * fields apply to each kind of job, as grouped below.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.rps.common.RPSSessionGroup;
import com.ca.arcflash.rps.webservice.data.RPSThreadPoolContext;
import com.ca.arcflash.rps.webservice.replication.ManualMergeItem;
import com.ca.arcflash.webservice.data.job.rps.JobSourceInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The state of a queued or running job as written to its queue file, so the job can be rebuilt
 * after a restart. Each job class saves and reads back the fields it needs.
 */
@XmlRootElement(name = "RPSJobContext")
@XmlAccessorType(XmlAccessType.FIELD)
public class RPSJobContext {
	/**
	 * JAXB writes this as an XML date-time, so it survives the round trip through the queue file.
	 */
	private Date initTime;
	private String d2dServerName;
	private String d2duuid;
	private String rpsServerName;
	private String rpsuuid;
	private String dataStoreID;
	private String dataStoreName;
	private String policyID;
	private String planID;
	private long jobID;
	/**
	 * Kept with the job so a restore can put it back; RPSLinuxBaseJob.initResumeJob takes its job
	 * type from here.
	 */
	private long jobType;
	private long jobFlag;
	private long shrmemid;
	private String jobIdentity;
	private boolean manual;
	/**
	 * When asked to, RPSClientJobArgs.read copies the login UUID from here into a restored
	 * argument, replacing the one in the saved XML.
	 */
	private JobSourceInfo jobSource;
	// Client jobs: the jobs that depend on this one, and the encrypted job argument XML.
	private String[] dependencies;
	/**
	 * RPSClientJobArgs.read decrypts this before parsing, so the XML from RPSClientJobArgs.write
	 * must be stored here in encrypted form.
	 */
	private String clientJobArg;
	// File-system catalog jobs.
	private long catalogQueueType;
	private String backupDestination;
	// Jobs that read sessions (replication, seeding, file copy and archive).
	private RPSSessionGroup rpsSessionGroup;
	private RPSThreadPoolContext poolContext;
	// Manual merge jobs.
	private ManualMergeItem manualMergeItem;
	// Delete nodes jobs.
	private List<String> purgedNodes = new ArrayList<String>();

	public Date getInitTime() {
		return initTime;
	}

	public void setInitTime(Date initTime) {
		this.initTime = initTime;
	}

	public String getD2dServerName() {
		return d2dServerName;
	}

	public void setD2dServerName(String d2dServerName) {
		this.d2dServerName = d2dServerName;
	}

	public String getD2duuid() {
		return d2duuid;
	}

	public void setD2duuid(String d2duuid) {
		this.d2duuid = d2duuid;
	}

	public String getRpsServerName() {
		return rpsServerName;
	}

	public void setRpsServerName(String rpsServerName) {
		this.rpsServerName = rpsServerName;
	}

	public String getRpsuuid() {
		return rpsuuid;
	}

	public void setRpsuuid(String rpsuuid) {
		this.rpsuuid = rpsuuid;
	}

	public String getDataStoreID() {
		return dataStoreID;
	}

	public void setDataStoreID(String dataStoreID) {
		this.dataStoreID = dataStoreID;
	}

	public String getDataStoreName() {
		return dataStoreName;
	}

	public void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}

	public String getPolicyID() {
		return policyID;
	}

	public void setPolicyID(String policyID) {
		this.policyID = policyID;
	}

	public String getPlanID() {
		return planID;
	}

	public void setPlanID(String planID) {
		this.planID = planID;
	}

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

	public long getJobFlag() {
		return jobFlag;
	}

	public void setJobFlag(long jobFlag) {
		this.jobFlag = jobFlag;
	}

	public long getShrmemid() {
		return shrmemid;
	}

	public void setShrmemid(long shrmemid) {
		this.shrmemid = shrmemid;
	}

	public String getJobIdentity() {
		return jobIdentity;
	}

	public void setJobIdentity(String jobIdentity) {
		this.jobIdentity = jobIdentity;
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}

	public JobSourceInfo getJobSource() {
		return jobSource;
	}

	public void setJobSource(JobSourceInfo jobSource) {
		this.jobSource = jobSource;
	}

	public String[] getDependencies() {
		// Returns the stored array itself, so changing its elements changes what gets saved.
		return dependencies;
	}

	public void setDependencies(String[] dependencies) {
		this.dependencies = dependencies;
	}

	public String getClientJobArg() {
		return clientJobArg;
	}

	/**
	 * Stores the string as given; nothing is encrypted here.
	 */
	public void setClientJobArg(String clientJobArg) {
		this.clientJobArg = clientJobArg;
	}

	public long getCatalogQueueType() {
		return catalogQueueType;
	}

	public void setCatalogQueueType(long catalogQueueType) {
		this.catalogQueueType = catalogQueueType;
	}

	public String getBackupDestination() {
		return backupDestination;
	}

	public void setBackupDestination(String backupDestination) {
		this.backupDestination = backupDestination;
	}

	public RPSSessionGroup getRpsSessionGroup() {
		return rpsSessionGroup;
	}

	public void setRpsSessionGroup(RPSSessionGroup rpsSessionGroup) {
		this.rpsSessionGroup = rpsSessionGroup;
	}

	public RPSThreadPoolContext getPoolContext() {
		return poolContext;
	}

	public void setPoolContext(RPSThreadPoolContext poolContext) {
		this.poolContext = poolContext;
	}

	public ManualMergeItem getManualMergeItem() {
		return manualMergeItem;
	}

	public void setManualMergeItem(ManualMergeItem manualMergeItem) {
		this.manualMergeItem = manualMergeItem;
	}

	public List<String> getPurgedNodes() {
		// Returns the live list, so adding to it changes the context without a setter call.
		return purgedNodes;
	}

	public void setPurgedNodes(List<String> purgedNodes) {
		this.purgedNodes = purgedNodes;
	}
}
