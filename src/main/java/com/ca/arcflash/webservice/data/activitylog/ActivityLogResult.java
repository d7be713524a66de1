/*
 * Pairs an array of log entries with a count. JAXB binds both fields directly, and neither is
 * derived from the other.
 */
package com.ca.arcflash.webservice.data.activitylog;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A page of activity log entries and the total count. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ActivityLogResult implements Serializable {
	private static final long serialVersionUID = 821663576L;
	/**
	 * The array reference itself is stored and returned; null and an empty array are both
	 * possible.
	 */
	private ActivityLog[] logs;
	/**
	 * Set separately from logs, so it can exceed logs.length when logs holds one page; nothing
	 * keeps the two in step.
	 */
	private long totalCount;

	public ActivityLog[] getLogs() {
		return logs;
	}

	public void setLogs(ActivityLog[] logs) {
		this.logs = logs;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}
}
