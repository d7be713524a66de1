/*
 * Wraps the array of points; it is null until set, and the getter returns the held array itself
 * rather than a copy.
 */
package com.ca.arcflash.service.jni.model;

/** Recovery points returned by the native getRestorePoints. */
public class JRestorePointResult {
	private JRestorePoint[] recoverypointArray;

	public JRestorePoint[] getRecoverypointArray() {
		return recoverypointArray;
	}

	public void setRecoverypointArray(JRestorePoint[] recoverypointArray) {
		this.recoverypointArray = recoverypointArray;
	}

}
