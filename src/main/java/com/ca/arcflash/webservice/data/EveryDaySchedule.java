/*
 * A daily period schedule: one start time and a Boolean flag for each weekday. It also holds
 * catalog and retention settings.
 */
package com.ca.arcflash.webservice.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Daily period schedule: time of day and the seven days (Sunday first) it runs on. */
@XmlAccessorType(XmlAccessType.FIELD)
public class EveryDaySchedule implements Serializable {
	private static final long serialVersionUID = 2305884819L;
	private boolean enabled;
	private boolean generateCatalog;
	/**
	 * The count is stored as given; the setter does not check its range.
	 */
	private int retentionCount;
	/**
	 * Index 0 is Sunday. The flags are boxed Booleans, so an element may be null. The array's
	 * length is not checked.
	 */
	private Boolean[] dayEnabled;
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

	public Boolean[] getDayEnabled() {
		return dayEnabled;
	}

	public void setDayEnabled(Boolean[] dayEnabled) {
		this.dayEnabled = dayEnabled;
	}

	public DayTime getDayTime() {
		return dayTime;
	}

	public void setDayTime(DayTime dayTime) {
		this.dayTime = dayTime;
	}
}
