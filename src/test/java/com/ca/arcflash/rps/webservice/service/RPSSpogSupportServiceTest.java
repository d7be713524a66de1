package com.ca.arcflash.rps.webservice.service;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Test;

import com.ca.arcflash.common.Base64Util;
import com.ca.arcflash.rps.StandIns;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.webservice.registration.RPSRegistration;

public class RPSSpogSupportServiceTest {
	@After
	public void back() throws Exception {
		StandIns.register();
	}

	/** The metadata names this server only when the cloud console manages it. */
	@Test
	public void metaDataOnlyWhenManagedByCloudConsole() throws Exception {
		StandIns.register();
		// Before the console registration, the decoded metadata is the empty JSON object.
		assertEquals("{}", Base64Util.decode(RPSSpogSupportService.getInstance().getRpsMetaData()));
		RPSRegistration.getInstance().SaveRPSRegInfo2XML(StandIns.CONSOLE_UUID, "localhost",
				StandIns.CONSOLE + "/management/services/EdgeCM4D2D?wsdl", "en", "rps", StandIns.CONSOLE, true, null, true, true,
				"site-1", "site-secret", StandIns.CONSOLE);
		// Decodes the Base64 text and parses the JSON into a map so single keys can be checked.
		Map<?, ?> meta = new ObjectMapper().readValue(Base64Util.decode(RPSSpogSupportService.getInstance().getRpsMetaData()), Map.class);
		assertEquals(RPSConfiguration.getRPSNodeID(), meta.get("server_id"));
	}
}
