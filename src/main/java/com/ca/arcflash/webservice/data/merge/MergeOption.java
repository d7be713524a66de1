/*
 * Holds the single merge option EMO_START with explicit code 0, read through getValue.
 */
package com.ca.arcflash.webservice.data.merge;

/** Options of a merge job script. */
public enum MergeOption {
	EMO_START(0);

	private final int value;

	private MergeOption(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
