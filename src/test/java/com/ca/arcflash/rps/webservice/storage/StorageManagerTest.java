/*
 * Checks that StorageManager creates a volume and a data store only for a server the cloud console
 * manages, and removes both again. managedByCloud saves a console registration with the managed
 * flag on or off. request builds a 2048 MB volume request for a data store id and org-1. The
 * create test checks the volume list file, the resolved store path and the cloud hybrid record,
 * then waits for the store to run before deleting it. It then polls until the store and its record
 * are gone. The other test expects -1 with no volume list change.
 */
package com.ca.arcflash.rps.webservice.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import javax.xml.bind.JAXB;

import org.junit.Test;

import com.ca.arcflash.rps.RPSTestHome;
import com.ca.arcflash.rps.StandIns;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.registration.RPSRegistration;
import com.ca.arcflash.webservice.cloudconsole.data.request.VolumeCreationRequest;
import com.ca.arcflash.webservice.cloudconsole.data.request.VolumeDeletionRequest;
import com.ca.arcflash.webservice.cloudconsole.data.response.VolumeCreationResponse;

public class StorageManagerTest {
	static {
		// Set before the class is used, so the port is in place for every test in it.
		System.setProperty("rps.test.port", "18800");
	}

	/**
	 * The registration differs between the two tests only in the argument that yes is passed as.
	 */
	static void managedByCloud(boolean yes) throws Exception {
		StandIns.register();
		RPSRegistration.getInstance().SaveRPSRegInfo2XML(StandIns.CONSOLE_UUID, "localhost",
				StandIns.CONSOLE + "/management/services/EdgeCM4D2D?wsdl", "en", "rps", StandIns.CONSOLE, true, null, true, yes,
				"site-1", "site-secret", StandIns.CONSOLE);
	}

	static VolumeCreationRequest request(String id) {
		return JAXB.unmarshal(new StringReader("<r><dataStoreId>" + id + "</dataStoreId><organizationId>org-1</organizationId>"
				+ "<volumeSizeInMB>2048</volumeSizeInMB></r>"), VolumeCreationRequest.class);
	}

	/**
	 * Yields "" when the file does not exist, so a before-and-after comparison also works on a
	 * fresh home.
	 */
	static String text(String nameUnderHome) throws Exception {
		File f = RPSTestHome.file(nameUnderHome);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/**
	 * Marshals the response to XML so its return value can be checked as text.
	 */
	static String xml(Object o) {
		StringWriter w = new StringWriter();
		JAXB.marshal(o, w);
		return w.toString();
	}

	/** A cloud hybrid store gets a volume of the disk pool with a free drive letter and a data store on it;
	 * deleting it stops and removes the data store, then the volume. */
	@Test
	public void createAndDeleteCloudHybridStore() throws Exception {
		managedByCloud(true);
		// the status monitor the program starts moves a new data store from STARTING to RUNNING
		RPSDataStoreManager.getInstance().startDataStoreStatusMonitor();
		String id = UUID.randomUUID().toString();
		DataStoreSettingInfo ds = JAXB.unmarshal(new StringReader("<ds><datastore_name>" + id + "</datastore_name><displayName>hybrid "
				+ id + "</displayName><maxNodeCount>4</maxNodeCount><dsCommSetting><storePath>" + RPSTestHome.init().getPath()
				+ "/vol-{$driverLetter$}-" + id + "</storePath></dsCommSetting></ds>"), DataStoreSettingInfo.class);
		VolumeCreationResponse r = StorageManager.getInstance().createVolumeAndDataStore(request(id), ds);
		assertEquals(0, r.getRetValue());
		assertEquals("F", r.getVolumeLabel());
		// Each volume line is guid|first 10 characters of the id without hyphens|drive|size in MB.
		// For an id starting "1234abcd-5678", that middle part is 1234abcd56, and the drive and
		// size read F:\ and 2048.
		assertTrue(text("volumes.txt").contains(r.getVolumeGuid() + "|" + id.replace("-", "").substring(0, 10) + "|F:\\|2048"));
		// With F assigned, the placeholder is replaced, giving home/vol-F-id as the store path.
		assertEquals(RPSTestHome.init().getPath() + "/vol-F-" + id,
				RPSDataStoreManager.getInstance().getDataStoreInstance(id)[0].getDSCommSetting().getStorePath());
		String record = new String(Files.readAllBytes(new File(RPSConfiguration.getConfigurationPath(), "cloudHybridList.xml").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(record, record.contains(r.getVolumeGuid()) && record.contains("organization_id=\"org-1\""));

		// Waits up to 150 polls of 200 ms, about 30 seconds, for the store to reach RUNNING before
		// deleting it.
		for (int i = 0; i < 150 && RPSDataStoreManager.getInstance().getDataStoreStatus(id)[0].getDataStoreStatus()
				.getOverallStatus() != DataStoreRunningState.RUNNING.getValue(); i++)
			Thread.sleep(200);

		VolumeDeletionRequest del = new VolumeDeletionRequest();
		del.setDataStoreId(id);
		assertTrue(xml(StorageManager.getInstance().deleteDataStoreAndVolume(del)).contains("<retValue>0</retValue>"));
		// The volume line is gone as soon as deletion returns, while the data store removal is
		// still being finished.
		assertFalse(text("volumes.txt").contains(r.getVolumeGuid()));
		// the status monitor finishes the removal
		for (int i = 0; i < 150 && RPSDataStoreManager.getInstance().getAllDataStores().contains(id); i++)
			Thread.sleep(200);
		assertFalse(RPSDataStoreManager.getInstance().getAllDataStores().contains(id));
		assertFalse(new String(Files.readAllBytes(new File(RPSConfiguration.getConfigurationPath(), "cloudHybridList.xml").toPath()),
				StandardCharsets.UTF_8).contains(r.getVolumeGuid()));
	}

	/** A server the cloud console does not manage makes no volume. */
	@Test
	public void onlyWhenManagedByCloud() throws Exception {
		managedByCloud(false);
		String before = text("volumes.txt");
		// An unmanaged server gets -1 and leaves the volume list exactly as it was.
		assertEquals(-1, StorageManager.getInstance().createVolume(request(UUID.randomUUID().toString())).getRetValue());
		assertEquals(before, text("volumes.txt"));
	}
}
