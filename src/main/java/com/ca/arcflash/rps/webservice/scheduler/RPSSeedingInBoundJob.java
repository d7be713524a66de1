/*
 * Specializes RPSReplicationInBoundJob by overriding three hooks: a fixed job type, no observers,
 * and no email alert whatever the settings or monitor passed in.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.rps.jni.model.JRPSJobInfo;
import com.ca.arcflash.rps.json.model.RPSReplicationExtendsModel;
import com.ca.arcflash.rps.webservice.data.policy.RpsEmailAlertSettings;
import com.ca.arcflash.webservice.data.FlashJobMonitor;

import java.util.Observer;

/**
 * Receiving side of a seeding (jump start) job, type 44. It is accepted like a replication
 * in-bound job, but nothing is triggered after it and it sends no mail, as its sending side does.
 */
public class RPSSeedingInBoundJob extends RPSReplicationInBoundJob {

	public RPSSeedingInBoundJob(JRPSJobInfo jRpsJobInfo, RPSReplicationExtendsModel model) {
		super(jRpsJobInfo, model);
		// Types 43 and 44 do not lock their own node by themselves.
		nodesUUID.add(d2duuid);
	}

	public RPSSeedingInBoundJob() {
		super();
	}

	@Override
	public long getJobType() {
		// Returned regardless of the jobType field, so code that reads the field directly may see
		// a different value.
		return 44L;
	}

	@Override
	protected Observer[] getObservers() {
		return null;
	}

	@Override
	protected boolean enableEmailAlert(RpsEmailAlertSettings emailAlertSetting, FlashJobMonitor monitor,
			boolean missed) {
		// Ignores both the settings and missed, so even a missed job sends nothing.
		return false;
	}
}
