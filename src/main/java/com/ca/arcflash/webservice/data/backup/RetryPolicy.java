/*
 * Serializable JAXB bean of retry settings for one job type named by a string: three flags that
 * start false and two ints that start at 0. The setters store any value, so a wait time or count
 * of 0 or below is accepted here.
 */
package com.ca.arcflash.webservice.data.backup;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Retry (makeup job) policy of one job type. */
@XmlAccessorType(XmlAccessType.FIELD)
public class RetryPolicy implements Serializable {
	private static final long serialVersionUID = 152068220L;
	/**
	 * Held as a String, whereas JArchiveJob and FlashJobHistoryFilter keep the job type as a long.
	 */
	private String jobType;
	private boolean enabled;
	private boolean immediately;
	private boolean missedEnabled;
	/**
	 * Both ints are stored unchecked, so consumers must handle 0 and negative values.
	 */
	private int timeToWait;
	private int maxTimes;

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isImmediately() {
		return immediately;
	}

	public void setImmediately(boolean immediately) {
		this.immediately = immediately;
	}

	public boolean isMissedEnabled() {
		return missedEnabled;
	}

	public void setMissedEnabled(boolean missedEnabled) {
		this.missedEnabled = missedEnabled;
	}

	public int getTimeToWait() {
		return timeToWait;
	}

	public void setTimeToWait(int timeToWait) {
		this.timeToWait = timeToWait;
	}

	public int getMaxTimes() {
		return maxTimes;
	}

	public void setMaxTimes(int maxTimes) {
		this.maxTimes = maxTimes;
	}
}
