/*
 * Quartz cron trigger built from a start time and a weekday; the end time is stored but is not
 * part of the schedule.
 */
package com.ca.arcflash.service.schedule.trigger;

import java.text.ParseException;

import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * Fires every week on one day (1 = Sunday ... 7 = Saturday) at the start of a time window, at
 * local wall-clock time across daylight saving changes. The window's end is kept for callers.
 */
public class DSTWeeklyTrigger extends CronTriggerImpl {
	private static final long serialVersionUID = 1L;
	private final int endHour;
	private final int endMinute;

	public DSTWeeklyTrigger(int startHour, int startMinute, int endHour, int endMinute, int dayOfWeek) {
		this.endHour = endHour;
		this.endMinute = endMinute;
		try {
			// For example, start 22:30 on day 2 gives "0 30 22 ? * 2", which fires on Mondays at
			// 22:30. Out-of-range values fail parsing and surface as IllegalArgumentException.
			setCronExpression("0 " + startMinute + " " + startHour + " ? * " + dayOfWeek);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public int getEndHour() {
		return endHour;
	}

	public int getEndMinute() {
		return endMinute;
	}
}
