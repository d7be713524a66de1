package com.ca.arcflash.rps.webservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.ca.arcflash.rps.StandIns;
import com.ca.arcflash.rps.webservice.registration.RPSRegistration;

public class RPSSyncDSInfoToSPOGServiceTest {
	static {
		System.setProperty("rps.test.port", "18800");
	}

	/** J29: a pass of the cloud console sync (its thread runs one at each full hour) sends every data store's usage
	 * to the site's status. */
	@Test
	public void dataStoreUsageReachesCloudConsole() throws Exception {
		StandIns.register();
		RPSRegistration.getInstance().SaveRPSRegInfo2XML(StandIns.CONSOLE_UUID, "localhost",
				StandIns.CONSOLE + "/management/services/EdgeCM4D2D?wsdl", "en", "rps", StandIns.CONSOLE, true, null, true, true,
				"site-1", "site-secret", StandIns.CONSOLE);
		JobTestPlan p = new JobTestPlan();
		Method pass = RPSSyncDSInfoToSPOGService.class.getDeclaredMethod("doSync");
		pass.setAccessible(true);
		pass.invoke(RPSSyncDSInfoToSPOGService.getInstance());

		Field f = Class.forName("stubs.servers.Spog").getDeclaredField("DATA");
		f.setAccessible(true);
		Map<?, ?> usage = null;
		for (Object o : (List<?>) ((Map<?, ?>) f.get(null)).get("/sites/site-1/datastores/status"))
			if (p.store.getDatastore_name().equals(((Map<?, ?>) o).get("datastore_id")))
				usage = (Map<?, ?>) o;
		assertNotNull("no usage of the data store", usage);
		assertEquals("running", usage.get("status"));
		assertNotNull(usage.get("backup_destination_usage"));
	}
}
