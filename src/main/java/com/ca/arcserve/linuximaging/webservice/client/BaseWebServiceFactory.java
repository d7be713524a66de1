/*
 * Builds a Linux imaging client by composing the service address from the protocol, host, port and
 * SERVICE_NAME, then wrapping the new port in a proxy.
 */
package com.ca.arcserve.linuximaging.webservice.client;

import com.ca.arcflash.webservice.WebServiceFactory;
import com.ca.arcserve.linuximaging.webservice.ILinuximagingService;

/**
 * Clients of the Linux backup server's service, published at
 * {@code <protocol>://<host>:<port>/WebServiceImpl/services/LinuximagingService}.
 */
public class BaseWebServiceFactory implements IWebServiceFactory {
	/**
	 * Renaming this changes the address path that every client uses.
	 */
	public static final String SERVICE_NAME = "LinuximagingService";

	@Override
	public BaseWebServiceClientProxy getLinuxImagingWebServiceWithLocalWSDL(String protocol, String host, int port) {
		return new BaseWebServiceClientProxy(WebServiceFactory.createPort(ILinuximagingService.class,
				WebServiceFactory.getServiceURL(protocol, host, port, SERVICE_NAME), 0, 0));
	}
}
