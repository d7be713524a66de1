/*
 * Singleton front that forwards getCPMServiceClient to a proxy installed through a static setter,
 * and fails while no proxy is set.
 */
package com.ca.arcflash.service.edge;

import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.webservice.toedge.IEdgeCM4D2D;

/**
 * Hands out the console client through the proxy set at start.
 */
public class EdgeServiceProxyImpl implements IEdgeServiceProxy {
	private static final EdgeServiceProxyImpl instance = new EdgeServiceProxyImpl();
	/**
	 * Static and volatile, so a proxy set by one thread is seen by every thread and through every
	 * instance.
	 */
	private static volatile IEdgeServiceProxy proxy;

	public static EdgeServiceProxyImpl getInstance() {
		return instance;
	}

	public static void setEdgeServiceProxy(IEdgeServiceProxy edgeServiceProxy) {
		proxy = edgeServiceProxy;
	}

	@Override
	public IEdgeCM4D2D getCPMServiceClient() throws ServiceException {
		// Read once into a local, so that a concurrent reset to null cannot land between the check
		// and the call.
		IEdgeServiceProxy p = proxy;
		if (p == null)
			throw new ServiceException("No console proxy is set", "EdgeConnectError");
		return p.getCPMServiceClient();
	}
}
