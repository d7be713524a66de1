/*
 * Groups a daily, a weekly and a monthly schedule entry into one value that JAXB binds field by
 * field. The three entries are independent, and any of them may be null, because no accessor
 * requires or creates one. Renaming a field changes the XML element name, and changing
 * serialVersionUID breaks stored instances.
 */
package com.ca.arcflash.webservice.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Daily, weekly and monthly period schedules. */
@XmlAccessorType(XmlAccessType.FIELD)
public class PeriodSchedule implements Serializable {
	private static final long serialVersionUID = 4212020015L;
	private EveryDaySchedule daySchedule;
	private EveryWeekSchedule weekSchedule;
	private EveryMonthSchedule monthSchedule;

	public EveryDaySchedule getDaySchedule() {
		return daySchedule;
	}

	public void setDaySchedule(EveryDaySchedule daySchedule) {
		this.daySchedule = daySchedule;
	}

	public EveryWeekSchedule getWeekSchedule() {
		return weekSchedule;
	}

	public void setWeekSchedule(EveryWeekSchedule weekSchedule) {
		this.weekSchedule = weekSchedule;
	}

	public EveryMonthSchedule getMonthSchedule() {
		return monthSchedule;
	}

	public void setMonthSchedule(EveryMonthSchedule monthSchedule) {
		this.monthSchedule = monthSchedule;
	}
}
