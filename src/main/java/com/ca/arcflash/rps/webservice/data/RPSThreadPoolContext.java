/*
 * Identifies a thread pool by uuid, job type and the regular flag, and carries its core and
 * maximum sizes.
 */
package com.ca.arcflash.rps.webservice.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Key and size of the job queue thread pool of a data store (or replication plan) and job type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RPSThreadPoolContext {
	/**
	 * UUID of the data store, or of the replication plan, whose queue the pool serves.
	 */
	private String uuid;
	private long jobType;
	private boolean regular;
	/**
	 * Nothing here checks the sizes: zero, negative values, or a core size above the maximum pass
	 * through as given.
	 */
	private int corePoolSize;
	private int maximumPoolSize;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public long getJobType() {
		return jobType;
	}

	public void setJobType(long jobType) {
		this.jobType = jobType;
	}

	public boolean isRegular() {
		return regular;
	}

	public void setRegular(boolean regular) {
		this.regular = regular;
	}

	public int getCorePoolSize() {
		return corePoolSize;
	}

	public void setCorePoolSize(int corePoolSize) {
		this.corePoolSize = corePoolSize;
	}

	public int getMaximumPoolSize() {
		return maximumPoolSize;
	}

	public void setMaximumPoolSize(int maximumPoolSize) {
		this.maximumPoolSize = maximumPoolSize;
	}

	@Override
	public String toString() {
		// Prints all five fields, for logging.
		return "RPSThreadPoolContext[uuid=" + uuid + ", jobType=" + jobType + ", regular=" + regular + ", corePoolSize=" + corePoolSize + ", maximumPoolSize=" + maximumPoolSize + "]";
	}
}
