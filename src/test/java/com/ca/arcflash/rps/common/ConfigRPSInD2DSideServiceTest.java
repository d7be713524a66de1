/*
 * Checks, against a registered server, that a job's activity log is filtered by job id and paged
 * newest first. It also checks that the job's monitor log is read from a UTF-16 file named after
 * the job, with blank lines skipped.
 */
package com.ca.arcflash.rps.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.rps.StandIns;
import com.ca.arcflash.rps.RPSTestHome;
import com.ca.arcflash.rps.webservice.data.JobMonitorLog;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.util.RPSActivityLogUtil;
import com.ca.arcflash.webservice.data.activitylog.ActivityLogResult;

public class ConfigRPSInD2DSideServiceTest {
	@BeforeClass
	public static void init() throws Exception {
		// Runs once for the class, and register() also prepares the install folder and starts the
		// servers.
		StandIns.register();
	}

	/** A job's activity log reads newest first, that job's only; its monitor log (its own, not that of an id it begins) reads line by line. */
	@Test
	public void jobLogs() throws Exception {
		// System.nanoTime() can be negative, so the id lies between 1000000001 and 2999999999; a
		// fresh id on each run keeps earlier logs out of the counts.
		long id = 2000000000L + System.nanoTime() % 1000000000L;
		String a = "a " + UUID.randomUUID(), b = "b " + UUID.randomUUID();
		RPSActivityLogUtil.writeInfoALog(id, MessageIDEnum.MsgID_datastorestartbegin, a);
		// Written under id + 1, so the count of 2 shows that the other job's entry is left out.
		RPSActivityLogUtil.writeInfoALog(id + 1, MessageIDEnum.MsgID_datastorestartbegin, "other");
		RPSActivityLogUtil.writeErrALog(id, MessageIDEnum.MsgID_datastorestartbegin, b);
		ActivityLogResult r = RPSCommonService.getInstance().getJobActivityLogs(id, 0, 10);
		assertEquals(2, r.getTotalCount());
		assertEquals(b, r.getLogs()[0].getMessage());
		assertEquals(a, r.getLogs()[1].getMessage());
		// With the second argument set to 1, only one of the two entries comes back.
		assertEquals(1, RPSCommonService.getInstance().getJobActivityLogs(id, 1, 10).getLogs().length);

		// The backslashes stay in the name as the program uses them; where '/' is the separator,
		// this is one folder whose name contains them.
		File logs = new File(RPSTestHome.init(), "\\Logs\\");
		logs.mkdirs();
		Files.write(new File(logs, "RPSLOG." + id + ".log").toPath(), "first\n\nsecond\n".getBytes(StandardCharsets.UTF_16));
		// A file named for the id followed by 2 checks that matching is on the whole id, not a
		// prefix.
		Files.write(new File(logs, "RPSLOG." + id + "2.log").toPath(), "another job\n".getBytes(StandardCharsets.UTF_16));
		JobMonitorLog[] lines = ConfigRPSInD2DSideService.getInstance().getJobMonitorLog(id, 5L);
		assertArrayEquals(new String[] { "first", "second" }, new String[] { lines[0].getMessage(), lines[1].getMessage() });
		// The second line is numbered 2 because the blank line between the two gets no number.
		assertEquals(Long.valueOf(2), lines[1].getId());
		// There is no file for id + 7, so null comes back rather than an empty array.
		assertNull(ConfigRPSInD2DSideService.getInstance().getJobMonitorLog(id + 7, 5L));
	}
}
