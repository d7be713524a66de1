package com.ca.arcflash.service.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ca.arcflash.listener.service.event.DataSyncEvent;
import com.ca.arcflash.listener.service.event.FlashEvent;
import com.ca.arcflash.listener.service.event.SessionReportEvent;
import com.ca.arcflash.rps.StandIns;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.service.DataSyncService;
import com.ca.arcflash.service.jni.CommonNativeInstance;

public class SessionReportSyncherTest {
	static {
		// Set in a static initializer so the port is in place before any test method runs.
		System.setProperty("rps.test.port", "18800");
	}

	@BeforeClass
	public static void init() throws Exception {
		StandIns.register();
	}

	/**
	 * Makes the folder if needed and writes a file with a random UUID name, so repeated runs never
	 * collide.
	 */
	static File drop(String folder, String content) throws Exception {
		File dir = new File(folder);
		dir.mkdirs();
		File f = new File(dir, UUID.randomUUID() + ".xml");
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Polls 100 times at 100 ms, about 10 seconds, and returns null on timeout. It handles only
	 * DataSyncEvent and SessionReportEvent, since any other type is cast as a SessionReportEvent.
	 */
	static Object await(Class<?> type, String content) throws Exception {
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			for (Object o : StandIns.received())
				if (type.isInstance(o) && content.equals(type == DataSyncEvent.class ? ((DataSyncEvent) o).getContent()
						: ((SessionReportEvent) o).getContent()))
					return o;
		return null;
	}

	/** The session reports and the data files the engine leaves reach the console, and leave their folders. */
	@Test
	public void foldersReachConsole() throws Exception {
		String report = "<report>" + UUID.randomUUID() + "</report>", data = "<data>" + UUID.randomUUID() + "</data>";
		File r = drop(RPSConfiguration.getSyncDataPath() + "SessionReport", report);
		// run is called directly on the test thread, so the synching happens before the wait
		// starts.
		new SessionReportSyncher(RPSConfiguration.getRPSNodeID(), FlashEvent.Source.RPS, CommonNativeInstance.getICommonNative()).run();
		SessionReportEvent e = (SessionReportEvent) await(SessionReportEvent.class, report);
		assertNotNull("session report not synced", e);
		assertEquals(RPSConfiguration.getRPSNodeID(), e.getServerUuid());
		// After a successful sync, the report file is gone from its folder.
		assertFalse(r.exists());

		// The service is initialized with the sync path first, so its run picks up the file
		// dropped there.
		DataSyncService.getInstance().initialize(RPSConfiguration.getSyncDataPath(), CommonNativeInstance.getICommonNative());
		File d = drop(RPSConfiguration.getSyncDataPath(), data);
		DataSyncService.getInstance().run();
		DataSyncEvent de = (DataSyncEvent) await(DataSyncEvent.class, data);
		assertNotNull("data file not synced", de);
		assertEquals(RPSConfiguration.getRPSNodeID(), de.getServerUuid());
		assertFalse(d.exists());
	}
}
