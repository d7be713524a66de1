/*
 * Assured recovery calls on an agent: ask whether an ArJobArg is inside its time range, launch it,
 * or cancel a job by UUID with an int reason.
 */
package com.ca.arcflash.webservice;

import com.ca.arcflash.webservice.data.job.rps.ArJobArg;

import javax.jws.WebService;

/** The assured recovery service of an agent acting as assured recovery proxy. */
@WebService
public interface IAssuredRecoveryService extends IFlashCommonService {
	/**
	 * Redeclared from IFlashCommonService. The log-in must succeed on the session before the other
	 * calls.
	 */
	int validateUserByUUID(String uuid);

	boolean isArJobInTimeRange(ArJobArg arg);

	long launchArJob(ArJobArg arg);

	long cancelArJob(String jobUUID, int reason);
}
