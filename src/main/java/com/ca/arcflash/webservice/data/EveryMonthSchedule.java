/*
 * A monthly period schedule in one of two modes, each with its own enable flag: a day of the
 * month, or a weekday in a numbered week. dayTime and endTime give the time window.
 */
package com.ca.arcflash.webservice.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Monthly period schedule: a day of the month (32 = last day) or a weekday of a week of the month (week 0 = last week). */
@XmlAccessorType(XmlAccessType.FIELD)
public class EveryMonthSchedule implements Serializable {
	private static final long serialVersionUID = 2991700666L;
	private boolean enabled;
	private boolean generateCatalog;
	private int retentionCount;
	/**
	 * The two modes have separate flags. Nothing here stops both from being on at once.
	 */
	private boolean dayOfMonthEnabled;
	/**
	 * 32 means the last day of the month, whatever that month's length.
	 */
	private int dayOfMonth;
	private boolean weekOfMonthEnabled;
	/**
	 * 0 means the last week of the month.
	 */
	private int weekNumOfMonth;
	private int weekDayOfMonth;
	private DayTime dayTime;
	/**
	 * The end of the window is kept apart from dayTime. Nothing checks that it comes after
	 * dayTime.
	 */
	private DayTime endTime;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isGenerateCatalog() {
		return generateCatalog;
	}

	public void setGenerateCatalog(boolean generateCatalog) {
		this.generateCatalog = generateCatalog;
	}

	public int getRetentionCount() {
		return retentionCount;
	}

	public void setRetentionCount(int retentionCount) {
		this.retentionCount = retentionCount;
	}

	public boolean isDayOfMonthEnabled() {
		return dayOfMonthEnabled;
	}

	public void setDayOfMonthEnabled(boolean dayOfMonthEnabled) {
		this.dayOfMonthEnabled = dayOfMonthEnabled;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public boolean isWeekOfMonthEnabled() {
		return weekOfMonthEnabled;
	}

	public void setWeekOfMonthEnabled(boolean weekOfMonthEnabled) {
		this.weekOfMonthEnabled = weekOfMonthEnabled;
	}

	public int getWeekNumOfMonth() {
		return weekNumOfMonth;
	}

	public void setWeekNumOfMonth(int weekNumOfMonth) {
		this.weekNumOfMonth = weekNumOfMonth;
	}

	public int getWeekDayOfMonth() {
		return weekDayOfMonth;
	}

	public void setWeekDayOfMonth(int weekDayOfMonth) {
		this.weekDayOfMonth = weekDayOfMonth;
	}

	public DayTime getDayTime() {
		return dayTime;
	}

	public void setDayTime(DayTime dayTime) {
		this.dayTime = dayTime;
	}

	public DayTime getEndTime() {
		return endTime;
	}

	public void setEndTime(DayTime endTime) {
		this.endTime = endTime;
	}
}
