/*
 * Converts text to and from Base64 through its UTF-8 bytes; null passes through unchanged in both
 * directions.
 */
package com.ca.arcflash.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of UTF-8 text.
 */
public class Base64Util {

	public static String encode(String str) {
		if (str == null)
			return null;
		return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
	}

	public static String decode(String str) {
		if (str == null)
			return null;
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
		// wrapped input still decodes.
		return new String(Base64.getMimeDecoder().decode(str), StandardCharsets.UTF_8);
	}
}
