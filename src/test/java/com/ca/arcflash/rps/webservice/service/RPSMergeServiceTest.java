package com.ca.arcflash.rps.webservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.webservice.scheduler.RPSMergeJob;
import com.ca.arcflash.webservice.data.merge.MergeAPISource;
import com.ca.arcflash.webservice.data.merge.MergeStatus;

public class RPSMergeServiceTest {
	private static final RPSMergeService merge = RPSMergeService.getInstance();

	/** J17: a backup's end resumes merge; the job runs through the queue to the engine and ends. */
	@Test
	public void mergeRunsAfterBackup() throws Exception {
		final JobTestPlan p = new JobTestPlan().save();
		final String node = p.node.getClientUUID(), ds = p.store.getDatastore_name();
		java.io.File folder = p.sessions(4);
		merge.resumeMerge(MergeAPISource.D2D_JOBS, node, RPSConfiguration.getRPSNodeID(), "Backup", true, ds);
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
		assertEquals("merged down to the plan's retention count", 3, folder.list().length);
	}

	/** J17: a manual pause is kept on disk; only a manual resume lifts it. */
	@Test
	public void manualPauseHoldsUntilManualResume() throws Exception {
		final JobTestPlan p = new JobTestPlan().save();
		final String node = p.node.getClientUUID(), ds = p.store.getDatastore_name();
		p.sessions(5);
		merge.resumeMerge(MergeAPISource.D2D_JOBS, node, RPSConfiguration.getRPSNodeID(), "Backup", true, ds);
		awaitStatus(node, ds, MergeStatus.Status.RUNNING);
		assertEquals(0, merge.pauseMerge(MergeAPISource.MANUALLY, node, ds));
		awaitStatus(node, ds, MergeStatus.Status.PAUSED_MANUALLY);

		// kept on disk for the next start
		assertEquals(RPSConfiguration.getRPSNodeID(), RPSMergeJob.getServerUUIDFromDisk(node + ds));
		assertEquals(node, RPSMergeJob.getPausedMergeJobContextFromDisk(node + ds).getD2duuid());

		merge.scheduleJob(p.dsInfo, p.node, true); // a scheduled start does not lift it
		Thread.sleep(2000);
		assertEquals(MergeStatus.Status.PAUSED_MANUALLY, merge.getMergeStatus(node, ds).getStatus());

		p.sessions(6); // backups went on meanwhile
		merge.resumeMerge(MergeAPISource.MANUALLY, node, RPSConfiguration.getRPSNodeID(), true, ds);
		awaitStatus(node, ds, MergeStatus.Status.NOTRUNNING);
		assertEquals(3, p.sessions(0).list().length);
		assertEquals("", RPSMergeJob.getServerUUIDFromDisk(node + ds));
	}

	private static void awaitStatus(final String node, final String ds, final MergeStatus.Status want) throws Exception {
		JobTestPlan.await("merge " + want, 30, new JobTestPlan.Check() {
			public boolean ok() {
				return merge.getMergeStatus(node, ds).getStatus() == want;
			}
		});
	}
}
