/*
 * A time of day compared by its total minutes. equals, hashCode, before and after all go through
 * minutes(), so they stay consistent.
 */
package com.ca.arcflash.webservice.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A time of day in hours and minutes; 24:00 stands for the end of the day. */
@XmlAccessorType(XmlAccessType.FIELD)
public class DayTime implements Serializable {
	private static final long serialVersionUID = 528309479L;
	private int hour;
	private int minute;

	public static final DayTime BEGINNING_OF_DAY = new DayTime(0, 0);
	public static final DayTime END_OF_DAY = new DayTime(24, 0);

	public DayTime() {
	}

	public DayTime(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
	}

	/**
	 * For example, 24:00 gives 1440, which is above 23:59 (1439), so END_OF_DAY is after every
	 * time within the day.
	 */
	private int minutes() {
		return hour * 60 + minute;
	}

	/**
	 * A null argument makes both before and after return false.
	 */
	public boolean after(DayTime other) {
		return other != null && minutes() > other.minutes();
	}

	public boolean before(DayTime other) {
		return other != null && minutes() < other.minutes();
	}

	@Override
	public boolean equals(Object o) {
		// Two times are equal when their minutes match, so 1:60 equals 2:00 (both 120).
		return o instanceof DayTime && ((DayTime) o).minutes() == minutes();
	}

	@Override
	public int hashCode() {
		return minutes();
	}

	@Override
	public String toString() {
		// Pads each part to two digits, so 9:05 prints as "09:05".
		return String.format("%02d:%02d", hour, minute);
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}
}
