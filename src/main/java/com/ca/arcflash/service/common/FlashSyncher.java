/*
 * Wraps one job monitor with its node, policy, VM instance and RPS ids into a job event from the
 * RPS, and returns the listeners' result.
 */
package com.ca.arcflash.service.common;

import com.ca.arcflash.listener.manager.ListenerManager;
import com.ca.arcflash.listener.service.event.FlashEvent;
import com.ca.arcflash.listener.service.event.JobEvent;
import com.ca.arcflash.listener.service.event.JobEventArg;
import com.ca.arcflash.webservice.data.FlashJobMonitor;

/**
 * Reports the monitors of this server's jobs to the listeners.
 */
public class FlashSyncher {
	private static final FlashSyncher instance = new FlashSyncher();

	public static FlashSyncher getInstance() {
		return instance;
	}

	public int reportRPSJobMonitor(FlashJobMonitor jobMonitor, String vmInstanceUuid, String policyId,
			String nodeUuid, String rpsUuid, boolean runningOnServer) {
		// The RPS uuid is passed both to the event and to its argument.
		JobEvent event = new JobEvent(FlashEvent.Source.RPS, rpsUuid);
		JobEventArg arg = new JobEventArg(jobMonitor, vmInstanceUuid, policyId);
		arg.setNodeUuid(nodeUuid);
		arg.setRpsUuid(rpsUuid);
		arg.setRunningOnServer(runningOnServer);
		event.getJobMonitors().add(arg);
		return ListenerManager.getInstance().reportJobEvent(event);
	}
}
