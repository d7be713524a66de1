package com.ca.arcflash.rps.webservice.service;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import com.ca.arcflash.rps.RPSTestHome;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.webservice.data.ManualFilecopyItem;

/** J22: file archive of a node's sessions to the plan's drive destination. */
public class RPSFileArchiveServiceTest {
	/** J22: a manual file archive runs through the queue and archives the node's oldest recovery point. */
	@Test
	public void fileArchiveRuns() throws Exception {
		final JobTestPlan p = new JobTestPlan();
		File dest = RPSTestHome.file("archive-" + p.id);
		p.extra = "<fileArchiveConfiguration><strArchiveToDrivePath>" + dest.getPath() + "</strArchiveToDrivePath>"
				+ "<strCatalogPath>" + dest.getPath() + "-catalog</strCatalogPath><bArchiveAfterBackup>true</bArchiveAfterBackup>"
				+ "<bArchiveToDrive>true</bArchiveToDrive></fileArchiveConfiguration>";
		p.save().sessions(2);
		ManualFilecopyItem item = new ManualFilecopyItem();
		item.setPolicyUUID(p.id);
		item.setNodeUUID(p.node.getClientUUID());
		RPSFileArchiveService.getInstance().scheduleManualJob(item);
		final File archived = new File(RPSCommonUtil.appendHostNameToDestination(dest.getPath(), p.node.getBackupDestination()),
				"S0000000001");
		JobTestPlan.await("file archive", 30, new JobTestPlan.Check() {
			public boolean ok() {
				return archived.isDirectory() && JobTestPlan.history(70L, p.store.getDatastore_name()) != null;
			}
		});
		assertEquals(p.policy.getPlanUUID(), JobTestPlan.history(70L, p.store.getDatastore_name()).getPlanUUID());
		assertEquals(1, archived.getParentFile().list().length);
	}
}
