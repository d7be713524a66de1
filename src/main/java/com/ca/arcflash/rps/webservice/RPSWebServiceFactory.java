/*
 * Builds a client of another RPS from protocol, host and port. Each call creates a fresh port, so
 * each client keeps its own session and must log in with its own first call.
 */
package com.ca.arcflash.rps.webservice;

import com.ca.arcflash.rps.webservice.endpoint.IRPSService4RPS;
import com.ca.arcflash.webservice.WebServiceFactory;

/**
 * Builds clients of a peer RPS. Its endpoints are published at
 * {@code <protocol>://<host>:<port>/WebServiceImpl/services/RPSService4RPS} (and
 * {@code .../RPSService4D2D} for agents); the client keeps its HTTP session, which its first call
 * (validateUser or validateUserByUUID) logs in.
 */
public class RPSWebServiceFactory {
	/**
	 * Last path segment of the service URL that getServiceURL builds.
	 */
	public static final String RPS_SERVICE_4_RPS = "RPSService4RPS";

	/** @param protocol "http" or "https", with or without a trailing ":" */
	public static RPSWebServiceClientProxy getRPSService4RPS(String protocol, String host, int port) {
		return new RPSWebServiceClientProxy(WebServiceFactory.createPort(IRPSService4RPS.class,
				WebServiceFactory.getServiceURL(protocol, host, port, RPS_SERVICE_4_RPS), 0, 0));
	}
}
