/*
 * Checks for a registration, then runs the task off the caller's thread, so startSynchronize
 * returns at once and passes back no result or error.
 */
package com.ca.arcflash.rps.webservice.edge.sync;

import com.ca.arcflash.rps.webservice.registration.RPSRegistration;
import com.ca.arcflash.rps.webservice.util.EdgeServiceProxyManager;
import com.ca.arcflash.webservice.toedge.IEdgeCM4D2D;

import org.apache.log4j.Logger;

/**
 * Runs a sync task in its own thread, with the console client of this server's registration.
 * Without a registration there is no console to sync to and nothing runs.
 */
public class RpsSynchronization {
	private static final Logger logger = Logger.getLogger(RpsSynchronization.class);
	private final IRpsSyncTask task;

	public RpsSynchronization(IRpsSyncTask task) {
		this.task = task;
	}

	public void startSynchronize() {
		if (RPSRegistration.getInstance().getRPSRegInfo() == null) {
			logger.info("Not registered with a console, nothing to synchronize.");
			return;
		}
		Thread t = new Thread("RpsSynchronization") {
			@Override
			public void run() {
				try {
					// The client is fetched inside the thread, so a failure to get it is logged
					// the same way as a failed sync.
					IEdgeCM4D2D service = EdgeServiceProxyManager.getInstance().getCPMServiceClient();
					task.doSync(service);
				} catch (Throwable e) {
					logger.error("Synchronize to console failed: " + e.getMessage(), e);
				}
			}
		};
		// A daemon thread does not keep the JVM alive at shutdown.
		t.setDaemon(true);
		t.start();
	}
}
