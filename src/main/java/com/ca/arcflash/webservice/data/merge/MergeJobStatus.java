/*
 * Each constant carries its engine code explicitly, and that code differs from the ordinal:
 * EJS_JOB_FINISH is ordinal 0 but value 1.
 */
package com.ca.arcflash.webservice.data.merge;

/** End states of a merge job, valued as the job status codes of the engine (1 finished, 2 stopped). */
public enum MergeJobStatus {
	EJS_JOB_FINISH(1), EJS_JOB_STOPPED(2);

	private final int value;

	private MergeJobStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
