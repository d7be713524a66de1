/*
 * Creates unnamed Quartz triggers. Simple triggers start at a given instant and repeat at a fixed
 * interval. Cron triggers are built from a six-field expression, start now and fire at the next
 * matching time.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import java.text.ParseException;
import java.util.Date;

import org.quartz.SimpleTrigger;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.quartz.impl.triggers.SimpleTriggerImpl;

/**
 * Builds the Quartz triggers the job services schedule with. Triggers come without name and group;
 * callers set them. Day of week follows Quartz: 1 is Sunday, 7 is Saturday.
 */
public class ScheduleUtils {

	private ScheduleUtils() {
	}

	/**
	 * Fires now, then repeatCount more times every repeatInterval milliseconds.
	 */
	public static SimpleTriggerImpl makeImmediateTrigger(int repeatCount, long repeatInterval) {
		return makeSimpleTrigger(new Date(), repeatCount, repeatInterval);
	}

	/**
	 * As makeImmediateTrigger, but the first fire is delayInSeconds from now.
	 */
	public static SimpleTriggerImpl makeDelayedTrigger(int repeatCount, long repeatInterval, long delayInSeconds) {
		// Seconds become milliseconds in long arithmetic; a delay of 90 gives a start 90,000 ms
		// after now.
		return makeSimpleTrigger(new Date(System.currentTimeMillis() + delayInSeconds * 1000L),
				repeatCount, repeatInterval);
	}

	/**
	 * Fires now and then every intervalInHours hours, without end.
	 */
	public static SimpleTriggerImpl makeHourlyTrigger(int intervalInHours) {
		// The long literal makes the product long, so 24 hours gives 86,400,000 ms without int
		// overflow.
		return makeSimpleTrigger(new Date(), SimpleTrigger.REPEAT_INDEFINITELY, intervalInHours * 3600000L);
	}

	public static CronTriggerImpl makeDailyTrigger(int hour, int minute) {
		// Minute comes before hour in the expression: hour 2, minute 30 gives 0 30 2 ? * *, which
		// fires at 02:30:00 every day.
		return makeCronTrigger(String.format("0 %d %d ? * *", minute, hour));
	}

	public static CronTriggerImpl makeWeeklyTrigger(int dayOfWeek, int hour, int minute) {
		// With a day of week set, day of month must be ?; day 2, hour 23, minute 5 gives 0 5 23 ?
		// * 2, which fires on Mondays at 23:05.
		return makeCronTrigger(String.format("0 %d %d ? * %d", minute, hour, dayOfWeek));
	}

	private static SimpleTriggerImpl makeSimpleTrigger(Date start, int repeatCount, long repeatInterval) {
		SimpleTriggerImpl trigger = new SimpleTriggerImpl();
		trigger.setStartTime(start);
		trigger.setRepeatCount(repeatCount);
		trigger.setRepeatInterval(repeatInterval);
		return trigger;
	}

	private static CronTriggerImpl makeCronTrigger(String expression) {
		CronTriggerImpl trigger = new CronTriggerImpl();
		try {
			trigger.setCronExpression(expression);
		} catch (ParseException e) {
			// The expressions are built from numbers only; a bad hour, minute or day ends here.
			throw new IllegalArgumentException("Invalid schedule: " + expression, e);
		}
		trigger.setStartTime(new Date());
		return trigger;
	}
}
