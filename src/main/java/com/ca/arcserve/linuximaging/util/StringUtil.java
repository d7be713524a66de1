/*
 * True for null or a zero-length string; a string of only spaces gives false.
 */
package com.ca.arcserve.linuximaging.util;

/** String helpers of the Linux backup server's client side. */
public class StringUtil {
	public static boolean isEmptyOrNull(String str) {
		return str == null || str.isEmpty();
	}
}
