/*
 * Exercises manual file copy through RPSFileCopyService. The plan helper saves a plan with a file
 * copy configuration to a drive folder and gives its node a number of sessions. copy schedules a
 * manual job and waits until the copy folder holds the expected count of session folders and a
 * type-8 history row exists. One test copies twice to see sessions taken oldest first. The other
 * stops the store and expects both file copy and file archive to be refused, with no history row.
 */
package com.ca.arcflash.rps.webservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

import com.ca.arcflash.rps.RPSTestHome;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.webservice.data.ManualFilecopyItem;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.webservice.FlashServiceErrorCode;

/** File copy of a node's sessions to the plan's drive destination, and its purge. */
public class RPSFileCopyServiceTest {
	/** A plan with file copy to a folder; its node holds the given number of sessions. */
	static JobTestPlan plan(File dest, int sessions) throws Exception {
		JobTestPlan p = new JobTestPlan();
		// Retention count 2, catalog path beside the destination; extra must be set before save so
		// the saved plan carries it.
		p.extra = "<fileCopyConfiguration><fileVersionRetentionCount>2</fileVersionRetentionCount><strArchiveToDrivePath>"
				+ dest.getPath() + "</strArchiveToDrivePath><strCatalogPath>" + dest.getPath() + "-catalog</strCatalogPath>"
				+ "<bArchiveAfterBackup>true</bArchiveAfterBackup><bArchiveToDrive>true</bArchiveToDrive></fileCopyConfiguration>";
		p.save().sessions(sessions);
		return p;
	}

	/**
	 * count is the number of session folders expected in copied after this job, so calls pass 1,
	 * then 2; on the second call the history check alone would already pass from the first job's
	 * row, so the folder count is what tells the jobs apart.
	 */
	static void copy(final JobTestPlan p, final File copied, final int count) throws Exception {
		ManualFilecopyItem item = new ManualFilecopyItem();
		item.setPolicyUUID(p.id);
		item.setNodeUUID(p.node.getClientUUID());
		RPSFileCopyService.getInstance().scheduleManualJob(item);
		JobTestPlan.await("file copy of session " + count, 30, new JobTestPlan.Check() {
			public boolean ok() {
				return copied.list() != null && copied.list().length == count
						&& JobTestPlan.history(8L, p.store.getDatastore_name()) != null;
			}
		});
	}

	/** Each file copy job takes the node's oldest session not yet copied to the destination. */
	@Test
	public void fileCopyTakesNextSession() throws Exception {
		// nanoTime keeps the destination new per test, so copies from another run cannot count.
		File dest = RPSTestHome.file("copy-" + System.nanoTime());
		final JobTestPlan p = plan(dest, 2);
		final File copied = new File(RPSCommonUtil.appendHostNameToDestination(dest.getPath(), p.node.getBackupDestination()));
		copy(p, copied, 1);
		assertTrue(new File(copied, "S0000000001").isDirectory());
		// The second request is made only after both the service and RPSJobQueue report no type-8
		// job for the node, so it is not asked for while the first is still counted as running.
		JobTestPlan.await("file copy to end", 30, new JobTestPlan.Check() {
			public boolean ok() {
				return !RPSFileCopyService.getInstance().isAnotherJobRunning(p.node.getClientUUID(), p.store.getDatastore_name())
						&& !com.ca.arcflash.rps.webservice.scheduler.RPSJobQueue.isJobRunning(p.node.getClientUUID(), 8L,
								p.store.getDatastore_name());
			}
		});
		copy(p, copied, 2);
		assertEquals(p.policy.getPlanUUID(), JobTestPlan.history(8L, p.store.getDatastore_name()).getPlanUUID());
	}

	/** A manual file copy or file archive of a node on a stopped data store is refused. */
	@Test
	public void stoppedStoreRefusesCopyAndArchive() throws Exception {
		// stop() comes after save, so the plan exists but its data store is stopped when the jobs
		// are requested.
		JobTestPlan p = plan(RPSTestHome.file("copy-" + System.nanoTime()), 1).stop();
		ManualFilecopyItem item = new ManualFilecopyItem();
		item.setPolicyUUID(p.id);
		item.setNodeUUID(p.node.getClientUUID());
		try {
			// fail is reached only if scheduling returns normally; the expected path is a
			// ServiceException carrying RPS_DATASTORE_STOPPED.
			RPSFileCopyService.getInstance().scheduleManualJob(item);
			fail("file copy taken");
		} catch (ServiceException e) {
			assertEquals(FlashServiceErrorCode.RPS_DATASTORE_STOPPED, e.getErrorCode());
		}
		try {
			RPSFileArchiveService.getInstance().scheduleManualJob(item);
			fail("file archive taken");
		} catch (ServiceException e) {
			assertEquals(FlashServiceErrorCode.RPS_DATASTORE_STOPPED, e.getErrorCode());
		}
		// No type-8 history row on the store means the refusal came before any job ran.
		assertNull(JobTestPlan.history(8L, p.store.getDatastore_name()));
	}
}
