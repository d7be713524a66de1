/*
 * Returns the JVM's default locale for the FORMAT category, which callers use for dates.
 */
package com.ca.arcflash.common;

import java.util.Locale;

/**
 * Locale of the dates shown to the user: the display language the server was configured with.
 */
public class DataFormatUtil {

	public static Locale getDateFormatLocale() {
		return Locale.getDefault(Locale.Category.FORMAT);
	}
}
