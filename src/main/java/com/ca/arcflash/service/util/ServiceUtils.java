/*
 * Time zone offset helper for service code.
 */
package com.ca.arcflash.service.util;

import java.util.Date;
import java.util.TimeZone;

/**
 * Service-side time helpers.
 */
public class ServiceUtils {

	/** Offset of the server's time zone from UTC at the given time, in milliseconds. */
	public static long getServerTimeZoneOffsetByDate(Date date) {
		// Includes daylight saving at that instant, and a null date means now; for example, a
		// UTC+1 zone during summer time gives 7200000.
		return TimeZone.getDefault().getOffset(date == null ? System.currentTimeMillis() : date.getTime());
	}
}
