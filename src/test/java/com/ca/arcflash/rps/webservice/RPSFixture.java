/*
 * Publishes the agent-facing and RPS-facing endpoints once, through EndpointHost so each client
 * port gets its own session, and writes data stores and plan files for the endpoint tests. Data
 * stores go straight to the native facade and plans straight to the policy folder as XML. Node
 * builders return registration records ready to pass to the agent endpoint, and tapePlan and
 * tapeSessions together lay out the sessions the archive-to-tape lookups are judged against.
 */
package com.ca.arcflash.rps.webservice;

import com.ca.arcflash.rps.RPSTestHome;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.service.JobTestPlan;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.webservice.WebServiceFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.UUID;

import javax.xml.bind.JAXB;

/**
 * The program's two endpoints published once per JVM on loopback ports of this group's range, and
 * data stores and plans put where the console puts them.
 */
final class RPSFixture {
	static final int D2D_PORT = 18100, RPS_PORT = 18101, CONSOLE_PORT = 18102;
	/**
	 * Guarded by the synchronized publish, so concurrent first calls publish only once.
	 */
	private static boolean published;

	static synchronized void publish() {
		if (published)
			return;
		RPSTestHome.init();
		EndpointHost.publish(url(D2D_PORT, "RPSService4D2D"), new RPSService4D2DImpl());
		EndpointHost.publish(url(RPS_PORT, RPSWebServiceFactory.RPS_SERVICE_4_RPS), new RPSService4RPSImpl());
		published = true;
	}

	static String url(int port, String service) {
		return WebServiceFactory.getServiceURL("http", "localhost", port, service);
	}

	/** An agent's client of the agent endpoint, with its own HTTP session; logged in if asked. */
	static IRPSService4D2D agent(boolean logIn) {
		publish();
		// A fresh port per call, so its log-in is separate from every other client's.
		IRPSService4D2D port = WebServiceFactory.createPort(IRPSService4D2D.class, url(D2D_PORT, "RPSService4D2D"), 0, 0);
		if (logIn)
			port.checkUserByUUID(RPSTestHome.LOGIN_UUID);
		return port;
	}

	/** A data store kept by the engine; its path is under the install folder. @return its UUID */
	static String dataStore(int maxNodeCount) {
		return dataStore(maxNodeCount, null);
	}

	/** A data store kept by the engine on a path (null: under the install folder). @return its UUID */
	static String dataStore(int maxNodeCount, String path) {
		// The random id is also written as the datastore_name, so the returned id is the store's
		// key without reading it back.
		String id = UUID.randomUUID().toString();
		if (path == null)
			path = new File(RPSTestHome.init(), "ds-" + id).getPath();
		// The shared name is \\rps\ followed by the id; the restore test expects node destinations
		// built from it, such as \\rps\ plus the id plus \restorable.
		DataStoreSettingInfo ds = JAXB.unmarshal(new StringReader("<ds><datastore_name>" + id + "</datastore_name>"
				+ "<displayName>store " + id + "</displayName><maxNodeCount>" + maxNodeCount + "</maxNodeCount>"
				+ "<dsCommSetting><storePath>" + path + "</storePath><storeSharedName>\\\\rps\\" + id
				+ "</storeSharedName><user></user><password></password></dsCommSetting></ds>"), DataStoreSettingInfo.class);
		// Any result but 0 from the engine fails the setup, and nothing waits for the store to
		// start running.
		if (RPSCommonService.getInstance().getRPSNativeFacade().DataStoreAddInstance(ds) != 0)
			throw new IllegalStateException("data store not added");
		return id;
	}

	/** Writes a plan file as the console writes it. @param settings extra XML inside rpsSettings */
	static String plan(String dataStoreUUID, String settings, String extra) throws Exception {
		String id = UUID.randomUUID().toString();
		File dir = new File(RPSConfiguration.getPolicyPath());
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, id + ".xml"));
		// The file name and id are the returned UUID, policyid is p- plus it and planUUID is plan-
		// plus it; replication is off, settings go inside rpsSettings and extra goes after it.
		out.write(("<rpsPolicy><id>" + id + "</id><policyid>p-" + id + "</policyid><name>plan " + id + "</name>"
				+ "<planUUID>plan-" + id + "</planUUID><rpsSettings><rpsDataStoreSettings><dataStoreName>" + dataStoreUUID
				+ "</dataStoreName></rpsDataStoreSettings><rpsBasicSettings/><rpsReplicationSettings><enableReplication>false"
				+ "</enableReplication></rpsReplicationSettings>" + settings + "</rpsSettings>" + extra + "</rpsPolicy>")
				.getBytes("UTF-8"));
		out.close();
		return id;
	}

	static String plan(String dataStoreUUID) throws Exception {
		// Retention 9 and daily count 5 are the values the plan-list test reads back.
		return plan(dataStoreUUID, "<rpsRetentionSettings><retentionCount>9</retentionCount></rpsRetentionSettings>",
				"<advanceSchedule><periodSchedule><daySchedule><enabled>true</enabled><retentionCount>5</retentionCount>"
						+ "</daySchedule></periodSchedule></advanceSchedule>");
	}

	/** A plan that archives its daily sessions to tape, the source set at a time. @return its UUID */
	static String tapePlan(String dataStoreUUID, long set) throws Exception {
		return plan(dataStoreUUID, "", "<archiveTotape><source><sourceItems><dailyItem><enabled>true</enabled></dailyItem>"
				+ "<configTime>" + set + "</configTime></sourceItems></source></archiveTotape>");
	}

	/** The node's backups in its data store: daily before the tape source was set, daily after, weekly (incomplete) after. */
	static void tapeSessions(String dataStoreUUID, RegisterNodeInfo n, long set) throws Exception {
		File dir = new File(RPSCommonUtil.getFullBackupDestinationPath(n.getBackupDestination(),
				RPSPolicyManager.getDataStoreSettingInfo(dataStoreUUID)));
		// Sessions 1 and 2 are dated 1000 ms before and after set, so only session 2 counts as
		// backed up after the tape source was set; session 3, 2000 ms after, differs from session
		// 2 also in its last two arguments.
		JobTestPlan.session(dir, 1, set - 1000, 1, 1);
		JobTestPlan.session(dir, 2, set + 1000, 1, 1);
		JobTestPlan.session(dir, 3, set + 2000, 4, 2);
	}

	/** A Windows agent as it registers: its login UUID encrypted as agents send it. */
	static RegisterNodeInfo node(String name, String policy) {
		RegisterNodeInfo n = new RegisterNodeInfo();
		n.setNodeName(name);
		n.setClientUUID(UUID.randomUUID().toString());
		// The login UUID is sent encrypted, and the tests read it back from the stored node as
		// login- plus the name.
		n.setLoginUUID(RPSCommonService.getInstance().getRPSNativeFacade().encryptWithEarlyVersion("login-" + name));
		n.setProtocol("http:");
		n.setPort(8014);
		n.setPolicyUUID(policy);
		n.setBackupDestination("\\\\rps\\share\\" + name);
		return n;
	}
}
