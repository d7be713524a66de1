/*
 * Brings up the test servers once per JVM and registers this server with the console server.
 * start() makes sure the install folder exists, passes each server its port through a stubs.*.port
 * system property, and then invokes StandInServers.start by reflection. register() starts the
 * servers, wires the native facade, the console proxy and activity log syncing, and then saves the
 * registration. received() exposes what the console side recorded.
 */
package com.ca.arcflash.rps;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import com.ca.arcflash.listener.service.event.FlashEvent;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.webservice.registration.RPSRegistration;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.util.EdgeServiceProxyManager;
import com.ca.arcflash.service.BaseService;
import com.ca.arcflash.service.common.ActivityLogSyncher;
import com.ca.arcflash.service.edge.EdgeServiceProxyImpl;
import com.ca.arcflash.service.jni.CommonNativeInstance;

import stubs.servers.StandInServers;

/**
 * Starts the server stand-ins once per test JVM on loopback ports BASE+1..BASE+4 (agent, console
 * with the cloud console API, Linux server, SMTP; BASE is the system property rps.test.port, 18400
 * by default, for a group that has its own range) and registers this server with the console (with the
 * services the start sets up for it).
 */
public final class StandIns {
	private static final int BASE = Integer.getInteger("rps.test.port", 18400);
	/**
	 * With the default base of 18400 the ports are 18401 for the agent, 18402 for the console,
	 * 18403 for the Linux server and 18404 for SMTP.
	 */
	public static final int CONSOLE_PORT = BASE + 2, SMTP_PORT = BASE + 4;
	public static final String CONSOLE = "http://localhost:" + CONSOLE_PORT;
	public static final String CONSOLE_UUID = "console-uuid";
	private static boolean started;

	private StandIns() {
	}

	public static synchronized void start() throws Exception {
		// Called even when the servers are already started, so the install folder is always in
		// place before anything else runs.
		RPSTestHome.init();
		if (started)
			return;
		// The ports are set before the servers start, so each start sees them.
		System.setProperty("stubs.agent.port", "" + (BASE + 1));
		System.setProperty("stubs.console.port", "" + CONSOLE_PORT);
		System.setProperty("stubs.linux.port", "" + (BASE + 3));
		System.setProperty("stubs.smtp.port", "" + SMTP_PORT);
		Method m = StandInServers.class.getDeclaredMethod("start");
		// setAccessible lets the call through whatever access level the method has.
		m.setAccessible(true);
		m.invoke(null);
		started = true;
	}

	/** Registers this server with the console stand-in, as the console does when it adds it. */
	public static void register() throws Exception {
		// register itself is not guarded, so each call repeats the wiring and saves the
		// registration again.
		start();
		BaseService.initialNativeFacade(RPSCommonService.getInstance().getRPSNativeFacade());
		EdgeServiceProxyImpl.setEdgeServiceProxy(EdgeServiceProxyManager.getInstance());
		ActivityLogSyncher.getInstance().initialize(RPSConfiguration.getRPSNodeID(), FlashEvent.Source.RPS,
				CommonNativeInstance.getICommonNative(), false);
		// The WSDL URL saved here is the one WebServiceFactory.address strips to the endpoint and
		// MspWebServiceFactory resolves to .../management/services/Msp4RpsService.
		RPSRegistration.getInstance().SaveRPSRegInfo2XML(CONSOLE_UUID, "localhost",
				CONSOLE + "/management/services/EdgeCM4D2D?wsdl", "en", "rps", CONSOLE + "/console", true, null, true, false);
	}

	/** What the console stand-in was sent. */
	@SuppressWarnings("unchecked")
	public static List<Object> received() throws Exception {
		Field f = Class.forName("stubs.servers.Console").getDeclaredField("RECEIVED");
		f.setAccessible(true);
		// Returns the field's own list object, not a copy; the cast is unchecked, so a wrong
		// element type shows up only when an element is used.
		return (List<Object>) f.get(null);
	}
}
