/*
 * Checks the daily file-copy purge. A plan whose file archive settings keep two versions and purge
 * at hour 3 is saved, and three session folders are made under the node's host folder at the
 * destination. scheduleJob then registers a Quartz job, which the test looks up in the scheduler
 * named RPSFileCopyPurgeQuartzScheduler to check its next fire time. It then fires the job by
 * hand. The test waits for a type-9 history row and the oldest folder's removal, then for the
 * job's id among the engine's active jobs.
 */
package com.ca.arcflash.rps.webservice.service;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.SchedulerRepository;
import org.quartz.impl.matchers.GroupMatcher;

import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.RPSTestHome;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.jni.RPSWSJNI;
import com.ca.arcflash.service.jni.model.JJobContext;

/** The file-copy purge a plan schedules once a day at its purge hour. */
public class RPSFileCopyPurgeServiceTest {
	/** Purge is scheduled for tomorrow at the plan's purge hour, and when it fires it runs a purge job that
	 * removes the copies older than the plan's retention count keeps. */
	@Test
	public void purgeScheduledAndRuns() throws Exception {
		final JobTestPlan p = new JobTestPlan();
		String dest = RPSTestHome.file("archive-" + p.id).getPath();
		// fileVersionRetentionCount 2 against three folders means exactly one, S0000000001, should
		// be purged; lPurgeStartTime 3 is the hour the trigger is checked against.
		p.extra = "<fileArchiveConfiguration><strArchiveToDrivePath>" + dest + "</strArchiveToDrivePath>"
				+ "<fileVersionRetentionCount>2</fileVersionRetentionCount><iPurgeAfterDays>1</iPurgeAfterDays><lPurgeStartTime>3</lPurgeStartTime>"
				+ "<bArchiveAfterBackup>true</bArchiveAfterBackup><bArchiveToDrive>true</bArchiveToDrive>"
				+ "<bPurgeArchiveItems>true</bPurgeArchiveItems></fileArchiveConfiguration>";
		p.save();
		final File copies = new File(RPSCommonUtil.appendHostNameToDestination(dest, p.node.getBackupDestination()));
		for (int i = 1; i <= 3; i++)
			new File(copies, "S000000000" + i).mkdirs();
		RPSFileCopyPurgeService.getInstance().scheduleJob(p.dsInfo, p.node, false);

		Scheduler s = SchedulerRepository.getInstance().lookup("RPSFileCopyPurgeQuartzScheduler");
		JobKey job = null;
		// The purge job is found by its key name containing the node UUID within
		// FileCopyPurgeJobGroup.
		for (JobKey k : s.getJobKeys(GroupMatcher.jobGroupEquals("FileCopyPurgeJobGroup")))
			if (k.getName().contains(p.node.getClientUUID()))
				job = k;
		Trigger t = s.getTriggersOfJob(job).get(0);
		Calendar at = Calendar.getInstance();
		at.setTime(t.getNextFireTime());
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// The first fire must be the next day even if hour 3 of today is still ahead when the test
		// runs.
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
		assertEquals(3, at.get(Calendar.HOUR_OF_DAY));

		// triggerJob runs the same job now instead of waiting for the fire time, so the test need
		// not wait until tomorrow.
		s.triggerJob(job); // as the trigger fires
		JobTestPlan.await("purge job", 30, new JobTestPlan.Check() {
			public boolean ok() {
				return JobTestPlan.history(9L, p.store.getDatastore_name()) != null && copies.list().length < 3;
			}
		});
		String[] left = copies.list();
		Arrays.sort(left);
		assertEquals("[S0000000002, S0000000003]", Arrays.toString(left));
		final JJobHistory h = JobTestPlan.history(9L, p.store.getDatastore_name());
		assertEquals(p.policy.getPlanUUID(), h.getPlanUUID());
		// Each poll reads the engine's active jobs through RPSWSJNI.getActiveJobs into a fresh
		// list and looks for the purge history's job id there.
		JobTestPlan.await("purge in the engine", 10, new JobTestPlan.Check() {
			public boolean ok() {
				List<JJobContext> jobs = new ArrayList<JJobContext>();
				RPSWSJNI.getActiveJobs(jobs);
				for (JJobContext j : jobs)
					if (j.getDwJobId() == h.getJobId())
						return true;
				return false;
			}
		});
	}
}
