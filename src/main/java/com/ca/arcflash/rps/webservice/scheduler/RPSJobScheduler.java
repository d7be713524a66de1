/*
 * Holds a datastore, a client, a flag for being triggered by a job and a delay in seconds; every
 * method only stores or returns a field, with no checks.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.common.RPSDataStoreInfo;

public class RPSJobScheduler {

	private RPSDataStoreInfo dsInfo;
	private RPSD2DServerInfo clientInfo;
	private boolean triggerByJob;
	/**
	 * Stored exactly as given, with no unit conversion or range check, so zero or a negative value
	 * is kept as is.
	 */
	private long delayInSeconds;

	public void SetDataStoreInfo(RPSDataStoreInfo value) {
		this.dsInfo = value;
	}

	public RPSDataStoreInfo GetDataStoreInfo() {
		return this.dsInfo;
	}

	public void SetClientInfo(RPSD2DServerInfo value) {
		this.clientInfo = value;
	}

	public RPSD2DServerInfo GetClientInfo() {
		return this.clientInfo;
	}

	public void SetTriggerByJob(boolean value) {
		this.triggerByJob = value;
	}

	public boolean GetTriggerByJob() {
		return this.triggerByJob;
	}

	public void SetDelayInSeconds(long value) {
		this.delayInSeconds = value;
	}

	public long GetDelayInSeconds() {
		return this.delayInSeconds;
	}

}
