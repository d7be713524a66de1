/*
 * Holds a schedule type, start time and start day of week, with getDate as the one derived value.
 */
package com.ca.arcflash.rps.webservice.service;

import java.util.Date;

/**
 * When a plan's job of a service runs: 0 immediately (or after the job it follows), 1 hourly, 2
 * daily at the start time, 3 weekly on the start day at the start time.
 */
public class RPSJobScheduleSetting {
	private int scheduleType;
	private Date startTime;
	private int startDayofWeek;

	public int getScheduleType() {
		return scheduleType;
	}

	public void setScheduleType(int scheduleType) {
		this.scheduleType = scheduleType;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	/** The start time (its hour and minute count), or now when none is set (e.g. file-copy purge). */
	public Date getDate() {
		// When no start time is set, a new Date is made on every call, so two calls can return
		// different times.
		return startTime != null ? startTime : new Date();
	}

	public int getStartDayofWeek() {
		return startDayofWeek;
	}

	public void setStartDayofWeek(int startDayofWeek) {
		this.startDayofWeek = startDayofWeek;
	}
}
