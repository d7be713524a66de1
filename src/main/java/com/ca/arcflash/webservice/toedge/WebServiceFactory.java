/*
 * Keeps the console registration given to setEdgeD2DRegConfig. It makes console clients by
 * stripping the query from a WSDL URL and passing the bare address to the shared port factory.
 */
package com.ca.arcflash.webservice.toedge;

import com.ca.arcflash.rps.webservice.registration.EdgeRPSRegConfigImpl;

/** Builds clients of the management console's web services from the WSDL URL of the registration. */
public class WebServiceFactory {
	/**
	 * Volatile, so a value set by one thread is seen by later reads in other threads without
	 * locking.
	 */
	private static volatile EdgeRPSRegConfigImpl edgeRegConfig;

	/** The registration settings of this server with the console, kept for the clients made here. */
	public static void setEdgeD2DRegConfig(EdgeRPSRegConfigImpl config) {
		edgeRegConfig = config;
	}

	/** @param wsdlURL the service's address, with or without "?wsdl" */
	public static <T> T getEdgeService(String wsdlURL, Class<T> sei) {
		return com.ca.arcflash.webservice.WebServiceFactory.createPort(sei, address(wsdlURL), 0, 0);
	}

	/** The endpoint address of a WSDL URL: the URL without its query. */
	public static String address(String wsdlURL) {
		// Only the first '?' counts: a/b?wsdl gives a/b, a URL without '?' comes back unchanged,
		// and a null URL throws NullPointerException.
		int i = wsdlURL.indexOf('?');
		return i < 0 ? wsdlURL : wsdlURL.substring(0, i);
	}
}
