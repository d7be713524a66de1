/*
 * Reads switch values from the registry key named by the module under the RPS root. A missing key,
 * a blank value or a read error counts as unset, so callers get their default.
 */
package com.ca.arcflash.service.common;

import com.ca.arcflash.common.CommonRegistryKey;
import com.ca.arcflash.common.WindowsRegistry;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Tuning switches kept as registry values under the product root, one subkey per module.
 */
public class FlashSwitch {
	/**
	 * Holds boolean answers keyed by module and name; entries are never removed, so a changed
	 * registry value is seen only after a restart.
	 */
	private static final ConcurrentHashMap<String, Boolean> cache = new ConcurrentHashMap<String, Boolean>();

	/** The value as a number; the default when unset or not a number. */
	public static int getSwitchIntFromReg(String name, int defaultValue, String module) {
		// Read on every call, not cached: " 5 " gives 5, and "abc" gives the default.
		String v = read(module, name);
		if (v == null)
			return defaultValue;
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Whether the switch holds the enabled value; the default when unset. The answer is read
	 * once and kept.
	 */
	public static boolean isSiwtchEnableFromReg_Cache(String name, String module, String enabledValue,
			boolean defaultValue) {
		String key = module + "\\" + name;
		Boolean b = cache.get(key);
		if (b == null) {
			String v = read(module, name);
			// With enabled value "1", a stored "1" gives true, "0" gives false, and unset gives
			// the default.
			b = v == null ? defaultValue : v.trim().equalsIgnoreCase(enabledValue);
			cache.put(key, b);
		}
		return b;
	}

	private static String read(String module, String name) {
		WindowsRegistry registry = new WindowsRegistry();
		int handle = 0;
		try {
			handle = registry.openKey(CommonRegistryKey.getRPSRegistryRoot() + "\\" + module);
			if (handle == 0)
				return null;
			String v = registry.getValue(handle, name);
			return v == null || v.trim().isEmpty() ? null : v;
		} catch (Throwable e) {
			return null;
		} finally {
			// The key is closed only when it was opened, even when reading threw.
			if (handle != 0) {
				try {
					registry.closeKey(handle);
				} catch (Throwable e) {
				}
			}
		}
	}
}
