/*
 * Holds one weekly schedule entry as a serializable value that JAXB binds field by field.
 * PeriodSchedule holds it next to the daily and monthly entries. Because binding uses the fields,
 * their names set the XML element names, and no setter code runs when XML is unmarshalled.
 */
package com.ca.arcflash.webservice.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Weekly period schedule: day of week (1 = Sunday) and time of day. */
@XmlAccessorType(XmlAccessType.FIELD)
public class EveryWeekSchedule implements Serializable {
	/**
	 * If this value changes, instances serialized before the change fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 3386222625L;
	private boolean enabled;
	private boolean generateCatalog;
	private int retentionCount;
	/**
	 * The setter stores any int without checking it, so 0 or 8 is kept as given; an unset instance
	 * reads 0.
	 */
	private int dayOfWeek;
	/**
	 * Stays null until set, so callers reading the time must handle a missing value.
	 */
	private DayTime dayTime;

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

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public DayTime getDayTime() {
		return dayTime;
	}

	public void setDayTime(DayTime dayTime) {
		this.dayTime = dayTime;
	}
}
