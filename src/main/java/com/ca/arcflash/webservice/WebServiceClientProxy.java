/*
 * Gives typed access to the one port it wraps. Each getter casts that same object, so only the
 * getter that matches the factory method that built the proxy succeeds.
 */
package com.ca.arcflash.webservice;

/** A client of one of an agent's web services; each getter gives the port as that service. */
public class WebServiceClientProxy extends BaseWebServiceClientProxy {
	public WebServiceClientProxy(Object service) {
		super(service);
	}

	/**
	 * Class.cast throws ClassCastException if the port does not implement sei, and so do the plain
	 * casts below.
	 */
	public <T extends IFlashCommonService> T getFlashService(Class<T> sei) {
		return sei.cast(service);
	}

	public IAssuredRecoveryService getAssuredRecoveryService() {
		return (IAssuredRecoveryService) service;
	}

	public IInstantVMService getInstantVMService() {
		return (IInstantVMService) service;
	}

	public IVirtualStandbyService getVirtualStandbyService() {
		return (IVirtualStandbyService) service;
	}
}
