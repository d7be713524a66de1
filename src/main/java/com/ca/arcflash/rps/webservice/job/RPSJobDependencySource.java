/*
 * Pairs the base dependency record (client UUID, job type, job status) with the job object and a
 * plan group id.
 */
package com.ca.arcflash.rps.webservice.job;

import com.ca.arcflash.rps.webservice.scheduler.AbstractRPSJob;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;

import javax.xml.bind.annotation.XmlTransient;

/**
 * A finished job of this server that other jobs depend on, with the job itself, so that the
 * services that follow it can read its data store and node. Only the base fields are sent.
 */
public class RPSJobDependencySource extends JobDependencySource {
	private static final long serialVersionUID = 1L;
	@XmlTransient
	private transient AbstractRPSJob rpsJob;
	private String planGlobalGuid;

	public RPSJobDependencySource(String clientUUID, long jobType, long jobStatus, AbstractRPSJob rpsJob) {
		super(clientUUID, jobType, jobStatus);
		this.rpsJob = rpsJob;
	}

	/** The plan group of the job the source is, as the agent's job argument names it. */
	public void setPlanGlobalGuid(String planGlobalGuid) {
		this.planGlobalGuid = planGlobalGuid;
	}

	public AbstractRPSJob getRpsJob() {
		return rpsJob;
	}
}
