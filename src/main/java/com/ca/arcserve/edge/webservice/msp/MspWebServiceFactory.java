/*
 * Derives the MSP service address from the console's WSDL URL and builds a client for it through
 * the shared port factory.
 */
package com.ca.arcserve.edge.webservice.msp;

import com.ca.arcflash.webservice.WebServiceFactory;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.ws.WebServiceException;

/**
 * Builds clients of the MSP service. It is published beside the console service the registration
 * names: for {@code .../services/<console service>?wsdl} at {@code .../services/Msp4RpsService}.
 */
public class MspWebServiceFactory {
	public static final String MSP_SERVICE = "Msp4RpsService";

	public static IMsp4RpsService createMsp4RpsService(String consoleWSDL) {
		try {
			// Resolving relative to the console URL replaces its last path segment and drops the
			// query, so .../management/services/EdgeCM4D2D?wsdl becomes
			// .../management/services/Msp4RpsService; a base ending in '/' gets the name appended
			// instead.
			String address = new URL(new URL(consoleWSDL), MSP_SERVICE).toString();
			return WebServiceFactory.createPort(IMsp4RpsService.class, address, 0, 0);
		} catch (MalformedURLException e) {
			// A malformed URL becomes an unchecked WebServiceException, so callers meet it as they
			// would a failed web service call.
			throw new WebServiceException("Invalid console URL " + consoleWSDL, e);
		}
	}
}
