/*
 * Looks up a message text by key and formats it with the arguments.
 */
package com.ca.arcflash.rps.webservice.util;

import com.ca.arcflash.common.MessageFormatEx;

/**
 * The texts of activity logs, mails and job messages, by key from the service's message texts,
 * formatted with their arguments. A key without a text gives the key followed by its arguments.
 */
public class WebServiceMessages {

	public static String getResource(String key, Object... args) {
		String text = MessageFormatEx.getText(key);
		if (text != null)
			return MessageFormatEx.format(text, args);
		// Without a text, the key and each argument are joined by spaces: key "k" with arguments 1
		// and "a" gives "k 1 a"; null or no arguments give the key alone.
		StringBuilder sb = new StringBuilder(key);
		if (args != null)
			for (Object a : args)
				sb.append(' ').append(a);
		return sb.toString();
	}
}
