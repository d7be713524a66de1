/*
 * A single static test on the numeric job type; RPSCommonUtil also uses it to decide which jobs a
 * restore-only data store accepts.
 */
package com.ca.arcflash.rps.common;

/**
 * Rules on job types that the job queue applies.
 */
public class Utils {

	/**
	 * Jobs that only read a node's sessions (restore 1, copy 2, archive restore 10, instant VM 28,
	 * BMR 42, virtual standby 60 and 61, assured recovery 62, recovery proxy 80) may run side by
	 * side for one node; every other job runs once per node and data store.
	 */
	public static boolean canMultipleJobRun4SameNode(long jobType) {
		return jobType == 1 || jobType == 2 || jobType == 10 || jobType == 28 || jobType == 42
				|| jobType == 60 || jobType == 61 || jobType == 62 || jobType == 80;
	}
}
