/*
 * Returns the engine's product registry root with one trailing backslash dropped, so callers can
 * append "\\" and a subkey without doubling it; null passes through.
 */
package com.ca.arcflash.common;

import com.ca.arcflash.rps.jni.RPSWSJNI;

/**
 * Registry key paths of the product.
 */
public class CommonRegistryKey {

	/** The product's registry root, as the engine names it. */
	public static String getRPSRegistryRoot() {
		String root = RPSWSJNI.GetRegRootPathByProduct();
		if (root != null && root.endsWith("\\"))
			root = root.substring(0, root.length() - 1);
		return root;
	}
}
