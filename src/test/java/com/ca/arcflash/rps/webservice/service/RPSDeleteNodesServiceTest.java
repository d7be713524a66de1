/*
 * Checks that scheduling node deletion for a data store ends in a purge. One saved plan gets one
 * session for its node, and a folder for a second node is made in the same store.
 * RPSDeleteNodesService.schedule is then called with the node's BackupD2D and folder path. The
 * test waits for both a type-51 history row and the node folder's removal.
 */
package com.ca.arcflash.rps.webservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.webservice.data.restore.BackupD2D;

public class RPSDeleteNodesServiceTest {
	/** Deleting a node's data runs a purge of the data store through the queue to the engine, which
	 * removes that node's folder and leaves the other node's. */
	@Test
	public void deleteNodesPurgesDataStore() throws Exception {
		final JobTestPlan p = new JobTestPlan().save();
		final File folder = p.sessions(1);
		// A second node's session folder in the same store; it must still exist at the end, so
		// only the named node's data may go.
		File other = new File(RPSCommonUtil.getFullBackupDestinationPath("other-node", p.store), "S0000000001");
		other.mkdirs();
		BackupD2D d2d = new BackupD2D();
		d2d.setClientUUID(p.node.getClientUUID());
		d2d.setHostname(p.node.getClientName());
		d2d.setFullBackupDestination(folder.getPath());
		RPSDeleteNodesService.getInstance().schedule(p.store, Arrays.asList(d2d), Arrays.asList(folder.getPath()));
		// Waiting on both conditions keeps the assertions below from running before the job has
		// written its row and removed the folder.
		JobTestPlan.await("purge job", 20, new JobTestPlan.Check() {
			public boolean ok() {
				return JobTestPlan.history(51L, p.store.getDatastore_name()) != null && !folder.exists();
			}
		});
		JJobHistory h = JobTestPlan.history(51L, p.store.getDatastore_name());
		// The purge's history row records the store's version as its source data store version.
		assertEquals(p.store.getVersion(), h.getSourceDataStoreVersion());
		assertTrue(other.isDirectory());
	}
}
