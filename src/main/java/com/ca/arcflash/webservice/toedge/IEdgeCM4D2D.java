/*
 * Declares the two console calls this server makes, a session login by UUID and a notice, each of
 * which ends in EdgeServiceFault when the console refuses it.
 */
package com.ca.arcflash.webservice.toedge;

import com.ca.arcflash.webservice.edge.data.notify.NotifyMessage;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;

import javax.jws.WebService;

/** The management console's web service for the servers it manages. */
@WebService
public interface IEdgeCM4D2D {
	/** Logs the caller's session in with the console's UUID from the registration. */
	int validateUserByUUID(String uuid) throws EdgeServiceFault;

	void notify(NotifyMessage message) throws EdgeServiceFault;
}
