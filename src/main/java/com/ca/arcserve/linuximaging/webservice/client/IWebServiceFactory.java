package com.ca.arcserve.linuximaging.webservice.client;

/** Builds clients of the Linux backup server. */
public interface IWebServiceFactory {
	/** A client of the server's Linux imaging service, made from the WSDL it publishes. */
	BaseWebServiceClientProxy getLinuxImagingWebServiceWithLocalWSDL(String protocol, String host, int port);
}
