/*
 * Names who asked to pause or resume a merge, with a minor code on each constant.
 */
package com.ca.arcflash.webservice.data.merge;

/**
 * Who asked to pause or resume a merge. The minor code tells a data store action apart
 * (1 remove, 2 modify, 3 stop).
 */
public enum MergeAPISource {
	UNKNOWN, MANUALLY, D2D_JOBS, ASBU_BACKUP, DATA_STORE;

	/**
	 * Each constant is one JVM-wide object, so a value set here is seen by every holder until set
	 * again, and Java serialization of an enum keeps only its name, not this field.
	 */
	private int minorDiff;

	public int getMinorDiff() {
		return minorDiff;
	}

	public void setMinorDiff(int minorDiff) {
		this.minorDiff = minorDiff;
	}
}
