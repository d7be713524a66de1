/*
 * Maps engine status codes 0 to 11 to named states and back.
 */
package com.ca.arcflash.rps.webservice.data.datastore;

/**
 * Running state of a data store. The value is the overall status code the engine reports in
 * DataStoreStatus.overallStatus.
 */
public enum DataStoreRunningState {
	UNKNOWN(0), STARTING(1), RUNNING(2), STOPPING(3), STOPPED(4), MODIFYING(5), DELETING(6),
	DELETED(7), MODIFY_COPYING(8), MODIFY_FAILED(9), ABNORMAL_RESTORE_ONLY(10), ABNORMAL_BLOCK_ALL(11);

	private final int value;

	private DataStoreRunningState(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/** An unknown code gives UNKNOWN. */
	public static DataStoreRunningState parseInt(int value) {
		// Scans all constants in turn: parseInt(2) gives RUNNING, and parseInt(12) gives UNKNOWN,
		// as does 0. overallStatus is a long, so callers cast it to int first.
		for (DataStoreRunningState s : values()) {
			if (s.value == value)
				return s;
		}
		return UNKNOWN;
	}
}
