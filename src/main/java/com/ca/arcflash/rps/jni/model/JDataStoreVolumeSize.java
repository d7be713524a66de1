/*
 * Carries two numbers, capacity and used space, and never checks that used stays within capacity.
 * Free space is their difference, for example 500 − 120 = 380.
 */
package com.ca.arcflash.rps.jni.model;

/** Capacity and used space of the volumes of data stores. */
public class JDataStoreVolumeSize {
	private long ulCapacitySize;
	private long ulUsedSpace;

	public long getUlCapacitySize() {
		return ulCapacitySize;
	}

	public void setUlCapacitySize(long ulCapacitySize) {
		this.ulCapacitySize = ulCapacitySize;
	}

	public long getUlUsedSpace() {
		return ulUsedSpace;
	}

	public void setUlUsedSpace(long ulUsedSpace) {
		this.ulUsedSpace = ulUsedSpace;
	}

}
