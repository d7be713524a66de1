/*
 * Holds a port of the peer-RPS service in the base proxy and hands it back cast to its interface,
 * for calls from this server to another RPS.
 */
package com.ca.arcflash.rps.webservice;

import com.ca.arcflash.rps.webservice.endpoint.IRPSService4RPS;
import com.ca.arcflash.webservice.BaseWebServiceClientProxy;

/** A client of a peer RPS's endpoint for other servers. */
public class RPSWebServiceClientProxy extends BaseWebServiceClientProxy {
	public RPSWebServiceClientProxy(IRPSService4RPS service) {
		super(service);
	}

	public IRPSService4RPS getServiceForRPS() {
		return (IRPSService4RPS) service;
	}
}
