/*
 * Carries the node, data store, plan and optional override settings for one manual merge. It is
 * serializable and bound to XML by field, so it can travel in a request and be kept with a paused
 * job. Nothing validates the values or sets defaults: counts start at 0, flags at false and
 * strings at null.
 */
package com.ca.arcflash.rps.webservice.replication;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Parameters of a merge started by hand (or by the reverse replication monitor) for one node. When
 * usingpolicyconfig is false, the retention counts and destination given here replace the plan's.
 * It is saved with a paused manual merge job in its RPSJobContext.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ManualMergeItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The node is named by d2dname and d2duuid, and the data store by the next pair of fields.
	 */
	private String d2dname;
	private String d2duuid;
	private String datastorename;
	private String datastoreuuid;
	private String policyuuid;
	/**
	 * Destination path and credentials matter only when usingpolicyconfig is false; the password
	 * is kept as given.
	 */
	private String destinationFullPath;
	private String destinationUserName;
	private String destinationPassWord;
	/**
	 * Retention overrides; an item whose counts are never set carries zeros.
	 */
	private int retentionCount;
	private int dailyCount;
	private int weeklyCount;
	private int monthlyCount;
	private boolean periodEnabled;
	/**
	 * False by default, so an item built without setting it carries its own retention and
	 * destination instead of the plan's.
	 */
	private boolean usingpolicyconfig;
	private boolean resumeJob;
	// Expired reverse replication sessions to merge, as the native layer lists them.
	private String rrSessionBucket;

	public String getD2dname() {
		return d2dname;
	}

	public void setD2dname(String d2dname) {
		this.d2dname = d2dname;
	}

	public String getD2duuid() {
		return d2duuid;
	}

	public void setD2duuid(String d2duuid) {
		this.d2duuid = d2duuid;
	}

	public String getDatastorename() {
		return datastorename;
	}

	public void setDatastorename(String datastorename) {
		this.datastorename = datastorename;
	}

	public String getDatastoreuuid() {
		return datastoreuuid;
	}

	public void setDatastoreuuid(String datastoreuuid) {
		this.datastoreuuid = datastoreuuid;
	}

	public String getPolicyuuid() {
		return policyuuid;
	}

	public void setPolicyuuid(String policyuuid) {
		this.policyuuid = policyuuid;
	}

	public String getDestinationFullPath() {
		return destinationFullPath;
	}

	public void setDestinationFullPath(String destinationFullPath) {
		this.destinationFullPath = destinationFullPath;
	}

	public String getDestinationUserName() {
		return destinationUserName;
	}

	public void setDestinationUserName(String destinationUserName) {
		this.destinationUserName = destinationUserName;
	}

	public String getDestinationPassWord() {
		return destinationPassWord;
	}

	public void setDestinationPassWord(String destinationPassWord) {
		this.destinationPassWord = destinationPassWord;
	}

	public int getRetentionCount() {
		return retentionCount;
	}

	public void setRetentionCount(int retentionCount) {
		this.retentionCount = retentionCount;
	}

	public int getDailyCount() {
		return dailyCount;
	}

	public void setDailyCount(int dailyCount) {
		this.dailyCount = dailyCount;
	}

	public int getWeeklyCount() {
		return weeklyCount;
	}

	public void setWeeklyCount(int weeklyCount) {
		this.weeklyCount = weeklyCount;
	}

	public int getMonthlyCount() {
		return monthlyCount;
	}

	public void setMonthlyCount(int monthlyCount) {
		this.monthlyCount = monthlyCount;
	}

	public boolean isPeriodEnabled() {
		return periodEnabled;
	}

	public void setPeriodEnabled(boolean periodEnabled) {
		this.periodEnabled = periodEnabled;
	}

	public boolean isUsingpolicyconfig() {
		return usingpolicyconfig;
	}

	public void setUsingpolicyconfig(boolean usingpolicyconfig) {
		this.usingpolicyconfig = usingpolicyconfig;
	}

	public boolean isResumeJob() {
		return resumeJob;
	}

	public void setResumeJob(boolean resumeJob) {
		this.resumeJob = resumeJob;
	}

	/**
	 * The accessors keep the lower-case rr prefix, so bean introspection sees a property named
	 * rrSessionBucket. JAXB binds the field itself and is unaffected.
	 */
	public String getrrSessionBucket() {
		return rrSessionBucket;
	}

	public void setrrSessionBucket(String rrSessionBucket) {
		this.rrSessionBucket = rrSessionBucket;
	}
}
