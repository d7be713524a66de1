/*
 * Holds two flags, fixed at construction, that the import path reads through the getters. Because
 * nothing changes them afterwards, one instance can be passed along freely.
 */
package com.ca.arcflash.rps.webservice.datastore;

/**
 * How an import treats a data store already at the path: overwrite its registration, and take it
 * over from another server that owns it.
 */
public class ImportDataStoreParameter {
	private final boolean overWrite;
	private final boolean forceTakeOwnership;

	public ImportDataStoreParameter(boolean overWrite, boolean forceTakeOwnership) {
		this.overWrite = overWrite;
		this.forceTakeOwnership = forceTakeOwnership;
	}

	public boolean isOverWrite() {
		return overWrite;
	}

	public boolean isForceTakeOwnership() {
		return forceTakeOwnership;
	}
}
