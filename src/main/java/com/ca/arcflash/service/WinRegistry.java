package com.ca.arcflash.service;

/** Reads registry values through the engine library; hive is a root key such as HKEY_LOCAL_MACHINE (-2147483646). */
public class WinRegistry {

	/** @return the value, or null when the key or value is missing */
	public static native String readString(int hive, String key, String valueName);
}
