/*
 * Converts native activity log records into web service ActivityLog objects field by field, one
 * for one and in the same order.
 */
package com.ca.arcflash.service.util;

import com.ca.arcflash.service.jni.model.JActivityLog;
import com.ca.arcflash.webservice.data.activitylog.ActivityLog;

import java.util.Date;

/**
 * Native activity log entries to the web service form.
 */
public class ActivityLogConverter {

	public ActivityLog[] convert(JActivityLog[] jLogs) {
		if (jLogs == null)
			return new ActivityLog[0];
		ActivityLog[] logs = new ActivityLog[jLogs.length];
		for (int i = 0; i < jLogs.length; i++) {
			JActivityLog j = jLogs[i];
			ActivityLog log = new ActivityLog();
			log.setJobID(j.getJobID());
			log.setType(j.getType());
			// The native time is taken as milliseconds since the epoch.
			log.setTime(new Date(j.getTime()));
			log.setMessage(j.getMessage());
			logs[i] = log;
		}
		return logs;
	}
}
