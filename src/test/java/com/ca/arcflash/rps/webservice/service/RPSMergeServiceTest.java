/*
 * Checks RPSMergeService in four cases: merge after a backup's end, a manual pause held across
 * scheduled starts, weekly triggers built from a plan's merge windows, and refusal outside a
 * window. Each test saves a JobTestPlan with more sessions than its retention keeps. It then
 * watches getMergeStatus or the session folder count, which falls to 3 after a merge. The merge
 * field is the shared service singleton. awaitStatus polls its status for one node and store, and
 * window builds one dailyScheduleDetailItems entry of the plan's merge schedule.
 */
package com.ca.arcflash.rps.webservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.webservice.scheduler.RPSMergeJob;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;
import com.ca.arcflash.service.jni.model.JActivityLog;
import com.ca.arcflash.webservice.data.merge.MergeAPISource;
import com.ca.arcflash.webservice.data.merge.MergeStatus;

public class RPSMergeServiceTest {
	/**
	 * The singleton, so every test and every anonymous check talks to the same service instance.
	 */
	private static final RPSMergeService merge = RPSMergeService.getInstance();

	/** A backup's end resumes merge; the job runs through the queue to the engine and ends. */
	@Test
	public void mergeRunsAfterBackup() throws Exception {
		final JobTestPlan p = new JobTestPlan().save();
		final String node = p.node.getClientUUID(), ds = p.store.getDatastore_name();
		java.io.File folder = p.sessions(4);
		// D2D_JOBS with "Backup" is the start a backup's end makes; getRPSNodeID names this server
		// as the one running the merge.
		merge.resumeMerge(MergeAPISource.D2D_JOBS, node, RPSConfiguration.getRPSNodeID(), "Backup", true, ds);
		// Waiting for RUNNING first means the NOTRUNNING wait below cannot pass on the status from
		// before the job started.
		JobTestPlan.await("merge to run", 20, new JobTestPlan.Check() {
			public boolean ok() {
				return merge.getMergeStatus(node, ds).getStatus() == MergeStatus.Status.RUNNING;
			}
		});
		JobTestPlan.await("merge to end", 30, new JobTestPlan.Check() {
			public boolean ok() {
				return merge.getMergeStatus(node, ds).getStatus() == MergeStatus.Status.NOTRUNNING;
			}
		});
		MergeStatus status = merge.getMergeStatus(node, ds);
		assertTrue(status.isFinished());
		assertEquals(p.policy.getPlanUUID(), status.getPlanUUID());
		assertTrue(status.getJobId() > 0);
		// Four sessions merged down to three folders.
		assertEquals("merged down to the plan's retention count", 3, folder.list().length);
	}

	/** A manual pause is kept on disk; only a manual resume lifts it. */
	@Test
	public void manualPauseHoldsUntilManualResume() throws Exception {
		final JobTestPlan p = new JobTestPlan().save();
		final String node = p.node.getClientUUID(), ds = p.store.getDatastore_name();
		p.sessions(5);
		merge.resumeMerge(MergeAPISource.D2D_JOBS, node, RPSConfiguration.getRPSNodeID(), "Backup", true, ds);
		awaitStatus(node, ds, MergeStatus.Status.RUNNING);
		// 0 is the pause's success result.
		assertEquals(0, merge.pauseMerge(MergeAPISource.MANUALLY, node, ds));
		awaitStatus(node, ds, MergeStatus.Status.PAUSED_MANUALLY);

		// kept on disk for the next start
		assertEquals(RPSConfiguration.getRPSNodeID(), RPSMergeJob.getServerUUIDFromDisk(node + ds));
		assertEquals(node, RPSMergeJob.getPausedMergeJobContextFromDisk(node + ds).getD2duuid());

		merge.scheduleJob(p.dsInfo, p.node, true); // a scheduled start does not lift it
		// A fixed sleep rather than a wait: the check is that the status does not change within
		// two seconds of the scheduled start.
		Thread.sleep(2000);
		assertEquals(MergeStatus.Status.PAUSED_MANUALLY, merge.getMergeStatus(node, ds).getStatus());

		p.sessions(6); // backups went on meanwhile
		// With six sessions on disk, the manual resume merges down to three and clears the server
		// id on disk to an empty string.
		merge.resumeMerge(MergeAPISource.MANUALLY, node, RPSConfiguration.getRPSNodeID(), true, ds);
		awaitStatus(node, ds, MergeStatus.Status.NOTRUNNING);
		assertEquals(3, p.sessions(0).list().length);
		assertEquals("", RPSMergeJob.getServerUUIDFromDisk(node + ds));
	}

	/** Each merge window of the plan becomes a weekly trigger at its start; a window open now merges at once. */
	@Test
	public void scheduledFromPlanWindows() throws Exception {
		final JobTestPlan p = new JobTestPlan();
		// other is two days after today on a 1..7 week: today 7 gives (7+1)%7+1 = 2, today 3 gives
		// 5, so it never equals today.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK), other = (today + 1) % 7 + 1;
		p.schedule = window(today, 0, 0) + window(other, 1, 30); // today 00:00 till the day's end
		p.save();
		final File folder = p.sessions(5);
		final String node = p.node.getClientUUID(), ds = p.store.getDatastore_name();
		// Schedules from the saved plan; the triggers are then read back from the Quartz scheduler
		// named QuartzScheduler-RPSMerge.
		merge.scheduleJobByPolicyId(p.id);

		Scheduler s = new StdSchedulerFactory().getScheduler("QuartzScheduler-RPSMerge");
		Set<String> fires = new HashSet<String>();
		for (JobKey k : s.getJobKeys(GroupMatcher.jobGroupEquals(RPSMergeService.MERGE_JOB_GROUP)))
			if (!k.getName().endsWith("_immediate") && node.equals(s.getJobDetail(k).getJobDataMap().get(RPSBaseJobService.D2D_SERVER_UUID)))
				for (Trigger t : s.getTriggersOfJob(k)) {
					Calendar c = Calendar.getInstance();
					c.setTime(t.getNextFireTime());
					// Each next fire lies within seven days, as a weekly trigger's must.
					assertTrue(t.getNextFireTime().getTime() - System.currentTimeMillis() <= 7 * 86400000L);
					// Fires are keyed as day-of-week, hour and minute without zero padding, so
					// 00:00 on day 3 reads "3 0:0".
					fires.add(c.get(Calendar.DAY_OF_WEEK) + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE));
				}
		Set<String> want = new HashSet<String>();
		want.add(today + " 0:0");
		want.add(other + " 1:30");
		assertEquals(want, fires);

		// The window from today 00:00 is open whenever the test runs, so the merge must finish
		// without any trigger having fired.
		JobTestPlan.await("merge in the open window", 30, new JobTestPlan.Check() {
			public boolean ok() {
				return folder.list().length == 3 && merge.getMergeStatus(node, ds).isFinished();
			}
		});
	}

	/** A merge a backup's end starts outside the plan's windows is refused and logged; inside one it runs. */
	@Test
	public void refusedOutsideWindow() throws Exception {
		final JobTestPlan p = new JobTestPlan();
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// today % 7 + 1 is tomorrow on a 1..7 week (7 wraps to 1), so the only window is not open
		// now.
		p.schedule = window(today % 7 + 1, 1, 30);
		p.save();
		final File folder = p.sessions(5);
		final String node = p.node.getClientUUID(), ds = p.store.getDatastore_name();
		merge.resumeMerge(MergeAPISource.D2D_JOBS, node, RPSConfiguration.getRPSNodeID(), "Backup", true, ds);
		// The refusal is found as an activity log message ending with the mergeJobNotInTimeRange
		// text for this node's name.
		final String msg = WebServiceMessages.getResource("mergeJobNotInTimeRange", p.node.getClientName());
		JobTestPlan.await("refusal logged", 20, new JobTestPlan.Check() {
			public boolean ok() {
				for (JActivityLog l : RPSCommonService.getInstance().getRPSNativeFacade().getRPSJobActivityLogs(0, node, 0, 0).getLogs())
					if (l.getMessage().endsWith(msg))
						return true;
				return false;
			}
		});
		// No merge ran: all five sessions remain.
		assertEquals(5, folder.list().length);

		p.schedule = window(today, 0, 0); // the refused job left no lock behind
		p.save();
		merge.resumeMerge(MergeAPISource.D2D_JOBS, node, RPSConfiguration.getRPSNodeID(), "Backup", true, ds);
		JobTestPlan.await("merge in the window", 30, new JobTestPlan.Check() {
			public boolean ok() {
				return folder.list().length == 3;
			}
		});
	}

	/** A merge window of a plan from h:m till the day's end (day 1 = Sunday). */
	private static String window(int day, int h, int m) {
		// An end time of 0:0 marks the day's end; day, hour and minute go in as given.
		return "<dailyScheduleDetailItems><dayofWeek>" + day + "</dayofWeek><mergeDetailItems><startTime><hour>" + h + "</hour><minute>"
				+ m + "</minute></startTime><endTime><hour>0</hour><minute>0</minute></endTime></mergeDetailItems></dailyScheduleDetailItems>";
	}

	/**
	 * Polls the status of one node on one store against want, with a 30-second limit passed to
	 * await.
	 */
	private static void awaitStatus(final String node, final String ds, final MergeStatus.Status want) throws Exception {
		JobTestPlan.await("merge " + want, 30, new JobTestPlan.Check() {
			public boolean ok() {
				return merge.getMergeStatus(node, ds).getStatus() == want;
			}
		});
	}
}
