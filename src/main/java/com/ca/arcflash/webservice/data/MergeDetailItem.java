/*
 * Describes one window by a start and an end DayTime. Both stay null until set, and nothing here
 * checks that both are present or that the start comes before the end.
 */
package com.ca.arcflash.webservice.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A time window in which merge may run. */
@XmlAccessorType(XmlAccessType.FIELD)
public class MergeDetailItem implements Serializable {
	private static final long serialVersionUID = 3878903481L;
	private DayTime startTime;
	private DayTime endTime;

	public DayTime getStartTime() {
		return startTime;
	}

	public void setStartTime(DayTime startTime) {
		this.startTime = startTime;
	}

	public DayTime getEndTime() {
		return endTime;
	}

	public void setEndTime(DayTime endTime) {
		this.endTime = endTime;
	}
}
