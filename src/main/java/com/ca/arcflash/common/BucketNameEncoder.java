/*
 * Maps any non-empty name to a lower-case string of letters, digits, '.' and '-' by hex-escaping
 * every other UTF-8 byte, then collapses dots, trims the ends, cuts to length and pads.
 */
package com.ca.arcflash.common;

import java.nio.charset.StandardCharsets;

/**
 * Turns a name into a valid cloud bucket name: lower case letters, digits, '.' and '-' are kept,
 * every other character is written as the hex of its UTF-8 bytes. The result starts and ends
 * with a letter or digit and is at most 63 characters long.
 */
public class BucketNameEncoder {
	private static final int MAX_LENGTH = 63;

	public static String encodeWithUTF8(String name) throws Exception {
		if (name == null || name.isEmpty())
			throw new IllegalArgumentException("empty bucket name");
		StringBuilder sb = new StringBuilder();
		for (byte b : name.toLowerCase().getBytes(StandardCharsets.UTF_8)) {
			// Bytes of non-ASCII characters have values above 127 and so are always hex-escaped.
			char c = (char) (b & 0xff);
			// Example: "My_Bucket" lowers to "my_bucket", and '_' (0x5f) is escaped, giving
			// "my5fbucket".
			if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.')
				sb.append(c);
			else
				sb.append(String.format("%02x", b & 0xff));
		}
		// Example: "..a..b-" collapses to ".a.b-" and then trims to "a.b".
		String s = sb.toString().replaceAll("\\.{2,}", ".").replaceAll("^[.-]+|[.-]+$", "");
		if (s.length() > MAX_LENGTH)
			s = s.substring(0, MAX_LENGTH).replaceAll("[.-]+$", "");
		// Short results are padded with '0': "a" becomes "a00", and a name stripped to nothing
		// becomes "000".
		if (s.length() < 3)
			s = (s + "000").substring(0, 3);
		return s;
	}
}
