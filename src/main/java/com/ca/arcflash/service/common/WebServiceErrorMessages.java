/*
 * Looks up the text for a service error code and formats it with the arguments, falling back to a
 * plain string when no text exists.
 */
package com.ca.arcflash.service.common;

import com.ca.arcflash.common.MessageFormatEx;

/**
 * The message of a service error code ("ServiceError_" + code in the message texts), formatted
 * with its arguments.
 */
public class WebServiceErrorMessages {

	public static String getServiceError(String errorCode, Object[] args) {
		String text = MessageFormatEx.getText("ServiceError_" + errorCode);
		// With no text, code "12" and args {"a", 3} give "Error 12 a 3", and null args give just
		// "Error 12".
		if (text == null) {
			StringBuilder sb = new StringBuilder("Error ").append(errorCode);
			if (args != null)
				for (Object a : args)
					sb.append(' ').append(a);
			return sb.toString();
		}
		return MessageFormatEx.format(text, args);
	}
}
