/*
 * Checks that the throttle service rewrites a plan's replication throttle windows before they go
 * to the engine. plan saves a policy with one throttle window from 22:00 to 00:00 at a value of
 * 512, with replication on or off. end reads that window's end back. The test passes policies
 * through both createAdvanceSchedule and updateAdvanceSchedule and compares the end hour each one
 * leaves in the policy.
 */
package com.ca.arcflash.rps.webservice.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.webservice.data.DayTime;

/** The replication throttling windows of a plan handed to the engine. */
public class RPSReplicationThrottleServiceTest {
	static RPSPolicy plan(boolean replicate) throws Exception {
		JobTestPlan p = new JobTestPlan();
		p.settings = "<rpsReplicationSettings><enableReplication>" + replicate + "</enableReplication></rpsReplicationSettings>";
		p.schedule = "<dailyScheduleDetailItems><dayofWeek>2</dayofWeek><throttleItems><startTime><hour>22</hour>"
				+ "<minute>0</minute></startTime><endTime><hour>0</hour><minute>0</minute></endTime><throttleValue>512"
				+ "</throttleValue></throttleItems></dailyScheduleDetailItems>";
		// The schedule is part of the saved policy, so the service reads it from there and end can
		// read the result back.
		return p.save().policy;
	}

	/**
	 * Assumes exactly one daily item holding exactly one throttle item; get(0) throws on an empty
	 * list.
	 */
	static DayTime end(RPSPolicy policy) {
		return policy.getAdvanceSchedule().getDailyScheduleDetailItems().get(0).getThrottleItems().get(0).getEndTime();
	}

	/** A window ending at midnight goes to the engine as ending at 24:00; without replication none is sent. */
	@Test
	public void midnightEndsTheDay() throws Exception {
		RPSPolicy on = plan(true), off = plan(false);
		RPSReplicationThrottleService.getInstance().createAdvanceSchedule(on);
		RPSReplicationThrottleService.getInstance().createAdvanceSchedule(off);
		assertEquals(24, end(on).getHour());
		// With replication off, the service leaves the window as written, so the end hour stays at
		// 0.
		assertEquals(0, end(off).getHour());
		RPSPolicy upd = plan(true);
		RPSReplicationThrottleService.getInstance().updateAdvanceSchedule(upd);
		assertEquals(24, end(upd).getHour());
	}
}
