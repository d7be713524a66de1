/*
 * Declares the MSP console's two calls: a customer login for the session, and the registration of
 * a whole list of replicated nodes in one call.
 */
package com.ca.arcserve.edge.webservice.msp;

import com.ca.arcserve.edge.webservice.msp.data.RemoteNodeRegInfo;

import java.util.List;

import javax.jws.WebService;

/** The MSP console's web service for the servers that replicate into the MSP. */
@WebService
public interface IMsp4RpsService {
	/** Logs the caller's session in with an MSP customer account; wrong credentials end in a SOAP fault. */
	void validateCustomer(String username, String password);

	void registerRemoteNodes(List<RemoteNodeRegInfo> nodes);
}
