/*
 * Holds one Properties table of message texts. init swaps in a whole new table and uninit swaps in
 * an empty one; getText looks keys up, and format fills placeholders with MessageFormat.
 */
package com.ca.arcflash.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Message texts of the service, read at start from "messages.properties" in the configuration
 * folder (UTF-8), and formatted with MessageFormat. A key without a text formats as the key.
 */
public class MessageFormatEx {
	private static final Logger logger = Logger.getLogger(MessageFormatEx.class);
	public static final String MESSAGE_FILE = "messages.properties";
	/**
	 * Volatile and only ever replaced, never changed in place, so readers without the lock see
	 * either the whole old table or the whole new one.
	 */
	private static volatile Properties messages = new Properties();

	public static synchronized void init(String configFolder) {
		Properties p = new Properties();
		File f = new File(configFolder, MESSAGE_FILE);
		// A missing file leaves the new table empty; a read failure is logged, and the new table
		// still replaces the old one.
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} catch (Exception e) {
				logger.error("Failed to read " + f, e);
			}
		}
		messages = p;
	}

	public static synchronized void uninit() {
		messages = new Properties();
	}

	public static String getText(String key) {
		return messages.getProperty(key);
	}

	public static String format(String pattern, Object... args) {
		// With no arguments the pattern comes back untouched, so quotes and braces stay as
		// written.
		if (pattern == null || args == null || args.length == 0)
			return pattern;
		try {
			return MessageFormat.format(pattern, args);
		} catch (IllegalArgumentException e) {
			return pattern;
		}
	}
}
