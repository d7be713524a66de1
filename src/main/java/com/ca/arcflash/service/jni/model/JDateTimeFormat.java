/*
 * Single-field bean carrying the format string, which is neither parsed nor checked here.
 */
package com.ca.arcflash.service.jni.model;

/** Date and time format of the server, from the native side. */
public class JDateTimeFormat {
	private String timeDateFormat;

	public String getTimeDateFormat() {
		return timeDateFormat;
	}

	public void setTimeDateFormat(String timeDateFormat) {
		this.timeDateFormat = timeDateFormat;
	}

}
