package com.ca.arcflash.service.common;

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
		if (executor != null)
			schedule(syncher);
	}

	public synchronized void startSync() {
		if (executor != null)
			return;
		executor = Executors.newSingleThreadScheduledExecutor();
		for (Runnable s : synchers)
			schedule(s);
	}

	public synchronized void stopSync() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	private void schedule(final Runnable syncher) {
		executor.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				try {
					syncher.run();
				} catch (Throwable t) {
					logger.error("Sync by " + syncher.getClass().getSimpleName() + " failed", t);
				}
			}
		}, 0, INTERVAL_SECONDS, TimeUnit.SECONDS);
	}
}
