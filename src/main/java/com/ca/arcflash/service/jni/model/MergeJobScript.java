/*
 * Plain bean carrying the merge's inputs: the job id, the backup folder with domain and user
 * credentials, the RPS server and data store by name and GUID, merge option and method, retention
 * counts, session type, node and VM ids, archive settings, agent name, merge flag, product type
 * and expired reverse replication sessions. Every field has a getter and a setter with no
 * validation, so values are passed on exactly as set.
 */
package com.ca.arcflash.service.jni.model;

/** Script of a merge job handed to the native merge. */
public class MergeJobScript {
	/**
	 * Numeric fields default to 0 and strings to null, so an unset field is passed on as that
	 * default.
	 */
	private long dwJobID;
	private String wsDomainName;
	private String wsFolderPath;
	private String wsUserName;
	private String wsUserPWD;
	/**
	 * The RPS server and the data store each come as a display name plus a GUID, all plain
	 * strings.
	 */
	private String rpsSvrName;
	private String rpsSvrGUID;
	private String dsDisplayName;
	private String dsGUID;
	/**
	 * Merge option and method are longs, while merge flag, session type and product type are ints;
	 * keep these widths when setting them.
	 */
	private long dwMergeOpt;
	private long dwMergeMethod;
	/**
	 * The retention counts (custom, daily, weekly, monthly) are ints with no range check here.
	 */
	private int dwRetentionCnt;
	private int dwDailyCnt;
	private int dwWeeklyCnt;
	private int dwMonthlyCnt;
	private int dwSessionType;
	/**
	 * Both ids are plain strings with no format check.
	 */
	private String d2dID;
	private String wsVMGUID;
	/**
	 * These two match JMergeData's fields of the same names and types.
	 */
	private long archiveConfigTime;
	private long archiveSourceSelection;
	private String wsD2DAgentName;
	private int mergeFlag;
	private int productType;
	/**
	 * Held as one string and not parsed here.
	 */
	private String expiredRevRepSess;

	public long getDwJobID() {
		return dwJobID;
	}

	public void setDwJobID(long dwJobID) {
		this.dwJobID = dwJobID;
	}

	public String getWsDomainName() {
		return wsDomainName;
	}

	public void setWsDomainName(String wsDomainName) {
		this.wsDomainName = wsDomainName;
	}

	public String getWsFolderPath() {
		return wsFolderPath;
	}

	public void setWsFolderPath(String wsFolderPath) {
		this.wsFolderPath = wsFolderPath;
	}

	public String getWsUserName() {
		return wsUserName;
	}

	public void setWsUserName(String wsUserName) {
		this.wsUserName = wsUserName;
	}

	public String getWsUserPWD() {
		return wsUserPWD;
	}

	public void setWsUserPWD(String wsUserPWD) {
		this.wsUserPWD = wsUserPWD;
	}

	public String getRpsSvrName() {
		return rpsSvrName;
	}

	public void setRpsSvrName(String rpsSvrName) {
		this.rpsSvrName = rpsSvrName;
	}

	public String getRpsSvrGUID() {
		return rpsSvrGUID;
	}

	public void setRpsSvrGUID(String rpsSvrGUID) {
		this.rpsSvrGUID = rpsSvrGUID;
	}

	public String getDsDisplayName() {
		return dsDisplayName;
	}

	public void setDsDisplayName(String dsDisplayName) {
		this.dsDisplayName = dsDisplayName;
	}

	public String getDsGUID() {
		return dsGUID;
	}

	public void setDsGUID(String dsGUID) {
		this.dsGUID = dsGUID;
	}

	public long getDwMergeOpt() {
		return dwMergeOpt;
	}

	public void setDwMergeOpt(long dwMergeOpt) {
		this.dwMergeOpt = dwMergeOpt;
	}

	public long getDwMergeMethod() {
		return dwMergeMethod;
	}

	public void setDwMergeMethod(long dwMergeMethod) {
		this.dwMergeMethod = dwMergeMethod;
	}

	public int getDwRetentionCnt() {
		return dwRetentionCnt;
	}

	public void setDwRetentionCnt(int dwRetentionCnt) {
		this.dwRetentionCnt = dwRetentionCnt;
	}

	public int getDwDailyCnt() {
		return dwDailyCnt;
	}

	public void setDwDailyCnt(int dwDailyCnt) {
		this.dwDailyCnt = dwDailyCnt;
	}

	public int getDwWeeklyCnt() {
		return dwWeeklyCnt;
	}

	public void setDwWeeklyCnt(int dwWeeklyCnt) {
		this.dwWeeklyCnt = dwWeeklyCnt;
	}

	public int getDwMonthlyCnt() {
		return dwMonthlyCnt;
	}

	public void setDwMonthlyCnt(int dwMonthlyCnt) {
		this.dwMonthlyCnt = dwMonthlyCnt;
	}

	public int getDwSessionType() {
		return dwSessionType;
	}

	public void setDwSessionType(int dwSessionType) {
		this.dwSessionType = dwSessionType;
	}

	public String getD2dID() {
		return d2dID;
	}

	public void setD2dID(String d2dID) {
		this.d2dID = d2dID;
	}

	public String getWsVMGUID() {
		return wsVMGUID;
	}

	public void setWsVMGUID(String wsVMGUID) {
		this.wsVMGUID = wsVMGUID;
	}

	public long getArchiveConfigTime() {
		return archiveConfigTime;
	}

	public void setArchiveConfigTime(long archiveConfigTime) {
		this.archiveConfigTime = archiveConfigTime;
	}

	public long getArchiveSourceSelection() {
		return archiveSourceSelection;
	}

	public void setArchiveSourceSelection(long archiveSourceSelection) {
		this.archiveSourceSelection = archiveSourceSelection;
	}

	public String getWsD2DAgentName() {
		return wsD2DAgentName;
	}

	public void setWsD2DAgentName(String wsD2DAgentName) {
		this.wsD2DAgentName = wsD2DAgentName;
	}

	public int getMergeFlag() {
		return mergeFlag;
	}

	public void setMergeFlag(int mergeFlag) {
		this.mergeFlag = mergeFlag;
	}

	public int getProductType() {
		return productType;
	}

	public void setProductType(int productType) {
		this.productType = productType;
	}

	public String getExpiredRevRepSess() {
		return expiredRevRepSess;
	}

	public void setExpiredRevRepSess(String expiredRevRepSess) {
		this.expiredRevRepSess = expiredRevRepSess;
	}

}
