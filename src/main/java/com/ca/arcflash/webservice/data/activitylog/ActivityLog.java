/*
 * Holds one log record: the job id, an int type code, a timestamp and the message text. All four
 * are set independently, and none of them is checked.
 */
package com.ca.arcflash.webservice.data.activitylog;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** One activity log entry. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ActivityLog implements Serializable {
	private static final long serialVersionUID = 1489155541L;
	private long jobID;
	private int type;
	/**
	 * The Date is stored and returned as the same object. A caller that changes it later therefore
	 * also changes the time this entry reports.
	 */
	private Date time;
	private String message;

	public long getJobID() {
		return jobID;
	}

	public void setJobID(long jobID) {
		this.jobID = jobID;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
