package com.ca.arcflash.rps.webservice;

import com.ca.arcflash.rps.RPSTestHome;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.webservice.WebServiceFactory;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArgWithSourceInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.xml.bind.JAXB;
import javax.xml.ws.Endpoint;

import stubs.servers.Agent;
import stubs.servers.Linux;

/**
 * The bed the job tests run on, set up once per JVM: the agent endpoint published on loopback
 * (port 18201), the agent's services (18202) and the Linux backup server (18203) as stand-ins that
 * send their job monitors back to it, a data store with a plan, and a node registered to both.
 */
public final class JobBed {
	public static final int RPS = 18201, AGENT = 18202, LINUX = 18203;
	public static final String AGENT_UUID = "agent-" + UUID.randomUUID();
	public static String dataStore, plan;
	/**
	 * Set last in init, so a null client also means init has not finished and will run again.
	 */
	private static IRPSService4D2D client;

	private JobBed() {
	}

	public static synchronized void init() throws Exception {
		if (client != null)
			return;
		RPSTestHome.init();
		String rps = "http://localhost:" + RPS + WebServiceFactory.SERVICES_PATH + "RPSService4D2D";
		System.setProperty("stubs.rps.url", rps);
		System.setProperty("stubs.rps.uuid", RPSTestHome.LOGIN_UUID);
		System.setProperty("stubs.agent.uuid", AGENT_UUID);
		System.setProperty("stubs.linux.uuid", AGENT_UUID);
		System.setProperty("stubs.job.seconds", "2");
		// EndpointHost gives the endpoint a session, and the log-in at the end of init is tied to
		// that session.
		EndpointHost.publish(rps, new RPSService4D2DImpl());
		String agent = "http://localhost:" + AGENT + WebServiceFactory.SERVICES_PATH;
		Endpoint.publish(agent + WebServiceFactory.FLASH_SERVICE, new Agent.Flash());
		Endpoint.publish(agent + "IAssuredRecoveryService", new Agent.Ar());
		Endpoint.publish(agent + "IInstantVMService", new Agent.Ivm());
		Endpoint.publish(agent + "IVirtualStandbyService", new Agent.Vsb());
		Endpoint.publish("http://localhost:" + LINUX + WebServiceFactory.SERVICES_PATH + "LinuximagingService", new Linux());

		// Started before the first data store is added, since newDataStore waits for the store's
		// status to read running.
		RPSDataStoreManager.getInstance().startDataStoreStatusMonitor();
		dataStore = newDataStore(2);
		plan = newPlan(dataStore);
		client = WebServiceFactory.createPort(IRPSService4D2D.class, rps, 0, 0);
		// Logs in this client's session; every caller of rps() shares it.
		client.checkUserByUUID(RPSTestHome.LOGIN_UUID);
	}

	/** A logged-in client of the agent endpoint. */
	public static IRPSService4D2D rps() throws Exception {
		init();
		return client;
	}

	/** A new data store running jobs of a type at most maxJobs at a time. @return its UUID */
	public static String newDataStore(int maxJobs) throws Exception {
		RPSTestHome.init();
		File dir = new File(RPSTestHome.init(), "ds-" + UUID.randomUUID());
		// maxJobs goes into maxNodeCount, and the store lives in its own ds- folder under the test
		// home.
		DataStoreSettingInfo ds = JAXB.unmarshal(new StringReader("<ds><displayName>" + dir.getName()
				+ "</displayName><maxNodeCount>" + maxJobs + "</maxNodeCount><dsCommSetting><storePath>" + dir
				+ "</storePath></dsCommSetting></ds>"), DataStoreSettingInfo.class);
		// The id is read back from the added instance, so it is whatever name the manager gave the
		// store.
		final String id = RPSDataStoreManager.getInstance().addDataStoreInstance(ds).getDatastore_name();
		// Gives up after await's 20 s and throws rather than return a store that is not running.
		if (!await(new Callable<Boolean>() {
			public Boolean call() {
				return RPSDataStoreManager.getInstance().getDataStoreStatus(id)[0].getDataStoreStatus()
						.getOverallStatus() == DataStoreRunningState.RUNNING.getValue();
			}
		}))
			throw new IllegalStateException("data store not running");
		return id;
	}

	/** A plan file backing up to the data store, as the console leaves it (with its advance schedule). @return its UUID */
	public static String newPlan(String dataStore) throws Exception {
		return newPlan(dataStore, false);
	}

	/** A plan, with catalogs of its backups or not. @return its UUID */
	public static String newPlan(String dataStore, boolean catalog) throws Exception {
		String id = UUID.randomUUID().toString();
		File dir = new File(RPSConfiguration.getPolicyPath());
		dir.mkdirs();
		// The plan's file name, id and planUUID are all the same UUID.
		FileWriter w = new FileWriter(new File(dir, id + ".xml"));
		w.write("<rpsPolicy><id>" + id + "</id><name>plan " + id + "</name><planUUID>" + id
				+ "</planUUID><rpsSettings><rpsBasicSettings><enableCatalogGenerating>" + catalog
				+ "</enableCatalogGenerating></rpsBasicSettings><rpsReplicationSettings/><rpsRetentionSettings><retentionCount>7"
				+ "</retentionCount></rpsRetentionSettings><rpsDataStoreSettings><dataStoreName>" + dataStore
				+ "</dataStoreName></rpsDataStoreSettings></rpsSettings><advanceSchedule><periodSchedule><daySchedule/><weekSchedule/>"
				+ "<monthSchedule/></periodSchedule></advanceSchedule></rpsPolicy>");
		w.close();
		return id;
	}

	/** Registers a new agent node (Linux or not) to the plan through the endpoint. @return its UUID */
	public static String newNode(String plan, boolean linux) throws Exception {
		RegisterNodeInfo n = new RegisterNodeInfo();
		String uuid = UUID.randomUUID().toString();
		n.setClientUUID(uuid);
		n.setNodeName("localhost");
		n.setProtocol("http:");
		n.setPort(linux ? LINUX : AGENT);
		n.setLoginUUID(AGENT_UUID);
		n.setLinuxNode(linux);
		n.setPolicyUUID(plan);
		n.setBackupDestination("localhost[" + uuid + "]"); // the node's folder, as an agent names it
		// Anything but 0 means the registration was refused.
		if (rps().RegisterD2DToRPS(n) != 0)
			throw new IllegalStateException("node not registered");
		return uuid;
	}

	/** Fills in the node, plan and data store of a job argument as the agent sends it. */
	public static <T extends BaseJobArgWithSourceInfo> T arg(T a, String node, long type, long jobId) {
		a.setD2dServerUUID(node);
		a.setD2dServerName("localhost");
		a.setLocalD2DName("localhost");
		a.setLocalD2DPort(AGENT);
		a.setLocalD2DProtocol("http:");
		a.setD2dLoginUUID(AGENT_UUID);
		a.setDataStoreUUID(dataStore);
		a.setPolicyUUID(plan);
		a.setJobType(type);
		a.setJobId(jobId);
		return a;
	}

	/** Waits up to 20 s for a condition. */
	public static boolean await(Callable<Boolean> c) throws Exception {
		// 200 checks 100 ms apart give the 20 s; the condition runs before each sleep, a null
		// answer counts as false and an exception ends the wait.
		for (int i = 0; i < 200; i++) {
			if (Boolean.TRUE.equals(c.call()))
				return true;
			Thread.sleep(100);
		}
		return false;
	}
}
