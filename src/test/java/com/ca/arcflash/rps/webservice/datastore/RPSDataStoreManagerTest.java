/*
 * Drives the RPSDataStoreManager singleton through the life of a data store: create, stop, start,
 * remove, import, modify, threshold alerts, redo after a restart, and refusal while busy. Each
 * operation only moves the store into a transitional state, and the status monitor completes it.
 * So every test calls settle after each operation before it reads the state. Settings are
 * unmarshalled from XML in the console's form, and each store gets a new UUID and a folder under
 * the per-test temporary folder.
 */
package com.ca.arcflash.rps.webservice.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.util.UUID;

import javax.xml.bind.JAXB;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ca.arcflash.rps.RPSTestHome;
import com.ca.arcflash.rps.common.RPSContext;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreHealthStatus;
import com.ca.arcflash.service.util.EmailHelper;
import com.ca.arcflash.rps.StandIns;
import stubs.servers.StandInServers;
import java.util.ArrayList;
import java.util.List;
import javax.mail.internet.MimeMessage;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreOperationElement;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;

public class RPSDataStoreManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static final RPSDataStoreManager M = RPSDataStoreManager.getInstance();

	@BeforeClass
	public static void init() {
		// If the status monitor has left, its leave flag is cleared and the monitor is started
		// again, so that settle has a monitor to drive.
		RPSTestHome.init();
		if (RPSDataStoreStatusMonitor.isLeaved) {
			RPSDataStoreStatusMonitor.leave = false;
			M.startDataStoreStatusMonitor();
		}
	}

	/** A data store setting as the console sends it. */
	static DataStoreSettingInfo setting(String id, String name, String path, String extra) {
		// The default warning threshold is "0.03"; only thresholdAlertMail passes another value.
		return setting(id, name, path, extra, "0.03");
	}

	static DataStoreSettingInfo setting(String id, String name, String path, String extra, String warn) {
		// Every argument is pasted unescaped into the XML, and extra goes in raw inside the root
		// element, so ids, names and paths must be plain XML text.
		return JAXB.unmarshal(new StringReader("<s><datastore_name>" + id + "</datastore_name><displayName>" + name
				+ "</displayName><dsCommSetting><storePath>" + path + "</storePath><warnThreshold>" + warn + "</warnThreshold>"
				+ "<errorThreshold>100</errorThreshold></dsCommSetting>" + extra + "</s>"), DataStoreSettingInfo.class);
	}

	static DataStoreOperationElement op(String id) {
		DataStoreOperationElement op = new DataStoreOperationElement();
		op.setDataStoreUUID(id);
		return op;
	}

	static long state(String id) {
		return M.getDataStoreStatus(id)[0].getDataStoreStatus().getOverallStatus();
	}

	/** Waits until the status monitor has finished the store's operation in progress. */
	static void settle(String id) throws InterruptedException {
		// Polls up to 100 times, 200 ms apart (about 20 s), and triggers a threshold retrieval on
		// each round; a cached status of -1 means no operation is in progress, and any other value
		// at the end fails the test.
		for (int i = 0; i < 100 && M.getCachedDataStoreStatus(id) != -1; i++) {
			RPSDataStoreStatusMonitor.getInstance().trigerDSThresholdRetrieving();
			Thread.sleep(200);
		}
		assertEquals("operation still in progress", -1, M.getCachedDataStoreStatus(id));
	}

	/** Create starts the store; stop, start and remove follow through the status monitor. */
	@Test
	public void createStopStartRemove() throws Exception {
		String id = UUID.randomUUID().toString();
		File dir = tmp.newFolder("store");
		M.addDataStoreInstance(setting(id, "ds1", dir.getPath(), ""));
		// Right after add the store is still STARTING; it becomes RUNNING only once the monitor
		// has finished the start.
		assertEquals(DataStoreRunningState.STARTING.getValue(), state(id));
		settle(id);
		assertEquals(DataStoreRunningState.RUNNING.getValue(), state(id));

		M.stopDataStore(op(id));
		settle(id);
		assertEquals(DataStoreRunningState.STOPPED.getValue(), state(id));
		M.startDataStore(op(id));
		settle(id);
		assertEquals(DataStoreRunningState.RUNNING.getValue(), state(id));

		M.stopDataStore(op(id));
		settle(id);
		// The store is stopped and settled before the DELETE; after it settles, the id must be
		// missing from getAllDataStores.
		M.removeDataStoreInstance(op(id), new RPSDataStoreOperationImpl(DataStoreOperation.DELETE));
		settle(id);
		assertTrue(M.getAllDataStores().toString(), !M.getAllDataStores().contains(id));
	}

	/** A stopped store's folder is imported again; a running store moves to a new folder. */
	@Test
	public void importAndModify() throws Exception {
		String id = UUID.randomUUID().toString();
		File dir = tmp.newFolder("old"), moved = new File(tmp.getRoot(), "new");
		M.addDataStoreInstance(setting(id, "ds2", dir.getPath(), ""));
		settle(id);
		M.stopDataStore(op(id));
		settle(id);
		M.removeDataStoreInstance(op(id), new RPSDataStoreOperationImpl(DataStoreOperation.DELETE));
		settle(id);

		// After removal the folder still holds the store's settings: reading them back gives the
		// same id, and importing them starts the store again.
		DataStoreSettingInfo found = M.getDataStoreInfoFromDisk(dir.getPath(), "", "", "");
		assertEquals(id, found.getDatastore_name());
		M.importDataStoreInstance(found, false, false);
		settle(id);
		assertEquals(DataStoreRunningState.RUNNING.getValue(), state(id));

		// The store is moved to a folder that does not exist yet and renamed "ds2b"; after it
		// settles, both changes are read back and the store is RUNNING again.
		DataStoreSettingInfo change = setting(id, "ds2b", moved.getPath(), "");
		IRPSDataStoreOperation modify = new RPSDataStoreOperationImpl(DataStoreOperation.MODIFY);
		modify.setDataStoreSetting(change);
		M.modifyDataStoreInstance(change, modify);
		settle(id);
		DataStoreSettingInfo now = M.getDataStoreInstance(id)[0];
		assertEquals(moved.getPath(), now.getDSCommSetting().getStorePath());
		assertEquals("ds2b", now.getDisplayName());
		assertEquals(DataStoreRunningState.RUNNING.getValue(), state(id));
	}

	/** A warning threshold reached turns the store's health yellow and mails one alert. */
	@Test
	public void thresholdAlertMail() throws Exception {
		StandIns.register();
		EmailHelper.initializeTemplateConfiguration("src/main/install/Configuration/EmailTemplates");
		String id = UUID.randomUUID().toString(), to = id + "@example.com";
		// The warning threshold is 0.9999 instead of 0.03, and the recipient address contains the
		// store's UUID, so only this store's mail is counted below.
		M.addDataStoreInstance(setting(id, "ds3", tmp.newFolder("s3").getPath(), "<emailSettings><smtp>localhost</smtp>"
				+ "<smtpPort>" + StandIns.SMTP_PORT + "</smtpPort><fromAddress>rps@example.com</fromAddress><recipients>" + to
				+ "</recipients><subject>Alert</subject><enableSettings>true</enableSettings><warningStatusEnabled>true"
				+ "</warningStatusEnabled><errorStatusEnabled>true</errorStatusEnabled></emailSettings>", "0.9999"));
		settle(id);
		settle(id);
		List<MimeMessage> got = new ArrayList<MimeMessage>();
		for (MimeMessage m : StandInServers.mail.getReceivedMessages())
			if (m.getAllRecipients()[0].toString().equals(to))
				got.add(m);
		assertEquals("one alert", 1, got.size());
		// The subject must begin with "Alert:" and end with "Warning(ds3)".
		assertTrue(got.get(0).getSubject(), got.get(0).getSubject().matches("Alert:.*Warning\\(ds3\\)"));
		assertEquals(DataStoreHealthStatus.YELLOW, M.getDataStoreHealthStatus(id));
	}

	/** An operation left unfinished by a stop of the service is done at the next start. */
	@Test
	public void unfinishedRemoveRedoneAfterRestart() throws Exception {
		String id = UUID.randomUUID().toString();
		M.addDataStoreInstance(setting(id, "ds4", tmp.newFolder("s4").getPath(), ""));
		settle(id);
		// Writes a map that holds only this store, in DELETING state with a DELETE operation, to
		// the manager's configuration file; the redo run then carries out that delete.
		RPSDataStoreSerializedInfo left = new RPSDataStoreSerializedInfo();
		left.dsState = DataStoreRunningState.DELETING;
		left.dsOperation = DataStoreOperation.DELETE;
		RPSDataStoreSerializedMap map = new RPSDataStoreSerializedMap();
		map.getRPSDataStoreSerializedMap().put(id, left);
		RPSContext.newInstance(RPSDataStoreSerializedMap.class).serializedToDisk(map, RPSDataStoreManager.GetConfigurationFile());

		ReDoSerializedDataStoreOperationManager.getInstance().StartReDoSerializedDataStoreOperation();
		settle(id);
		assertTrue(!M.getAllDataStores().contains(id));
	}

	/** Start and stop are refused while another operation on the store is in progress. */
	@Test
	public void operationInProgressBlocksOthers() throws Exception {
		String id = UUID.randomUUID().toString();
		M.addDataStoreInstance(setting(id, "ds5", tmp.newFolder("s5").getPath(), ""));
		// No settle comes before the stop, so the start is still running and the stop is refused
		// with RPS_DATASTORE_START_ON_PROGRESS; after settling, a start of an unknown UUID is
		// refused with RPS_DATASTORE_INSTANCE_NOT_EXISTS.
		try {
			M.stopDataStore(op(id));
			fail("stop during start");
		} catch (javax.xml.ws.soap.SOAPFaultException e) {
			assertEquals(com.ca.arcflash.webservice.FlashServiceErrorCode.RPS_DATASTORE_START_ON_PROGRESS, e.getFault().getFaultCode());
		}
		settle(id);
		try {
			M.startDataStore(op(UUID.randomUUID().toString()));
			fail("start of an unknown store");
		} catch (javax.xml.ws.soap.SOAPFaultException e) {
			assertEquals(com.ca.arcflash.webservice.FlashServiceErrorCode.RPS_DATASTORE_INSTANCE_NOT_EXISTS, e.getFault().getFaultCode());
		}
	}
}
