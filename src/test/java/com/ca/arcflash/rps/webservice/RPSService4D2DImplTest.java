/*
 * Calls the agent endpoint the way agents do, through JAX-WS ports with their own HTTP sessions,
 * against one data store and plan created before all tests. Most tests log in, register nodes or
 * read plans through the port. They then check the RPS side directly through the role from
 * RPSCommonFunction or through the job monitor service. Some tests leave nodes and files behind,
 * so each test shares the store and plan with whatever ran before it.
 */
package com.ca.arcflash.rps.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.arcflash.listener.service.event.FlashEvent;
import com.ca.arcflash.listener.service.event.JobEvent;
import com.ca.arcflash.listener.service.event.JobEventArg;
import com.ca.arcflash.rps.RPSTestHome;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.rps.webservice.service.RPSJobMonitorService;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.restore.RpsPolicy4D2DRestore;
import com.ca.arcflash.webservice.data.restore.BackupD2D;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.ws.soap.SOAPFaultException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The agent endpoint as agents call it: published on loopback, through a JAX-WS port with its session. */
public class RPSService4D2DImplTest {
	/**
	 * Set once in setUp: a store taking up to 4 nodes, and a plan on it with retention 9 and daily
	 * count 5.
	 */
	private static String ds, plan;

	@BeforeClass
	public static void setUp() throws Exception {
		RPSFixture.publish();
		ds = RPSFixture.dataStore(4);
		plan = RPSFixture.plan(ds);
	}

	/**
	 * The fault code reaches the client as the SOAP fault's code string and is compared against
	 * the constant's text.
	 */
	private static void assertFault(String code, Runnable call) {
		try {
			call.run();
			fail("no fault");
		} catch (SOAPFaultException e) {
			assertEquals(code, e.getFault().getFaultCode());
		}
	}

	/** The registered node of this store with a client UUID, or null. */
	private static BackupD2D listed(IRPSService4D2D agent, String store, String uuid) {
		// A null list is treated like an empty one.
		List<BackupD2D> nodes = agent.getRegistedNode4AssuredRecovery(store);
		if (nodes != null)
			for (BackupD2D n : nodes)
				if (n.getClientUUID().equals(uuid))
					return n;
		return null;
	}

	/** A session logs in by the server's UUID; calls behind checkSession are refused before. */
	@Test
	public void callsNeedLogInByServerUUID() {
		final IRPSService4D2D agent = RPSFixture.agent(false);
		Runnable call = new Runnable() {
			public void run() {
				agent.getRPSPolicySummaries(null);
			}
		};
		assertFault(FlashServiceErrorCode.Common_NotLoggedIn, call);
		// A wrong UUID is refused with its own code, and the session stays logged out afterwards.
		assertFault(FlashServiceErrorCode.Common_LoginFailed, new Runnable() {
			public void run() {
				agent.checkUserByUUID("not-" + RPSTestHome.LOGIN_UUID);
			}
		});
		assertFault(FlashServiceErrorCode.Common_NotLoggedIn, call);
		assertEquals(0, agent.checkUserByUUID(RPSTestHome.LOGIN_UUID));
		call.run();
		// the log-in holds for its own session only
		final IRPSService4D2D other = RPSFixture.agent(false);
		assertFault(FlashServiceErrorCode.Common_NotLoggedIn, new Runnable() {
			public void run() {
				// handleD2DIPChange sits behind the same session check.
				other.handleD2DIPChange("x", Arrays.asList("10"));
			}
		});
	}

	/** Register one and a list, assign a plan to a node that came without, IP change, unregister. */
	@Test
	public void registerAssignAndUnregisterNodes() {
		IRPSService4D2D agent = RPSFixture.agent(true);
		// Only a carries the plan; b, c and d come without one.
		RegisterNodeInfo a = RPSFixture.node("agent-a", plan), b = RPSFixture.node("agent-b", null);
		RegisterNodeInfo c = RPSFixture.node("agent-c", null), d = RPSFixture.node("agent-d", null);
		assertEquals(0, agent.RegisterD2DToRPS(a));
		BackupD2D la = listed(agent, ds, a.getClientUUID());
		assertEquals("agent-a", la.getHostname());

		// The IP list is kept as sent, order included.
		agent.handleD2DIPChange(a.getClientUUID(), Arrays.asList("192.0.2.7", "a.example"));
		assertEquals(Arrays.asList("192.0.2.7", "a.example"),
				RPSCommonFunction.getInstance().GetRPSRole().getD2D(ds, a.getClientUUID()).getD2dIPList());

		assertEquals(0, agent.RegisterD2DToRPS(b));
		assertNull("without a plan a node waits", listed(agent, ds, b.getClientUUID()));
		assertEquals(0, agent.assignPolicyToD2D(b.getClientUUID(), plan));
		assertNotNull(listed(agent, ds, b.getClientUUID()));

		assertEquals(0, agent.RegisterD2DListToPolicy(Arrays.asList(c, d), plan));
		// c and d were registered as a batch to the plan, and c is stored with that plan and its
		// login UUID in plain form although it was sent encrypted.
		RPSD2DServerInfo rc = RPSCommonFunction.getInstance().GetRPSRole().getD2D(ds, c.getClientUUID());
		assertEquals(plan, rc.GetPolicyUUID());
		assertEquals("login-agent-c", rc.GetLoginUUID());
		assertNotNull(listed(agent, ds, d.getClientUUID()));

		assertEquals(0, agent.UnRegisterD2DFromRPS(a));
		assertNull(listed(agent, ds, a.getClientUUID()));
		assertEquals(0, agent.UnRegisterD2DListFromRPS(Arrays.asList(c, d)));
		assertNull(listed(agent, ds, c.getClientUUID()));
		assertNull(listed(agent, ds, d.getClientUUID()));
		// b, registered on its own and assigned a plan later, is untouched by the other removals.
		assertNotNull(listed(agent, ds, b.getClientUUID()));
	}

	/** An invalid node is refused (a batch as a whole); a VM is kept under its instance UUID. */
	@Test
	public void registrationRules() {
		IRPSService4D2D agent = RPSFixture.agent(true);
		RegisterNodeInfo bad = RPSFixture.node("bad", plan), good = RPSFixture.node("good", plan);
		// The protocol without its colon makes the node invalid.
		bad.setProtocol("http");
		assertEquals(-1, agent.RegisterD2DToRPS(bad));
		// One invalid node fails the whole batch, so good is not registered either.
		assertEquals(-1, agent.RegisterD2DListToPolicy(Arrays.asList(good, bad), plan));
		assertNull(listed(agent, ds, good.getClientUUID()));
		// bad was never registered, so assigning it a plan fails as well.
		assertEquals(-1, agent.assignPolicyToD2D(bad.getClientUUID(), plan));

		RegisterNodeInfo vm = RPSFixture.node("proxy", plan);
		// With a VM instance UUID the node is keyed by that UUID, listed under the VM name, and
		// keeps the registering client's UUID as its proxy.
		vm.setVmInstanceUUID(java.util.UUID.randomUUID().toString());
		vm.setVmName("vm01@esx");
		vm.setVmHostName("vm01.example");
		assertEquals(0, agent.RegisterD2DToRPS(vm));
		// Registering the same VM again also succeeds and must not add a second entry.
		assertEquals(0, agent.RegisterD2DToRPS(vm));
		BackupD2D listed = listed(agent, ds, vm.getVmInstanceUUID());
		assertEquals("vm01@esx", listed.getHostname());
		RPSD2DServerInfo kept = RPSCommonFunction.getInstance().GetRPSRole().getD2D(ds, vm.getVmInstanceUUID());
		assertTrue(kept.isVM());
		assertEquals(vm.getClientUUID(), kept.getProxyClientUUID());
		int n = 0;
		for (BackupD2D x : agent.getRegistedNode4AssuredRecovery(ds))
			n += x.getClientUUID().equals(vm.getVmInstanceUUID()) ? 1 : 0;
		assertEquals("registered twice, listed once", 1, n);
		assertEquals(0, agent.UnRegisterD2DFromRPS(vm));
		assertNull(listed(agent, ds, vm.getVmInstanceUUID()));
	}

	/** The node map is kept on disk and read back on a start, log-in UUID and all. */
	@Test
	public void registeredNodesSurviveRestart() {
		IRPSService4D2D agent = RPSFixture.agent(true);
		RegisterNodeInfo a = RPSFixture.node("kept", plan), b = RPSFixture.node("kept2", plan);
		assertEquals(0, agent.RegisterD2DToRPS(a));
		assertEquals(0, agent.RegisterD2DToRPS(b));
		// initialize reloads the role from what was written to disk, so the reads below come from
		// the file.
		RPSCommonFunction.getInstance().GetRPSRole().initialize();
		RPSD2DServerInfo read = RPSCommonFunction.getInstance().GetRPSRole().getD2D(ds, a.getClientUUID());
		assertEquals("kept", read.GetD2DName());
		assertEquals("login-kept", read.GetLoginUUID());
		assertEquals(plan, read.GetPolicyUUID());
	}

	/** The node's archive-to-tape sessions: finished, of the period asked for, backed up after the plan's source was set. */
	@Test
	public void archiveToTapeSessions() throws Exception {
		// The tape source counts as set a minute ago; the fixture's sessions sit 1 s before it and
		// 1 to 2 s after it.
		long set = System.currentTimeMillis() - 60000;
		IRPSService4D2D agent = RPSFixture.agent(true);
		RegisterNodeInfo n = RPSFixture.node("taped", RPSFixture.tapePlan(ds, set));
		assertEquals(0, agent.RegisterD2DToRPS(n));
		RPSFixture.tapeSessions(ds, n, set);
		// Period 1 gives session 2 only, since session 1 predates the source; period 2 gives
		// session 3.
		assertEquals(Arrays.asList(2L), agent.getArchiveSessionsEx(n.getClientUUID(), ds, 0, 1));
		assertEquals(Arrays.asList(3L), agent.getArchiveSessionsEx(n.getClientUUID(), ds, 0, 2));
		assertEquals("without a data store, the node's own", Arrays.asList(2L), agent.getArchiveSessions(n.getClientUUID(), 0, 1));
	}

	/** A plan placed on disk reaches agents with its data store. */
	@Test
	public void plansOnDiskReachAgents() {
		IRPSService4D2D agent = RPSFixture.agent(true);
		RPSPolicy[] one = agent.getRPSPolicySummaries(plan);
		assertEquals(1, one.length);
		assertEquals(ds, one[0].getRpsSettings().getRpsDataStoreSettings().getDataStoreName());

		RpsPolicy4D2D listed = null;
		for (RpsPolicy4D2D p : agent.getRPSPolicyList())
			if (plan.equals(p.getPolicyUUID()))
				listed = p;
		// Policy id, retention and daily count come from the XML that RPSFixture.plan wrote, and
		// the store path from the data store's ds- folder.
		assertEquals("p-" + plan, listed.getPolicyId());
		assertEquals(9, listed.getRetentionCount());
		assertEquals(5, listed.getDailyCount());
		assertEquals(ds, listed.getDataStoreName());
		assertTrue(listed.getStorePath().endsWith("ds-" + ds));

		RpsPolicy4D2D withStore = agent.getRPSPolicy4D2D(plan, true);
		assertEquals("plan " + plan, withStore.getPolicyName());
		assertEquals(listed.getStorePath(), withStore.getStorePath());
		assertEquals(4, withStore.getDataStoreOverallStatus());
		// Asked without the store, the store path is left out; an unknown plan gives null.
		assertNull(agent.getRPSPolicy4D2D(plan, false).getStorePath());
		assertNull(agent.getRPSPolicy4D2D("no-such-plan", true));
		// a node with a backup folder in the store is offered for restore from it
		new File(RPSCommonUtil.appendHostNameToDestination(listed.getStorePath(), "restorable"), "S0000000001").mkdirs();
		// The destination joins the store's shared name \\rps\ plus the store id with the host
		// folder name; the loop returns on the first match.
		for (RpsPolicy4D2DRestore r : agent.getRPSPolicyList4Restore())
			if (ds.equals(r.getDataStoreName()))
				for (BackupD2D n : r.getD2dList())
					if ("restorable".equals(n.getHostname())) {
						assertEquals("\\\\rps\\" + ds + "\\restorable", n.getDestination());
						return;
					}
		fail("node with a backup folder not offered for restore");
	}

	/** A plan without retention gets 31; a plan file that does not read is left out. */
	@Test
	public void planListRules() throws Exception {
		IRPSService4D2D agent = RPSFixture.agent(true);
		// bare has neither retention nor schedule, and the listing fills in 31.
		String bare = RPSFixture.plan(ds, "", "");
		File broken = new File(new File(com.ca.arcflash.rps.common.RPSConfiguration.getPolicyPath()), "broken-" + bare + ".xml");
		FileOutputStream out = new FileOutputStream(broken);
		// A plan file cut off after its first tag, so it does not parse.
		out.write("<rpsPolicy><id>".getBytes("UTF-8"));
		out.close();
		try {
			int found = 0;
			for (RpsPolicy4D2D p : agent.getRPSPolicyList())
				if (bare.equals(p.getPolicyUUID())) {
					found++;
					assertEquals(31, p.getRetentionCount());
				}
			assertEquals(1, found);
			// Ids are comma-separated; the unknown one is skipped, which leaves 2.
			assertEquals(2, agent.getRPSPolicySummaries(plan + "," + bare + ",no-such-plan").length);
		} finally {
			// Removed in finally so the unreadable file does not reach later listings.
			broken.delete();
		}
	}

	/** An agent's job event updates the job monitors; the console-only events are taken. */
	@Test
	public void eventIntake() {
		// Not logged in, because event intake works without a session.
		IRPSService4D2D agent = RPSFixture.agent(false);
		String node = java.util.UUID.randomUUID().toString();
		FlashJobMonitor m = new FlashJobMonitor();
		m.setJobId(77);
		m.setJobType(1);
		JobEventArg arg = new JobEventArg();
		arg.setJobMonitor(m);
		arg.setPolicyId(plan);
		JobEvent event = new JobEvent(FlashEvent.Source.D2D, node);
		event.getJobMonitors().add(arg);
		assertEquals(0, agent.handleJobEvent(event));
		FlashJobMonitor[] kept = RPSJobMonitorService.getInstance().getJobMonitorsByType(node, 1);
		assertEquals(1, kept.length);
		assertEquals(77, kept[0].getJobId());
		// The kept monitor gains the plan's data store and plan UUID from the event's policy id.
		assertEquals(ds, kept[0].getDataStoreUUID());
		assertEquals(plan, kept[0].getRpsPolicyUUID());

		// An event from the RPS source is answered 2 and a null activity log event 0, and no
		// monitor of type 2 appears for the node.
		assertEquals(2, agent.handleJobEvent(new JobEvent(FlashEvent.Source.RPS, node)));
		assertEquals(0, agent.handleActivityLogEvent(null));
		assertFalse(RPSJobMonitorService.getInstance().getJobMonitorsByType(node, 2).length > 0);
	}

	/** A data store whose common path is a share answers 1, one on a local folder 0. */
	@Test
	public void comFolderInSMB() {
		IRPSService4D2D agent = RPSFixture.agent(true);
		// A second store on a UNC path answers 1, while the shared store on its local ds- folder
		// answers 0.
		assertEquals(1, agent.isRPSComFolderInSMB(RPSFixture.dataStore(4, "\\\\filer\\stores\\ds")));
		assertEquals(0, agent.isRPSComFolderInSMB(ds));
	}
}
