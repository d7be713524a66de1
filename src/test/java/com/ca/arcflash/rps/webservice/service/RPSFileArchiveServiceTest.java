/*
 * Drives a manual file archive of one node end to end, then browses what it wrote. The helper
 * archive builds a plan whose extra XML sends archives to a fresh drive folder and gives the node
 * two sessions, with a 5-byte data.bin in the first. It schedules the manual job and waits until
 * the first session's archived folder holds two entries and a type-70 history row exists. Both
 * tests call it first. One then inspects the destination through the file system and history, the
 * other through the RPSService4D2DImpl browse calls.
 */
package com.ca.arcflash.rps.webservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.ca.arcflash.rps.RPSTestHome;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.webservice.RPSService4D2DImpl;
import com.ca.arcflash.rps.webservice.data.ManualFilecopyItem;
import com.ca.arcflash.webservice.data.archive.ArchiveDestinationConfig;
import com.ca.arcflash.webservice.data.archive.ArchiveDestinationVolumeConfig;
import com.ca.arcflash.webservice.data.catalog.ArchiveCatalogItem;

/** File archive of a node's sessions to the plan's drive destination; browsing what it wrote. */
public class RPSFileArchiveServiceTest {
	/** Runs a manual file archive of the plan's node (two sessions) to a new drive destination. @return the destination */
	private static File archive(final JobTestPlan p) throws Exception {
		// Named by the plan id so each plan gets its own destination; the catalog path is the same
		// folder with a -catalog suffix.
		File dest = RPSTestHome.file("archive-" + p.id);
		p.extra = "<fileArchiveConfiguration><strArchiveToDrivePath>" + dest.getPath() + "</strArchiveToDrivePath>"
				+ "<strCatalogPath>" + dest.getPath() + "-catalog</strCatalogPath><bArchiveAfterBackup>true</bArchiveAfterBackup>"
				+ "<bArchiveToDrive>true</bArchiveToDrive></fileArchiveConfiguration>";
		File node = p.save().sessions(2);
		JobTestPlan.session(node, 1, System.currentTimeMillis(), 1, 0);
		// Five zero bytes, so the browse test can check an archived file size of 5.
		Files.write(new File(node, "S0000000001/data.bin").toPath(), new byte[5]);
		ManualFilecopyItem item = new ManualFilecopyItem();
		item.setPolicyUUID(p.id);
		item.setNodeUUID(p.node.getClientUUID());
		RPSFileArchiveService.getInstance().scheduleManualJob(item);
		// The archive lands under the destination with the node's host folder appended and the
		// session folder name kept; the two entries awaited are data.bin and session.txt, as
		// archiveBrowse lists them.
		final File archived = new File(RPSCommonUtil.appendHostNameToDestination(dest.getPath(), p.node.getBackupDestination()),
				"S0000000001");
		JobTestPlan.await("file archive", 30, new JobTestPlan.Check() {
			public boolean ok() {
				String[] files = archived.list();
				return files != null && files.length == 2 && JobTestPlan.history(70L, p.store.getDatastore_name()) != null;
			}
		});
		return dest;
	}

	/** A manual file archive runs through the queue and archives the node's oldest recovery point. */
	@Test
	public void fileArchiveRuns() throws Exception {
		JobTestPlan p = new JobTestPlan();
		File archived = new File(RPSCommonUtil.appendHostNameToDestination(archive(p).getPath(), p.node.getBackupDestination()),
				"S0000000001");
		assertEquals(p.policy.getPlanUUID(), JobTestPlan.history(70L, p.store.getDatastore_name()).getPlanUUID());
		// Only S0000000001 sits in the host folder: one job archived a single session although the
		// node has two.
		assertEquals(1, archived.getParentFile().list().length);
	}

	/** The browse of the destination lists the node's archived session as its volume and the session's files; a missing destination is refused. */
	@Test
	public void archiveBrowse() throws Exception {
		JobTestPlan p = new JobTestPlan();
		String dest = archive(p).getPath(), host = p.node.getClientName();
		RPSService4D2DImpl rps = new RPSService4D2DImpl();
		ArchiveDestinationConfig drive = new ArchiveDestinationConfig();
		drive.setbArchiveToDrive(true);
		// generateBackupInfoDB returns true for the host folder the archive wrote and false for a
		// path that does not exist; a missing destination also yields an empty volume array rather
		// than an exception.
		assertTrue(rps.generateBackupInfoDB(RPSCommonUtil.appendHostNameToDestination(dest, p.node.getBackupDestination()), "", ""));
		assertFalse(rps.generateBackupInfoDB(dest + "-missing", "", ""));
		assertEquals(0, rps.getArchiveDestinationItems(dest + "-missing", "", "", host, drive).length);

		// Browsing from the destination root with the node's host name finds the session as one
		// volume whose two children are its two files.
		ArchiveDestinationVolumeConfig[] volumes = rps.getArchiveDestinationItems(dest, "", "", host, drive);
		assertEquals(1, volumes.length);
		assertEquals("S0000000001", volumes[0].getDisplayName());
		assertEquals(2, volumes[0].getChildrenCount());
		// Items come back as data.bin then session.txt, and the first item's first file version
		// carries the 5 bytes written in archive.
		ArchiveCatalogItem[] items = rps.getAllArchiveCatalogItems(dest, "", "", host, drive, "S0000000001", "");
		assertEquals("data.bin", items[0].getName());
		assertEquals(5, items[0].getfileVersionsList()[0].getFileSize());
		assertEquals("session.txt", items[1].getName());
		assertEquals(2, rps.getArchiveCatalogItemsCount(dest, "", "", host, drive, "S0000000001", ""));
		// With the arguments 1 and 5 the first returned item is session.txt, the second of the
		// two, so this listing skips data.bin.
		assertEquals("session.txt", rps.getArchiveCatalogItems(dest, "", "", host, drive, "S0000000001", "", 1, 5)[0].getName());
	}
}
