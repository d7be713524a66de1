/*
 * Calls the peer endpoint over SOAP as another RPS would, through the client RPSWebServiceFactory
 * builds for the local RPS port. Class setup publishes the service and creates one data store and
 * one plan on it, shared by all tests; the 6 given to the data store is the count
 * getReplicationMaxJobCount later returns for that plan. peer(true) logs the client in by the test
 * login UUID, while peer(false) returns a client whose calls are refused with a SOAP fault until
 * it logs in. The tests cover the replication calls and their effect on the node registrations the
 * RPS role keeps, the registry and plan settings those calls read, archive-to-tape sessions, and
 * the admin and MSP logins.
 */
package com.ca.arcflash.rps.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.arcflash.common.WindowsRegistry;
import com.ca.arcflash.rps.RPSTestHome;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.webservice.data.DisabledPlan;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4RPS;
import com.ca.arcflash.rps.webservice.registration.RPSRegistration;
import com.ca.arcflash.rps.webservice.replication.RPSReplicationInfo;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.archive2tape.ArchiveJobSession;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.xml.ws.soap.SOAPFaultException;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.servers.Console;

/** The peer endpoint as a peer RPS calls it: through RPSWebServiceFactory's client. */
public class RPSService4RPSImplTest {
	private static String ds, plan;

	@BeforeClass
	public static void setUp() throws Exception {
		RPSFixture.publish();
		ds = RPSFixture.dataStore(6);
		plan = RPSFixture.plan(ds);
	}

	/**
	 * Each call builds a new client; a client that has logged in does not log in another, so tests
	 * that need a refused peer take a fresh one.
	 */
	private static IRPSService4RPS peer(boolean logIn) {
		IRPSService4RPS p = RPSWebServiceFactory.getRPSService4RPS("http:", "localhost", RPSFixture.RPS_PORT).getServiceForRPS();
		if (logIn)
			assertEquals(0, p.validateUserByUUID(RPSTestHome.LOGIN_UUID));
		return p;
	}

	/**
	 * getRpelicationTransportPort serves as the probe call. A normal return fails the test, and a
	 * fault must carry exactly the expected code.
	 */
	private static void assertRefused(String code, IRPSService4RPS p) {
		try {
			p.getRpelicationTransportPort();
			fail("not refused");
		} catch (SOAPFaultException e) {
			assertEquals(code, e.getFault().getFaultCode());
		}
	}

	/**
	 * The first node supplies the name, UUID and a backup destination under the source's share;
	 * the node list keeps every given node in the given order. At least one node must be passed,
	 * since nodes[0] is read.
	 */
	private static RPSReplicationInfo replication(String source, RegisterNodeInfo... nodes) {
		RPSReplicationInfo info = new RPSReplicationInfo();
		info.setD2dName(nodes[0].getNodeName());
		info.setD2duuid(nodes[0].getClientUUID());
		info.setBackupDestination("\\\\src\\share\\" + nodes[0].getNodeName());
		info.setRpsName("source-rps");
		info.setRpsuuid(source);
		info.setPolicyuuid(plan);
		info.setNodeList(Arrays.asList(nodes));
		return info;
	}

	/**
	 * Null once the node is no longer registered under this class's data store.
	 */
	private static RPSD2DServerInfo kept(String node) {
		return RPSCommonFunction.getInstance().GetRPSRole().getD2D(ds, node);
	}

	/** What a source RPS asks its replication target, and the node it replicates registered here. */
	@Test
	public void replicationPeerCalls() {
		IRPSService4RPS p = peer(true);
		// 7788 is the port reported while the registry value is "0", as the settings test shows.
		assertEquals(7788, p.getRpelicationTransportPort());
		assertEquals(0, p.getReplicationPortSharingPort());
		assertTrue(p.getReplicationRemoteProxySetting().isEnableProxy());
		assertEquals(plan, p.getRPSPolicy(plan)[0].getId());
		assertTrue(p.isRPSPolicyEnabled(plan));
		assertEquals(6, p.getReplicationMaxJobCount(plan));

		String source = UUID.randomUUID().toString();
		RegisterNodeInfo n = RPSFixture.node("replicated", plan);
		// The start registers the node with the source UUID and the plan, and rewrites its
		// destination from "\\src\share\replicated" to "\\rps\" + ds + "\replicated".
		p.sourceReplicationStarted(replication(source, n));
		RPSD2DServerInfo node = kept(n.getClientUUID());
		assertEquals(source, node.getSourceServerUUID());
		assertEquals(plan, node.GetPolicyUUID());
		assertEquals("\\\\rps\\" + ds + "\\replicated", node.getBackupDestination());

		String other = UUID.randomUUID().toString();
		// A finish from a different source UUID replaces the recorded source.
		p.sourceReplicationFinished(replication(other, n), 1);
		assertEquals(other, kept(n.getClientUUID()).getSourceServerUUID());

		assertEquals(0, p.unRegisterD2DFromRPS(n));
		assertNull(kept(n.getClientUUID()));
	}

	/** A replication start drops this source's nodes of the plan it no longer lists. */
	@Test
	public void replicationStartDropsNodesNoLongerReplicated() {
		IRPSService4RPS p = peer(true);
		String source = UUID.randomUUID().toString();
		RegisterNodeInfo a = RPSFixture.node("rep-a", plan), b = RPSFixture.node("rep-b", plan);
		// Listing the same nodes in reverse order keeps both, so order does not matter; the third
		// start lists only b, so a is dropped and b is kept.
		p.sourceReplicationStarted(replication(source, a, b));
		p.sourceReplicationStarted(replication(source, b, a));
		assertNotNull(kept(a.getClientUUID()));
		p.sourceReplicationStarted(replication(source, b));
		assertNull(kept(a.getClientUUID()));
		assertNotNull(kept(b.getClientUUID()));
	}

	/** The settings these calls read: registry port, paused plans, the plan's own job count. */
	@Test
	public void replicationSettingsRules() throws Exception {
		IRPSService4RPS p = peer(true);
		WindowsRegistry reg = new WindowsRegistry();
		// The value written under the replication registry root is returned by the very next call,
		// with no restart between them. The finally writes "0" back and closes the key, after
		// which the port is 7788 again.
		int h = reg.createKey(RPSConfiguration.getRPSReplicationRegRoot());
		reg.setValue(h, "ReplicationTransportPort", "8899");
		try {
			assertEquals(8899, p.getRpelicationTransportPort());
		} finally {
			reg.setValue(h, "ReplicationTransportPort", "0");
			reg.closeKey(h);
		}
		assertEquals(7788, p.getRpelicationTransportPort());

		// The plan's own count of 3 is returned instead of the data store's 6; an unknown plan
		// gives -1 and an empty policy array.
		String own = RPSFixture.plan(ds, "<concurrentReplicationJobCount>3</concurrentReplicationJobCount>", "");
		assertEquals(3, p.getReplicationMaxJobCount(own));
		assertEquals(-1, p.getReplicationMaxJobCount("no-such-plan"));
		assertEquals(0, p.getRPSPolicy("no-such-plan").length);

		// The file names only the plan made here as disabled, and recoverFromDisk loads it, so
		// that plan reads as disabled while the class plan stays enabled. The finally deletes the
		// file and loads again.
		File f = new File(RPSConfiguration.getConfigurationPath() + "DisabledPlan.xml");
		FileOutputStream out = new FileOutputStream(f);
		out.write(("<disabledPlans><plan id=\"" + own + "\" disablePlan=\"true\"/></disabledPlans>").getBytes("UTF-8"));
		out.close();
		DisabledPlan.getInstance().setPath(RPSConfiguration.getRPSInstallPath());
		DisabledPlan.getInstance().recoverFromDisk();
		try {
			assertFalse(p.isRPSPolicyEnabled(own));
			assertTrue(p.isRPSPolicyEnabled(plan));
		} finally {
			f.delete();
			DisabledPlan.getInstance().recoverFromDisk();
		}
	}

	/** A peer's archive-to-tape sessions of a plan: each node's finished sessions of the periods its source selects. */
	@Test
	public void archiveToTapeSessions() throws Exception {
		// The tape plan and the sessions are both made with a set time one minute in the past.
		// Only session 2 comes back, and its time must be set + 1000 ms.
		long set = System.currentTimeMillis() - 60000;
		String tape = RPSFixture.tapePlan(ds, set);
		RegisterNodeInfo n = RPSFixture.node("taped-peer", tape);
		assertEquals(0, RPSCommonFunction.getInstance().GetRPSRole().registerD2D(n));
		RPSFixture.tapeSessions(ds, n, set);
		List<ArchiveJobSession> s = peer(true).getArchiveSessionsMore(Arrays.asList(tape), 3).getPlanSessions().get(0)
				.getAgentSessions().get(0).getSessions();
		assertEquals(1, s.size());
		assertEquals(2, s.get(0).getSessionId());
		assertEquals(set + 1000, s.get(0).getSessionTime());
	}

	/** A peer logs in by UUID or the admin account; until then its calls are refused. */
	@Test
	public void peerLogIn() {
		IRPSService4RPS p = peer(false);
		// A wrong admin password gives a LoginFailed fault and leaves the client refused; the
		// right one returns the RPS node ID, after which the probe call passes.
		assertRefused(FlashServiceErrorCode.Common_NotLoggedIn, p);
		try {
			p.validateUser(RPSTestHome.ADMIN_USER, "wrong", "");
			fail("wrong password taken");
		} catch (SOAPFaultException e) {
			assertEquals(FlashServiceErrorCode.Common_LoginFailed, e.getFault().getFaultCode());
		}
		assertRefused(FlashServiceErrorCode.Common_NotLoggedIn, p);
		assertEquals(RPSConfiguration.getRPSNodeID(), p.validateUser(RPSTestHome.ADMIN_USER, RPSTestHome.ADMIN_PASSWORD, ""));
		assertEquals(7788, p.getRpelicationTransportPort());
	}

	/** An MSP customer account, checked by the MSP service, logs in and gets the trust UUID. */
	@Test
	public void mspLogInAndTrust() {
		// The MSP service is published at the console address, and the saved registration points
		// the RPS at that console. The finally removes the registration and stops the endpoint,
		// even when an assertion fails.
		String console = "http://localhost:" + RPSFixture.CONSOLE_PORT + "/management/services/";
		javax.xml.ws.Endpoint msp = EndpointHost.publish(console + "Msp4RpsService", new Console.Msp());
		try {
			assertEquals(0, RPSRegistration.getInstance().SaveRPSRegInfo2XML("console-uuid", "localhost",
					console + "EdgeCM4D2D?wsdl", "en", "rps", console, true, null, false, false));
			IRPSService4RPS p = peer(false);
			try {
				p.loginAsMSPUser("msp", "wrong");
				fail("wrong password taken");
			} catch (SOAPFaultException e) {
				assertEquals(FlashServiceErrorCode.Common_LoginFailed, e.getFault().getFaultCode());
			}
			assertRefused(FlashServiceErrorCode.Common_NotLoggedIn, p);
			assertEquals(RPSConfiguration.getRPSNodeID(), p.loginAsMSPUser("msp", "msp"));
			assertEquals(7788, p.getRpelicationTransportPort());

			IRPSService4RPS q = peer(false);
			// The trust string decrypts with decryptStrWithEarlyVersion to the test login UUID,
			// and that UUID logs in a third fresh client.
			String trust = q.establishTrustWithMSPUser("msp", "msp");
			assertEquals(RPSTestHome.LOGIN_UUID, RPSCommonUtil.decryptStrWithEarlyVersion(trust));
			assertEquals(0, peer(false).validateUserByUUID(RPSCommonUtil.decryptStrWithEarlyVersion(trust)));
		} finally {
			RPSRegistration.getInstance().RemoveRegInfoFromXML("console-uuid", "localhost", true);
			msp.stop();
		}
	}
}
