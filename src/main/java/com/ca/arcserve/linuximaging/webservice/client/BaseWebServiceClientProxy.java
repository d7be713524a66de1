/*
 * Wraps one port object typed as Object, so callers must cast it to the service interface before
 * calling it.
 */
package com.ca.arcserve.linuximaging.webservice.client;

/** A client of the Linux backup server: the JAX-WS port calls go through. */
public class BaseWebServiceClientProxy {
	private final Object service;

	public BaseWebServiceClientProxy(Object service) {
		this.service = service;
	}

	public Object getService() {
		return service;
	}
}
