/*
 * FlashEvent subclass carrying an array of activity log entries. JAXB uses the no-argument
 * constructor, which leaves the source, server UUID and logs null until they are set.
 */
package com.ca.arcflash.listener.service.event;

import com.ca.arcflash.webservice.data.activitylog.ActivityLog;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Activity log entries written since the last report.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ActivityLogEvent extends FlashEvent {
	private static final long serialVersionUID = 1L;
	/**
	 * The array is held as passed, not copied.
	 */
	private ActivityLog[] logs;

	public ActivityLogEvent() {
	}

	public ActivityLogEvent(Source source, String serverUuid, ActivityLog[] logs) {
		super(source, serverUuid);
		this.logs = logs;
	}

	public ActivityLog[] getLogs() {
		return logs;
	}

	public void setLogs(ActivityLog[] logs) {
		this.logs = logs;
	}
}
