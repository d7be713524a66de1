package com.ca.arcflash.rps.webservice.service;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.webservice.data.restore.BackupD2D;

public class RPSDeleteNodesServiceTest {
	/** J24: deleting a node's data runs a purge of the data store through the queue to the engine. */
	@Test
	public void deleteNodesPurgesDataStore() throws Exception {
		final JobTestPlan p = new JobTestPlan().save();
		String folder = p.sessions(1).getPath();
		BackupD2D d2d = new BackupD2D();
		d2d.setClientUUID(p.node.getClientUUID());
		d2d.setHostname(p.node.getClientName());
		d2d.setFullBackupDestination(folder);
		RPSDeleteNodesService.getInstance().schedule(p.store, Arrays.asList(d2d), Arrays.asList(folder));
		JobTestPlan.await("purge job", 20, new JobTestPlan.Check() {
			public boolean ok() {
				return JobTestPlan.history(51L, p.store.getDatastore_name()) != null;
			}
		});
		JJobHistory h = JobTestPlan.history(51L, p.store.getDatastore_name());
		assertEquals(p.store.getVersion(), h.getSourceDataStoreVersion());
	}
}
