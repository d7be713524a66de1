/*
 * Virtual standby calls on a proxy agent: ask whether a ConversionJobArg falls in its time range,
 * then launch the job, which returns a long.
 */
package com.ca.arcflash.webservice;

import com.ca.arcflash.webservice.data.job.rps.ConversionJobArg;

import javax.jws.WebService;

/** The virtual standby service of an agent acting as virtual standby proxy. */
@WebService
public interface IVirtualStandbyService extends IFlashCommonService {
	int validateUserByUUID(String uuid);

	boolean isVirtualStandbyJobInTimeRange(ConversionJobArg arg);

	long launchVirtualStandbyJob(ConversionJobArg arg);
}
