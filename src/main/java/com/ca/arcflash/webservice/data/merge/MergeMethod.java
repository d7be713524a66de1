/*
 * Carries explicit engine codes 0 and 1, which equal the ordinals but stay fixed if the constants
 * are reordered.
 */
package com.ca.arcflash.webservice.data.merge;

/** How the engine merges sessions: incrementals into the full, or by session ranges. */
public enum MergeMethod {
	EMM_INC_2_FUL(0), EMM_SESS_RANGES(1);

	private final int value;

	private MergeMethod(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
