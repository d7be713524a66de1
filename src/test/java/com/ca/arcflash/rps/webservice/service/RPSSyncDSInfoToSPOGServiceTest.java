/*
 * Checks that one pass of the cloud console sync posts each data store's status and usage, with
 * sizes taken from the store's session folders. sync runs the private doSync once through
 * reflection, then reads what the stub console stored under the site's datastores/status path.
 * session writes a data.bin of a given size into a node's session folder. The test syncs after one
 * 1000-byte session and again after a second node adds 500 bytes.
 */
package com.ca.arcflash.rps.webservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.ca.arcflash.rps.StandIns;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.webservice.registration.RPSRegistration;

public class RPSSyncDSInfoToSPOGServiceTest {
	static {
		// Set in a static initializer so the port is in place before any test method runs.
		System.setProperty("rps.test.port", "18800");
	}

	/** A pass of the sync (its thread runs one at each full hour); the usage it sent for the store. */
	private static Map<?, ?> sync(String store) throws Exception {
		// doSync is private, so reflection lets one pass run now instead of waiting for the hourly
		// thread.
		Method pass = RPSSyncDSInfoToSPOGService.class.getDeclaredMethod("doSync");
		pass.setAccessible(true);
		pass.invoke(RPSSyncDSInfoToSPOGService.getInstance());
		// DATA is a static field of the stub server, so get(null) reads it. The loop returns the
		// posted entry whose datastore_id equals the store, or null if none was sent.
		Field f = Class.forName("stubs.servers.Spog").getDeclaredField("DATA");
		f.setAccessible(true);
		for (Object o : (List<?>) ((Map<?, ?>) f.get(null)).get("/sites/site-1/datastores/status"))
			if (store.equals(((Map<?, ?>) o).get("datastore_id")))
				return (Map<?, ?>) o;
		return null;
	}

	/** A node's session folder with a data.bin of the given bytes, as a backup leaves it. */
	private static void session(JobTestPlan p, String node, int n, int bytes) throws Exception {
		// The folder name is "S000000000" plus n, so n = 1 gives S0000000001.
		File dir = new File(RPSCommonUtil.getFullBackupDestinationPath(node, p.store), "S000000000" + n);
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "data.bin"));
		// The content is all zero bytes; only the length matters to the sizes checked.
		out.write(new byte[bytes]);
		out.close();
	}

	/** A pass of the cloud console sync sends every data store's usage to the site's status; the sizes
	 * are those of the store's sessions and follow them. */
	@Test
	public void dataStoreUsageReachesCloudConsole() throws Exception {
		StandIns.register();
		RPSRegistration.getInstance().SaveRPSRegInfo2XML(StandIns.CONSOLE_UUID, "localhost",
				StandIns.CONSOLE + "/management/services/EdgeCM4D2D?wsdl", "en", "rps", StandIns.CONSOLE, true, null, true, true,
				"site-1", "site-secret", StandIns.CONSOLE);
		JobTestPlan p = new JobTestPlan();
		session(p, "node-a", 1, 1000);
		Map<?, ?> usage = sync(p.store.getDatastore_name());
		assertNotNull("no usage of the data store", usage);
		assertEquals("running", usage.get("status"));
		// A single 1000-byte session gives 1000 for both the source data size and the destination
		// usage.
		assertEquals(1000, ((Number) usage.get("source_data_size")).intValue());
		assertEquals(1000, ((Number) ((Map<?, ?>) usage.get("backup_destination_usage")).get("usage")).intValue());

		session(p, "node-b", 1, 500);
		// Sizes are summed across nodes: node-a's 1000 plus node-b's 500 gives 1500 on the next
		// pass.
		assertEquals(1500, ((Number) sync(p.store.getDatastore_name()).get("source_data_size")).intValue());
	}
}
