/*
 * The schedule windows, merge windows and throttle windows of one weekday, marshalled by JAXB
 * field by field.
 */
package com.ca.arcflash.webservice.data;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** The windows of one day of the week (1 = Sunday to 7 = Saturday, as Calendar.DAY_OF_WEEK). */
@XmlAccessorType(XmlAccessType.FIELD)
public class DailyScheduleDetailItem implements Serializable {
	private static final long serialVersionUID = 4017847481L;
	/**
	 * The setter does not check that the value stays within 1 to 7.
	 */
	private int dayofWeek;
	/**
	 * The three lists are null until set. Each getter returns the stored list itself, so changes
	 * made through it change this item.
	 */
	private ArrayList<ScheduleDetailItem> scheduleDetailItems;
	private ArrayList<MergeDetailItem> mergeDetailItems;
	private ArrayList<ThrottleItem> throttleItems;

	public int getDayofWeek() {
		return dayofWeek;
	}

	public void setDayofWeek(int dayofWeek) {
		this.dayofWeek = dayofWeek;
	}

	public ArrayList<ScheduleDetailItem> getScheduleDetailItems() {
		return scheduleDetailItems;
	}

	public void setScheduleDetailItems(ArrayList<ScheduleDetailItem> scheduleDetailItems) {
		this.scheduleDetailItems = scheduleDetailItems;
	}

	public ArrayList<MergeDetailItem> getMergeDetailItems() {
		return mergeDetailItems;
	}

	public void setMergeDetailItems(ArrayList<MergeDetailItem> mergeDetailItems) {
		this.mergeDetailItems = mergeDetailItems;
	}

	public ArrayList<ThrottleItem> getThrottleItems() {
		return throttleItems;
	}

	public void setThrottleItems(ArrayList<ThrottleItem> throttleItems) {
		this.throttleItems = throttleItems;
	}
}
