/*
 * Looks up message texts by key and formats them with arguments, falling back to the key itself
 * when no text exists.
 */
package com.ca.arcflash.service.util;

import com.ca.arcflash.common.MessageFormatEx;

/**
 * Message texts by key, formatted with their arguments; see MessageFormatEx.
 */
public class WebServiceMessages {

	/**
	 * A call with only a key binds to this overload, not to the varargs form, so the text comes
	 * back unformatted.
	 */
	public static String getResource(String key) {
		String text = MessageFormatEx.getText(key);
		return text == null ? key : text;
	}

	public static String getResource(String key, Object... args) {
		String text = MessageFormatEx.getText(key);
		if (text == null) {
			StringBuilder sb = new StringBuilder(key);
			if (args != null)
				for (Object a : args)
					sb.append(' ').append(a);
			// For example, a missing key "K" with arguments 1 and "a" gives "K 1 a".
			return sb.toString();
		}
		return MessageFormatEx.format(text, args);
	}
}
