/*
 * The class adds nothing of its own; its constructor hands the job and session group straight to
 * BaseRepJobLauncher.
 */
package com.ca.arcflash.rps.webservice.replication;

import com.ca.arcflash.rps.common.RPSSessionGroup;
import com.ca.arcflash.rps.webservice.scheduler.AbstractRPSJob;

public class LocalReplicationLauncher extends BaseRepJobLauncher
{
	public LocalReplicationLauncher(AbstractRPSJob job,
			RPSSessionGroup sessionGroup) {
		super(job, sessionGroup);
	}
	
}
