/*
 * Runs every enrolled syncer on one shared scheduler thread, each first at once and then 60
 * seconds after its last run ends, so two syncers never run at the same time. It also keeps each
 * syncer's progress point as a number in a file, which survives restarts.
 */
package com.ca.arcflash.service.common;

import com.ca.arcflash.rps.common.RPSConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs the enrolled syncers every minute while started.
 */
public class PollingService {
	private static final Logger logger = Logger.getLogger(PollingService.class);
	private static final PollingService instance = new PollingService();
	public static final long INTERVAL_SECONDS = 60;
	private final List<Runnable> synchers = new ArrayList<Runnable>();
	private ScheduledExecutorService executor;

	public static PollingService getInstance() {
		return instance;
	}

	public synchronized void enroll(Runnable syncher) {
		synchers.add(syncher);
		// Enrolling while started schedules the syncer at once; otherwise startSync schedules it
		// later.
		if (executor != null)
			schedule(syncher);
	}

	public synchronized void startSync() {
		if (executor != null)
			return;
		executor = Executors.newSingleThreadScheduledExecutor();
		// After a stop, a new executor is made and every enrolled syncer is scheduled again.
		for (Runnable s : synchers)
			schedule(s);
	}

	public synchronized void stopSync() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	/** How far a syncer got, kept across restarts under the sync data path; 0 when not kept yet. */
	public static long loadPoint(String name) {
		try {
			return Long.parseLong(new String(Files.readAllBytes(pointFile(name).toPath()), StandardCharsets.UTF_8).trim());
		} catch (Exception e) {
			// A missing file or a non-number gives 0, so the syncer starts from the beginning.
			return 0;
		}
	}

	public static void savePoint(String name, long point) {
		try {
			File f = pointFile(name);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), Long.toString(point).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			logger.error("Failed to keep the sync point of " + name, e);
		}
	}

	// in a folder of its own, as the data sync service sends every file of the sync data path itself
	private static File pointFile(String name) {
		// The name is joined without adding a separator, so the sync data path must end with one.
		return new File(RPSConfiguration.getSyncDataPath() + "Synced\\" + name);
	}

	private void schedule(final Runnable syncher) {
		executor.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				// Catching here keeps the schedule alive, because the executor does not run again
				// a task that has thrown.
				try {
					syncher.run();
				} catch (Throwable t) {
					logger.error("Sync by " + syncher.getClass().getSimpleName() + " failed", t);
				}
			}
		}, 0, INTERVAL_SECONDS, TimeUnit.SECONDS);
	}
}
