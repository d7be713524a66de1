/*
 * Polls a log4j properties file from a daemon thread every 30 seconds. When the file's
 * modification time changes, the monitor sets the levels of the root logger and the named loggers
 * from it. startMonitor stops any earlier thread before starting a new one, and only one thread is
 * tracked in the static field. The baseline time is read at construction, so edits made before the
 * start are not applied.
 */
package com.ca.arcflash.service.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Watches the log4j properties file and applies changed logger levels while the service runs
 * (appenders stay as configured at start).
 */
public class LogLevelMonitor implements Runnable {
	private static final Logger logger = Logger.getLogger(LogLevelMonitor.class);
	private static final long INTERVAL = 30000L;
	private static Thread thread;
	private final File file;
	/**
	 * Compared by inequality, so a file restored with an older time, or a deleted file whose time
	 * reads 0, also counts as a change.
	 */
	private long lastModified;

	private LogLevelMonitor(File file) {
		this.file = file;
		this.lastModified = file.lastModified();
	}

	public static synchronized void startMonitor(String folder, String fileName) {
		endMonitorLogLevel();
		thread = new Thread(new LogLevelMonitor(new File(folder, fileName)), "LogLevelMonitor");
		thread.setDaemon(true);
		thread.start();
	}

	public static synchronized void endMonitorLogLevel() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				// An interrupt during the sleep, as sent by endMonitorLogLevel, ends the thread.
				return;
			}
			long m = file.lastModified();
			if (m != lastModified) {
				lastModified = m;
				applyLevels();
			}
		}
	}

	private void applyLevels() {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (Exception e) {
			logger.error("Failed to read " + file, e);
			return;
		}
		for (String key : p.stringPropertyNames()) {
			// Only the level before the first comma counts, so "WARN, file" sets WARN. A value
			// such as ", file" is empty and skipped. Keys removed from the file keep their last
			// level, and keys that are not root or logger keys, such as appender keys, are
			// ignored.
			String value = p.getProperty(key).split(",")[0].trim();
			if (value.isEmpty())
				continue;
			if (key.equals("log4j.rootLogger"))
				LogManager.getRootLogger().setLevel(Level.toLevel(value));
			else if (key.startsWith("log4j.logger."))
				LogManager.getLogger(key.substring("log4j.logger.".length())).setLevel(Level.toLevel(value));
		}
		logger.info("Log levels reloaded from " + file);
	}
}
