/*
 * Unchecked error for a request the console refused.
 */
package com.ca.arcflash.spog.client.impl;

/** The cloud console refused a request: its error code and message. */
public class SpogException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	/**
	 * The console's own code, or the HTTP status as text when the error body had no code, or
	 * NO_TOKEN after a log-in that returned no token.
	 */
	private final String errorCode;

	public SpogException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
