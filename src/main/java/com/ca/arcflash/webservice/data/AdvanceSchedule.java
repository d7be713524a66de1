/*
 * The advanced schedule of a plan: a list of per-day items and an optional period schedule,
 * marshalled by JAXB field by field.
 */
package com.ca.arcflash.webservice.data;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Advanced schedule of a plan: per-day windows and period schedules. */
@XmlAccessorType(XmlAccessType.FIELD)
public class AdvanceSchedule implements Serializable {
	/**
	 * A fixed value, so serialized forms stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 2953749421L;
	/**
	 * The getter returns this same list, so changes made through it change this schedule. The list
	 * is null until set.
	 */
	private List<DailyScheduleDetailItem> dailyScheduleDetailItems;
	/**
	 * Kept apart from periodSchedule, so a schedule can be held while it is turned off.
	 */
	private boolean periodEnabled;
	private PeriodSchedule periodSchedule;

	public List<DailyScheduleDetailItem> getDailyScheduleDetailItems() {
		return dailyScheduleDetailItems;
	}

	public void setDailyScheduleDetailItems(List<DailyScheduleDetailItem> dailyScheduleDetailItems) {
		this.dailyScheduleDetailItems = dailyScheduleDetailItems;
	}

	public boolean isPeriodEnabled() {
		return periodEnabled;
	}

	public void setPeriodEnabled(boolean periodEnabled) {
		this.periodEnabled = periodEnabled;
	}

	public PeriodSchedule getPeriodSchedule() {
		return periodSchedule;
	}

	public void setPeriodSchedule(PeriodSchedule periodSchedule) {
		this.periodSchedule = periodSchedule;
	}
}
