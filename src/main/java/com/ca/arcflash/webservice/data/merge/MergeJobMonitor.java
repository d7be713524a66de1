/*
 * Carries one progress snapshot of a merge job: phase, status, percentage done, start and elapsed
 * times, total bytes merged and time remaining, with JAXB binding the fields directly.
 */
package com.ca.arcflash.webservice.data.merge;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Progress of a merge job as the engine reports it. */
@XmlAccessorType(XmlAccessType.FIELD)
public class MergeJobMonitor implements Serializable {
	private static final long serialVersionUID = 954357153L;
	/**
	 * A raw int rather than a MergeJobPhase, so any number reported is kept as is.
	 */
	private int dwMergePhase;
	/**
	 * A raw long rather than a MergeJobStatus; nothing here limits it to that enum's values 1 and
	 * 2.
	 */
	private long jobStatus;
	private float fMergePercentage;
	private long ullStartTime;
	private long ullElapsedTime;
	private long ullTotalBytesMerged;
	private long timeRemain;

	public int getDwMergePhase() {
		return dwMergePhase;
	}

	public void setDwMergePhase(int dwMergePhase) {
		this.dwMergePhase = dwMergePhase;
	}

	public long getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(long jobStatus) {
		this.jobStatus = jobStatus;
	}

	/**
	 * The getter is named getfMergePercentage after the field; JAXB uses the field name
	 * fMergePercentage as the element name.
	 */
	public float getfMergePercentage() {
		return fMergePercentage;
	}

	public void setfMergePercentage(float fMergePercentage) {
		this.fMergePercentage = fMergePercentage;
	}

	public long getUllStartTime() {
		return ullStartTime;
	}

	public void setUllStartTime(long ullStartTime) {
		this.ullStartTime = ullStartTime;
	}

	public long getUllElapsedTime() {
		return ullElapsedTime;
	}

	public void setUllElapsedTime(long ullElapsedTime) {
		this.ullElapsedTime = ullElapsedTime;
	}

	public long getUllTotalBytesMerged() {
		return ullTotalBytesMerged;
	}

	public void setUllTotalBytesMerged(long ullTotalBytesMerged) {
		this.ullTotalBytesMerged = ullTotalBytesMerged;
	}

	public long getTimeRemain() {
		return timeRemain;
	}

	public void setTimeRemain(long timeRemain) {
		this.timeRemain = timeRemain;
	}
}
