/*
 * Parses engine date strings against a fixed list of forms and finds the root of Windows and Unix
 * style paths.
 */
package com.ca.arcflash.service.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and path helpers.
 */
public class CommonUtils {
	/**
	 * Forms with seconds come first: parse ignores trailing text, so a minutes-only form tried
	 * first would drop the seconds.
	 */
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss",
			"MM/dd/yyyy HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm" };

	/** Parses "date time" as the engine writes it; null when no known form fits. */
	public static Date string2Date(String str) {
		if (str == null)
			return null;
		for (String f : DATE_FORMATS) {
			// A new formatter for each try, because SimpleDateFormat is not thread-safe.
			SimpleDateFormat df = new SimpleDateFormat(f);
			df.setLenient(false);
			try {
				return df.parse(str.trim());
			} catch (ParseException e) {
			}
		}
		return null;
	}

	/**
	 * The root of a path: "\\server\share" of a UNC path, "X:\" of a drive path, "/" otherwise.
	 */
	public static String getRootPath(String path) {
		if (path == null || path.isEmpty())
			return path;
		if (path.startsWith("\\\\")) {
			String[] parts = path.substring(2).split("\\\\");
			// "\\srv\share\dir" gives "\\srv\share"; "\\srv" alone comes back unchanged; "C:" and
			// "C:\data" give "C:\"; a relative path comes back unchanged.
			return parts.length >= 2 ? "\\\\" + parts[0] + "\\" + parts[1] : path;
		}
		if (path.length() >= 2 && path.charAt(1) == ':')
			return path.substring(0, 2) + "\\";
		return path.startsWith("/") ? "/" : path;
	}
}
