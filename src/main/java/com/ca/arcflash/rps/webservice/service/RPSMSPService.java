/*
 * Sends an MSP customer's name and password to the console through the service proxy and throws
 * when the name is missing or the console refuses the account.
 */
package com.ca.arcflash.rps.webservice.service;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.webservice.util.EdgeServiceProxyManager;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.webservice.FlashServiceErrorCode;

/**
 * MSP customer accounts, checked by the MSP console this server is registered with.
 */
public class RPSMSPService {

	/** Throws unless the MSP console accepts the customer account. */
	public static void validateMSPUser(String username, String password) throws ServiceException {
		// Only the name is checked here; an empty or null password still goes to the console.
		if (StringUtil.isEmptyOrNull(username))
			throw new ServiceException("No MSP user name", FlashServiceErrorCode.Common_LoginFailed);
		EdgeServiceProxyManager.getInstance().getMspServiceClient4RPS().validateCustomer(username, password);
	}
}
