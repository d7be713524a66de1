package com.ca.arcflash.rps.spog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXB;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ca.arcflash.rps.StandIns;
import com.ca.arcflash.rps.webservice.data.policy.RPSReplicationSettings;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.webservice.FlashServiceErrorCode;

public class RPSSpogUtilTest {
	static {
		System.setProperty("rps.test.port", "18800");
	}

	@BeforeClass
	public static void init() throws Exception {
		StandIns.start();
	}

	/** What the cloud console stand-in answers under a path. */
	@SuppressWarnings("unchecked")
	static void seed(String path, Object value) throws Exception {
		Field f = Class.forName("stubs.servers.Spog").getDeclaredField("DATA");
		f.setAccessible(true);
		((Map<String, Object>) f.get(null)).put(path, value);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** A plan's replication to the cloud, as the console writes it: the cloud console's account and the plan there. */
	static RPSReplicationSettings settings(String plan, String password) {
		// JAXB.unmarshal with a target class ignores the root element's name, so the placeholder
		// root s is enough; the tests pass spog as the password except refusedLogIn, which expects
		// its other password to be refused.
		return JAXB.unmarshal(new StringReader("<s><mspReplicationSettings><mspServer><rhostname>localhost:" + StandIns.CONSOLE_PORT
				+ "</rhostname><port>1</port><httpProtocol>true</httpProtocol><username>spog@example.com</username><password>"
				+ password + "</password></mspServer><mspPlanSettings><mspPlanUuid>" + plan + "</mspPlanUuid></mspPlanSettings>"
				+ "<isReplicateToArcserveCloud>true</isReplicateToArcserveCloud></mspReplicationSettings></s>"),
				RPSReplicationSettings.class);
	}

	static String xml(Object o) {
		StringWriter w = new StringWriter();
		JAXB.marshal(o, w);
		return w.toString();
	}

	/** A replication to a cloud hybrid store takes its target server, NAT and site from the cloud console. */
	@Test
	public void cloudHybridTarget() throws Exception {
		String plan = UUID.randomUUID().toString(), dest = UUID.randomUUID().toString();
		seed("/policies/" + plan, map("policy_type", "cloud_hybrid_replication", "organization_id", "org-1", "destinations",
				Arrays.asList(map("destination_id", dest, "destination_name", "hybrid"))));
		seed("/cloudhybridstores/" + dest, map("server_name", "target-rps", "username", "u", "server_password", "p",
				"protocol", "HTTP", "port", "8099", "nat", map("nat_server", " nat-host ", "nat_server_port", "9001")));
		// Only the Cloud_Direct entry's id s1 may end up as the site; the gateway site listed
		// before it is passed over.
		seed("/sites", Arrays.asList(map("site_type", "gateway", "site_id", "s0"),
				map("site_type", "Cloud_Direct", "site_id", "s1", "site_name", "site one")));
		RPSReplicationSettings s = settings(plan, "spog");
		RPSSpogUtil.updateRPSInfoFromSpog(s);
		assertEquals("target-rps", s.getHostName());
		assertEquals(8099, s.getPort());
		// The seeded protocol HTTP yields 0 here, while the remote test expects 1 for https.
		assertEquals(0, s.getProtocol());
		assertEquals("u", s.getUserName());
		// Proxy, site, store, account and organization fields are checked in the marshalled XML
		// rather than through getters.
		String x = xml(s);
		assertTrue(x, x.contains("<proxyHostname>nat-host</proxyHostname>") && x.contains("<proxyPort>9001</proxyPort>"));
		assertTrue(x, x.contains("<siteId>s1</siteId>") && x.contains("<cloudHybridStoreId>" + dest + "<")
				&& x.contains("<userName>spog@example.com</userName>") && x.contains("<organizationId>org-1<"));
		assertEquals(dest, RPSSpogUtil.getDestinationId(s));
	}

	/** A copy to a remotely managed RPS finds the RPS that holds the data store, on the default port, by https. */
	@Test
	public void remotelyManagedTarget() throws Exception {
		String plan = UUID.randomUUID().toString(), ds = UUID.randomUUID().toString();
		seed("/policies/" + plan, map("policy_type", "copy_from_remotely_managed_rps", "destinations",
				Arrays.asList(map("destination_id", ds))));
		// No port or protocol is seeded for this RPS, so the 8014 and 1 checked below are supplied
		// by the lookup itself.
		seed("/datastores/" + ds + "/rps", map("server_name", "remote-rps"));
		RPSReplicationSettings s = settings(plan, "spog");
		RPSSpogUtil.updateRPSInfoFromSpog(s);
		assertEquals("remote-rps", s.getHostName());
		assertEquals(8014, s.getPort());
		assertEquals(1, s.getProtocol());
		assertNull(RPSSpogUtil.getDestinationId(s));
	}

	/** A refused log-in to the cloud console ends the lookup with its own error. */
	@Test
	public void refusedLogIn() throws Exception {
		try {
			RPSSpogUtil.updateRPSInfoFromSpog(settings(UUID.randomUUID().toString(), "wrong"));
			fail();
		} catch (ServiceException e) {
			assertEquals(FlashServiceErrorCode.RPS_REPLICATION_CANNOT_CONNECT_ARCSERVE_CLOUD, e.getErrorCode());
		}
	}
}
