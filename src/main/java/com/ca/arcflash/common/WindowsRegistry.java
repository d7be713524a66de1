/*
 * Declares native registry calls. openKey and createKey return an int handle that getValue and
 * setValue take and closeKey releases, as CommonUtil.getProductionServerURL does in a finally
 * block.
 */
package com.ca.arcflash.common;

/**
 * Registry keys and values through the engine library. A handle of 0 means the key could not be
 * opened; getValue gives null for a missing value.
 */
public class WindowsRegistry {

	public native int openKey(String key);

	public native int createKey(String key);

	public native String getValue(int handle, String name);

	public native int setValue(int handle, String name, String value);

	public native int closeKey(int handle);
}
