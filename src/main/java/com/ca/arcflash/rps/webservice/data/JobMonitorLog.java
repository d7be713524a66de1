/*
 * Carries one log line of a job monitor: its own ID, the ID of the job it belongs to, a numeric
 * type and the message text. All three numbers are Long wrappers, so each can be null when unset.
 */
package com.ca.arcflash.rps.webservice.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One monitor log line of a job.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JobMonitorLog {
	private Long id;
	private Long jobId;
	private Long type;
	private String message;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public Long getType() {
		return type;
	}

	public void setType(Long type) {
		this.type = type;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
