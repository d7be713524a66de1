/*
 * Starts an instant VM from an IVMJobArg and later stops it by that job's UUID, deleting the VM
 * only when deleteVM is true.
 */
package com.ca.arcflash.webservice;

import com.ca.arcflash.webservice.data.job.rps.IVMJobArg;

import javax.jws.WebService;

/** The instant VM service of an agent. */
@WebService
public interface IInstantVMService extends IFlashCommonService {
	int validateUserByUUID(String uuid);

	long startInstantVMFromRPS(IVMJobArg arg);

	void stopInstantVM(String ivmJobUUID, boolean deleteVM);
}
