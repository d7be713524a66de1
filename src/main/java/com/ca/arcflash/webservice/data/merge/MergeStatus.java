/*
 * Reports the merge state of one node in one data store, adding to FlashJobMonitor a state value,
 * two UUIDs (UUID and rpsuuid), pause and resume flags, progress, remaining time and a
 * MergeJobMonitor. A new instance starts as NOTRUNNING with every other added field empty. JAXB
 * binds the fields directly, so element names come from the field names, including the upper-case
 * UUID.
 */
package com.ca.arcflash.webservice.data.merge;

import com.ca.arcflash.webservice.data.FlashJobMonitor;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Merge state of one node in one data store, with the monitor of its running merge job. */
@XmlAccessorType(XmlAccessType.FIELD)
public class MergeStatus extends FlashJobMonitor {
	private static final long serialVersionUID = 1L;

	public enum Status {
		NOTRUNNING, TORUNN, RUNNING, PAUSING, PAUSED, PAUSED_MANUALLY
	}

	private Status status = Status.NOTRUNNING;
	private String UUID;
	private String rpsuuid;
	private boolean manualPause;
	private boolean canResume;
	/**
	 * progress and remainTime are kept apart from jobMonitor's percentage and timeRemain; nothing
	 * here keeps them in step.
	 */
	private float progress;
	private long remainTime;
	private MergeJobMonitor jobMonitor;

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String uuid) {
		this.UUID = uuid;
	}

	public String getRpsuuid() {
		return rpsuuid;
	}

	public void setRpsuuid(String rpsuuid) {
		this.rpsuuid = rpsuuid;
	}

	public boolean isManualPause() {
		return manualPause;
	}

	public void setManualPause(boolean manualPause) {
		this.manualPause = manualPause;
	}

	public boolean isCanResume() {
		return canResume;
	}

	public void setCanResume(boolean canResume) {
		this.canResume = canResume;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public long getRemainTime() {
		return remainTime;
	}

	public void setRemainTime(long remainTime) {
		this.remainTime = remainTime;
	}

	public MergeJobMonitor getJobMonitor() {
		return jobMonitor;
	}

	public void setJobMonitor(MergeJobMonitor jobMonitor) {
		this.jobMonitor = jobMonitor;
	}
}
