/*
 * Pairs a window given by two DayTime ends with a throttle value. The ends stay null until set,
 * and nothing checks their order.
 */
package com.ca.arcflash.webservice.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A time window with the replication throttle that applies in it. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ThrottleItem implements Serializable {
	private static final long serialVersionUID = 2464669434L;
	private DayTime startTime;
	private DayTime endTime;
	/**
	 * A long with no unit or range fixed here. Its unset default is 0, the same as an explicit 0.
	 */
	private long throttleValue;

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

	public long getThrottleValue() {
		return throttleValue;
	}

	public void setThrottleValue(long throttleValue) {
		this.throttleValue = throttleValue;
	}
}
