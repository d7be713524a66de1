package com.ca.arcflash.webservice;

import javax.jws.WebService;

/** What every web service of an agent offers: the log-in of the caller's session by login UUID. */
@WebService
public interface IFlashCommonService {
	/** @return 0 when the UUID is the agent's; a wrong one ends in a SOAP fault */
	int validateUserByUUID(String uuid);
}
