/*
 * Asks a service whether its job must run after the finished job described by a
 * JobDependencySource.
 */
package com.ca.arcflash.webservice.data.job.rps;

/** A service whose job may have to run after the given job ends (and so holds back a merge). */
public interface IJobDependency {
	boolean needRun(JobDependencySource source);
}
