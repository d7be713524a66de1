/*
 * Reuses RPSFsCatalogJob as it is, except for the job type, which the constructor overwrites after
 * the superclass has set its own.
 */
package com.ca.arcflash.rps.webservice.scheduler;

/**
 * File-system catalog made on request for one session (queue type 3), scheduled in its own job
 * group. It runs as the catalog after backup does; its job type is 16 (20 for a VM).
 */
public class RPSFsOnDemandCatalogJob extends RPSFsCatalogJob {

	public RPSFsOnDemandCatalogJob() {
		super();
		jobType = 16L;
	}
}
