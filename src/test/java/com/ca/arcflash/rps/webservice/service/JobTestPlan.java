/*
 * Builds the fixtures the service tests run jobs against. The constructor unmarshals a data store
 * from XML, adds it through RPSDataStoreManager and blocks until it runs. save() then writes a
 * plan XML to the policy folder, loads it through RPSPolicyManager and registers one node. Callers
 * change the settings, extra, schedule and period strings, or preset node, between construction
 * and save(). Static helpers create session folders, find job history rows, and poll a Check until
 * it holds or throw an AssertionError on timeout.
 */
package com.ca.arcflash.rps.webservice.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.jni.common.JJobHistoryFilterCol;
import com.ca.arcflash.rps.RPSTestHome;
import com.ca.arcflash.service.jni.CommonNativeInstance;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.common.RPSDataStoreInfo;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreOperationElement;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;

/**
 * A data store made through RPSDataStoreManager, a plan file in the policy folder as the console
 * places it, and one node registered to the plan: what the scheduled jobs start from.
 */
public class JobTestPlan {
	/**
	 * Loaded by every save(); null until the first one.
	 */
	public RPSPolicy policy;
	/**
	 * The data store as RPSDataStoreManager returned it; set by the constructor.
	 */
	public DataStoreSettingInfo store;
	public RPSDataStoreInfo dsInfo;
	/**
	 * node and dsInfo are filled by the first save() that finds node null.
	 */
	public RPSD2DServerInfo node;

	/** Extra XML for the plan's rpsSettings, for the plan itself, for its advanceSchedule and its periodSchedule. */
	public String settings = "", extra = "", schedule = "", period = "<daySchedule/><weekSchedule/><monthSchedule/>";
	/**
	 * id is both the plan file name (id + ".xml") and the policy id nodes register with; planUUID
	 * is written as a separate element.
	 */
	public final String id = UUID.randomUUID().toString(), planUUID = UUID.randomUUID().toString();

	/** A plan (not yet saved) on a new running data store. */
	public JobTestPlan() throws Exception {
		RPSTestHome.init();
		// This uuid is both the store's datastore_name and its folder name under stores/; the
		// display name uses its first 8 characters.
		String uuid = UUID.randomUUID().toString();
		File dir = RPSTestHome.file("stores/" + uuid);
		dir.mkdirs();
		String xml = "<ds><datastore_name>" + uuid + "</datastore_name><displayName>ds-" + uuid.substring(0, 8)
				+ "</displayName><maxNodeCount>4</maxNodeCount><dsCommSetting><storePath>" + dir.getPath() + "</storePath></dsCommSetting></ds>";
		// Unmarshalling with a declared type means the <ds> root name need not match the class's
		// own root element.
		store = JAXBContext.newInstance(DataStoreSettingInfo.class).createUnmarshaller()
				.unmarshal(new StreamSource(new StringReader(xml)), DataStoreSettingInfo.class).getValue();
		// The manager's returned instance replaces the local one, so later getters read what the
		// manager holds.
		store = RPSDataStoreManager.getInstance().addDataStoreInstance(store);
		// the status monitor the program starts moves the store from STARTING to RUNNING
		RPSDataStoreManager.getInstance().startDataStoreStatusMonitor();
		// Uses the first entry of the status array and fails after 30 seconds if the overall
		// status never reaches RUNNING.
		await("data store to run", 30, new Check() {
			public boolean ok() {
				return RPSDataStoreManager.getInstance().getDataStoreStatus(store.getDatastore_name())[0].getDataStoreStatus()
						.getOverallStatus() == DataStoreRunningState.RUNNING.getValue();
			}
		});
	}

	/** Writes the plan file and, the first time, registers a new node to it. */
	public JobTestPlan save() throws Exception {
		File dir = new File(RPSConfiguration.getPolicyPath());
		dir.mkdirs();
		// settings goes inside rpsSettings after the retention count of 3, schedule goes ahead of
		// periodSchedule inside advanceSchedule, and extra goes after advanceSchedule.
		String xml = "<rpsPolicy><id>" + id + "</id><name>plan-" + id.substring(0, 8) + "</name><planUUID>" + planUUID
				+ "</planUUID><rpsSettings><rpsBasicSettings/><rpsDataStoreSettings><dataStoreName>" + store.getDatastore_name()
				+ "</dataStoreName><dataStoreDisplayName>" + store.getDisplayName() + "</dataStoreDisplayName></rpsDataStoreSettings>"
				+ "<rpsRetentionSettings><retentionCount>3</retentionCount></rpsRetentionSettings>" + settings
				+ "</rpsSettings><advanceSchedule>" + schedule + "<periodSchedule>" + period
				+ "</periodSchedule></advanceSchedule>" + extra + "</rpsPolicy>";
		// Written as UTF-8 and closed before getRPSPolicy reads it, so the manager sees the whole
		// file.
		Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, id + ".xml")), "UTF-8");
		w.write(xml);
		w.close();
		policy = RPSPolicyManager.getInstance().getRPSPolicy(id);
		// Registration happens only while node is null. Saving again just rewrites the plan, and a
		// caller that presets node skips registration entirely.
		if (node == null) {
			RegisterNodeInfo info = new RegisterNodeInfo();
			info.setClientUUID(UUID.randomUUID().toString());
			info.setNodeName("node-" + info.getClientUUID().substring(0, 8));
			info.setPolicyUUID(id);
			// The backup destination equals the node name, so the node's folder in the store is
			// named after it.
			info.setBackupDestination(info.getNodeName());
			info.setProtocol("http:");
			info.setLoginUUID(UUID.randomUUID().toString());
			info.setPort(8014);
			// A nonzero registerD2D result throws, so node is never left null after a successful
			// save.
			if (RPSCommonFunction.getInstance().GetRPSRole().registerD2D(info) != 0)
				throw new IllegalStateException("node not registered");
			node = RPSCommonFunction.getInstance().GetRPSRole().getD2D(store.getDatastore_name(), info.getClientUUID());
			dsInfo = RPSCommonFunction.getInstance().GetRPSRole().getDataStoreInfoByUUID(store.getDatastore_name());
		}
		return this;
	}

	/** Stops the plan's data store as the console does and waits until it no longer runs. */
	public JobTestPlan stop() throws Exception {
		DataStoreOperationElement op = new DataStoreOperationElement();
		op.setDataStoreUUID(store.getDatastore_name());
		RPSDataStoreManager.getInstance().stopDataStore(op);
		// Any overall status other than RUNNING counts as stopped.
		await("data store to stop", 30, new Check() {
			public boolean ok() {
				return RPSDataStoreManager.getInstance().getDataStoreStatus(store.getDatastore_name())[0].getDataStoreStatus()
						.getOverallStatus() != DataStoreRunningState.RUNNING.getValue();
			}
		});
		return this;
	}

	/** The node's folder in the data store, with n sessions in it as backups leave them. */
	public File sessions(int n) {
		// Creates S0000000001 up to S000000000n under the node's destination in the store; for n =
		// 0 it creates nothing and still returns the folder.
		File dir = new File(RPSCommonUtil.getFullBackupDestinationPath(node.getBackupDestination(), store));
		for (int i = 1; i <= n; i++)
			new File(dir, "S000000000" + i).mkdirs();
		return dir;
	}

	/** A session folder (S<n>) of a node's folder as a backup leaves it: session.txt with the backup's time, status and period flag. */
	public static void session(File nodeDir, int n, long time, int status, int period) throws Exception {
		// %010d pads the number to ten digits, so n = 3 gives S0000000003.
		File dir = new File(nodeDir, String.format("S%010d", n));
		dir.mkdirs();
		Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, "session.txt")), "UTF-8");
		// One key=value per line, each ending in a newline, for time, status and period.
		w.write("time=" + time + "\nstatus=" + status + "\nperiod=" + period + "\n");
		w.close();
	}

	/** The newest job history row the engine keeps for a job type on a data store, or null. */
	public static JJobHistory history(long jobType, String dataStore) {
		// Scans the rows in the order getJobHistory returns them and returns the first with the
		// job type and source data store; dataStore must be non-null.
		for (JJobHistory h : CommonNativeInstance.getICommonNative().getJobHistory(0, 0, new JJobHistoryFilterCol())
				.getJobHistories())
			if (h.getJobType() == jobType && dataStore.equals(h.getSourceDataStoreUUID()))
				return h;
		return null;
	}

	/** Waits until the check holds, or fails after the given seconds. */
	public static void await(String what, int seconds, Check check) throws Exception {
		// The deadline is in milliseconds, and the 1000L keeps the product a long. The check runs
		// before each deadline test, so a check that holds at once never sleeps.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(200);
		}
	}

	/**
	 * ok may throw; the exception passes out of await and fails the calling test.
	 */
	public interface Check {
		boolean ok() throws Exception;
	}
}
