/*
 * Base of the client proxies. Subclasses cast the stored port to the interface they need.
 */
package com.ca.arcflash.webservice;

/** A client of a remote web service: holds the JAX-WS port that calls go through. */
public class BaseWebServiceClientProxy {
	/**
	 * Set once by the constructor and never replaced.
	 */
	protected final Object service;

	public BaseWebServiceClientProxy(Object service) {
		this.service = service;
	}
}
