/*
 * Starts at 0; the caller reads getValue after the native call.
 */
package com.ca.arcflash.service.jni.model;

/** A long the native side reads and writes (out-parameter). */
public class JRWLong {
	private long value;

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

}
