/*
 * A single operation: obtain a console client, or throw a ServiceException when that fails.
 */
package com.ca.arcflash.service.edge;

import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.webservice.toedge.IEdgeCM4D2D;

/**
 * Gives a logged-in client of the console this server is registered with.
 */
public interface IEdgeServiceProxy {

	IEdgeCM4D2D getCPMServiceClient() throws ServiceException;
}
