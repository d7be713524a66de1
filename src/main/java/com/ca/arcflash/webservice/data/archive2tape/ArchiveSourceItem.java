/*
 * Serializable JAXB bean grouping three ArchivePeriodItem references with a long configTime. Each
 * item stays null until set, so callers must check it before calling isEnabled on it.
 */
package com.ca.arcflash.webservice.data.archive2tape;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** One archive to tape source: the backup kinds it takes and since when. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ArchiveSourceItem implements Serializable {
	private static final long serialVersionUID = 47451051L;
	private ArchivePeriodItem dailyItem;
	private ArchivePeriodItem weeklyItem;
	private ArchivePeriodItem monthlyItem;
	/**
	 * Defaults to 0; this class neither reads nor checks it.
	 */
	private long configTime;

	public ArchivePeriodItem getDailyItem() {
		return dailyItem;
	}

	public void setDailyItem(ArchivePeriodItem dailyItem) {
		this.dailyItem = dailyItem;
	}

	public ArchivePeriodItem getWeeklyItem() {
		return weeklyItem;
	}

	public void setWeeklyItem(ArchivePeriodItem weeklyItem) {
		this.weeklyItem = weeklyItem;
	}

	public ArchivePeriodItem getMonthlyItem() {
		return monthlyItem;
	}

	public void setMonthlyItem(ArchivePeriodItem monthlyItem) {
		this.monthlyItem = monthlyItem;
	}

	public long getConfigTime() {
		return configTime;
	}

	public void setConfigTime(long configTime) {
		this.configTime = configTime;
	}
}
