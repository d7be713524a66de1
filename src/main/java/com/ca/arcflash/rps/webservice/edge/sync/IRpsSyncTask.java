/*
 * One sync step, given the console client to call; RpsSynchronization runs it.
 */
package com.ca.arcflash.rps.webservice.edge.sync;

import com.ca.arcflash.webservice.toedge.IEdgeCM4D2D;

/**
 * A piece of data this server sends to the management console it is registered with.
 */
public interface IRpsSyncTask {
	void doSync(IEdgeCM4D2D service);
}
