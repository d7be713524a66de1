/*
 * Order matters: EJP_MERGING's ordinal is 2, and inserting a constant before it would shift that
 * number.
 */
package com.ca.arcflash.webservice.data.merge;

/** Phases of a merge job; the ordinal is the engine's phase number. */
public enum MergeJobPhase {
	EJP_PROC_ENTER, EJP_START_OF_JOB, EJP_MERGING, EJP_END_OF_JOB, EJP_PROC_EXIT
}
