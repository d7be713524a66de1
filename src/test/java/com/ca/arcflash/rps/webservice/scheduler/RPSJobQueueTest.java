/*
 * Submits backups through JobBed.rps() and watches RPSJobQueue's running and waiting lists for one
 * data store. It also checks the XML file each waiting job keeps under the job queue path. Every
 * test first fills the store with a backup of node a, so node b's backups have to wait.
 * JobBed.await polls the Callables built by running(). @Before builds a fresh store, plan and pair
 * of nodes for every test, so no queue state carries over between tests.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.webservice.JobBed;
import com.ca.arcflash.rps.webservice.data.RPSJobInfo;
import com.ca.arcflash.webservice.data.job.rps.BackupJobArg;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

/** The waiting and running queues of a data store, as backups submitted by agents fill them. */
public class RPSJobQueueTest {
	private String ds, plan, a, b;

	/** A data store running one backup at a time, with two nodes on it. */
	@Before
	public void store() throws Exception {
		JobBed.init();
		ds = JobBed.newDataStore(1);
		plan = JobBed.newPlan(ds);
		a = JobBed.newNode(plan, false);
		b = JobBed.newNode(plan, false);
	}

	/**
	 * Submits a backup for node with the given job id and job method to this test's store and
	 * plan, with job type 0. Any nonzero return fails the test, so even a submission that is
	 * folded or refused returns 0 here.
	 */
	private void backup(String node, long id, int method) throws Exception {
		BackupJobArg arg = JobBed.arg(new BackupJobArg(), node, 0, id);
		arg.setDataStoreUUID(ds);
		arg.setPolicyUUID(plan);
		arg.setJobMethod(method);
		assertEquals(0, JobBed.rps().RPSSubmitBackup(arg));
	}

	/**
	 * Counts jobs whose getD2duuid equals node; node must be non-null since equals is called on
	 * it.
	 */
	private static int count(RPSJobInfo[] jobs, String node) {
		int n = 0;
		for (RPSJobInfo i : jobs)
			if (node.equals(i.getD2duuid()))
				n++;
		return n;
	}

	/**
	 * Condition for JobBed.await: exactly n running jobs on ds belong to node.
	 */
	private Callable<Boolean> running(final String node, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return count(RPSJobQueue.getRunningJobs(ds), node) == n;
			}
		};
	}

	/**
	 * Path "<queue path>WaitingJobs\<ds>\<jobIdentity>_0.xml"; getRPSJobQueuePath must already end
	 * with a separator for this to resolve.
	 */
	private File waitingFile(RPSJobInfo job) {
		return new File(RPSCommonUtil.getRPSJobQueuePath() + "WaitingJobs\\" + ds + "\\" + job.getJobIdentity() + "_0.xml");
	}

	/**
	 * A second node waits while the data store runs its one backup, kept on disk; a second backup of
	 * a waiting node is folded into the waiting one, which takes the higher method, and one of the
	 * running node is refused; the waiting
	 * backup runs once the first ends. Another data store's backup does not wait for this one.
	 */
	@Test
	public void waitsPerDataStoreAndFoldsDuplicates() throws Exception {
		backup(a, 8001, 1);
		assertTrue(JobBed.await(running(a, 1)));
		backup(b, 8002, 1);
		// After b's method 1 and method 0 submissions, a single waiting entry for b remains, and
		// it holds method 0.
		backup(b, 8003, 0);
		// A second backup of a, which is already running, adds no waiting entry, so the list still
		// holds only b's.
		backup(a, 8005, 1);
		RPSJobInfo[] waiting = RPSJobQueue.getWaitingJobs(ds);
		assertEquals(1, waiting.length);
		assertEquals(b, waiting[0].getD2duuid());
		assertEquals(0, waiting[0].getJobMethod());
		assertTrue(waitingFile(waiting[0]).isFile());
		// This node belongs to JobBed.plan on JobBed.dataStore, another store; it starts running
		// while a still occupies ds, so the queues are per store.
		String other = JobBed.newNode(JobBed.plan, false);
		BackupJobArg arg = JobBed.arg(new BackupJobArg(), other, 0, 8004);
		JobBed.rps().RPSSubmitBackup(arg);
		assertTrue(JobBed.await(new Callable<Boolean>() {
			public Boolean call() {
				return count(RPSJobQueue.getRunningJobs(JobBed.dataStore), other) == 1;
			}
		}));
		assertEquals(1, count(RPSJobQueue.getRunningJobs(ds), a));
		// b starts once a ends, and its waiting file is gone by then.
		assertTrue(JobBed.await(running(b, 1)));
		assertFalse(waitingFile(waiting[0]).exists());
		assertEquals(0, RPSJobQueue.getWaitingJobs(ds).length);
		assertTrue(JobBed.await(running(b, 0)));
	}

	/** A cancelled waiting job leaves the queue and its file, and never runs. */
	@Test
	public void cancelWaiting() throws Exception {
		backup(a, 8011, 1);
		assertTrue(JobBed.await(running(a, 1)));
		backup(b, 8012, 1);
		RPSJobInfo[] waiting = RPSJobQueue.getWaitingJobs(ds);
		assertEquals(1, waiting.length);
		// Cancelling removes the list entry and the file at once, so both are checked without
		// waiting.
		RPSJobQueue.cancelWaitingJobs(b, 0, ds);
		assertEquals(0, RPSJobQueue.getWaitingJobs(ds).length);
		assertFalse(waitingFile(waiting[0]).exists());
		assertTrue(JobBed.await(running(a, 0)));
		// After a ends, 1.5 s gives the queue time to start any next job; b still not running
		// shows the cancelled job left nothing to start.
		Thread.sleep(1500);
		assertEquals(0, count(RPSJobQueue.getRunningJobs(ds), b));
	}

	/** A waiting host-based VM backup (type 91) is read back from its file by the job queue loader. */
	@Test
	public void waitingVmBackupReadFromDisk() throws Exception {
		backup(a, 8021, 1);
		assertTrue(JobBed.await(running(a, 1)));
		BackupJobArg arg = JobBed.arg(new BackupJobArg(), b, 91, 8022);
		arg.setDataStoreUUID(ds);
		arg.setPolicyUUID(plan);
		assertEquals(0, JobBed.rps().RPSSubmitBackup(arg));
		RPSJobInfo[] waiting = RPSJobQueue.getWaitingJobs(ds);
		assertEquals(1, waiting.length);
		int read = 0;
		// Reads the whole waiting folder of ds back from disk and counts jobs of type 91 for b;
		// exactly one must come back.
		for (AbstractRPSJob job : RPSJobQueue.loadJobQueue(waitingFile(waiting[0]).getParent(), false))
			if (job.getJobType() == 91 && b.equals(job.getD2duuid()))
				read++;
		assertEquals(1, read);
	}
}
