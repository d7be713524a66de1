/*
 * Holds one page of JJobHistory rows plus the count of all matching rows, which can exceed the
 * page size. The list starts empty, though the setter accepts null.
 */
package com.ca.arcflash.jni.common;

import java.util.List;

/** A page of native job history rows and their total count. */
public class JJobHistoryResult {
	private List<JJobHistory> jobHistories = new java.util.ArrayList<JJobHistory>();
	private long totalCount;

	public List<JJobHistory> getJobHistories() {
		return jobHistories;
	}

	public void setJobHistories(List<JJobHistory> jobHistories) {
		this.jobHistories = jobHistories;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

}
