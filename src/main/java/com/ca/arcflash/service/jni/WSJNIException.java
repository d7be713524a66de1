/*
 * Checked exception with only the no-argument and message constructors; it carries no error code.
 */
package com.ca.arcflash.service.jni;

/** Thrown by the engine library when a native call fails. */
public class WSJNIException extends Exception {
	private static final long serialVersionUID = 1L;

	public WSJNIException() {
	}

	public WSJNIException(String message) {
		super(message);
	}
}
