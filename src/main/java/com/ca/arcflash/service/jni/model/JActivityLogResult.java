/*
 * Holds one page of entries along with the total count available, so callers can page through the
 * log.
 */
package com.ca.arcflash.service.jni.model;

import java.util.List;

/** A page of native activity log entries and their total count. */
public class JActivityLogResult {
	/**
	 * Starts as an empty list, so getLogs is non-null unless setLogs is given null.
	 */
	private List<JActivityLog> logs = new java.util.ArrayList<JActivityLog>();
	private long totalCount;

	public List<JActivityLog> getLogs() {
		return logs;
	}

	public void setLogs(List<JActivityLog> logs) {
		this.logs = logs;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

}
