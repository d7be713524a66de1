/*
 * Serializable JAXB bean pairing a list of JJobHistory rows with a total count.
 */
package com.ca.arcflash.webservice.data.job.history;

import com.ca.arcflash.jni.common.JJobHistory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Result of a job history query: a page of rows, newest first, and the count of all that match. */
@XmlAccessorType(XmlAccessType.FIELD)
public class FlashJobHistoryResult implements Serializable {
	private static final long serialVersionUID = 3531472555L;
	/**
	 * Starts as an empty ArrayList, so a new result returns an empty list, not null;
	 * setJobHistories replaces it by reference and may set it to null.
	 */
	private List<JJobHistory> jobHistories = new ArrayList<JJobHistory>();
	/**
	 * Set separately from the list and never computed from its size.
	 */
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
