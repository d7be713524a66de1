package com.ca.arcserve.linuximaging.webservice.data.sync;

import java.io.Serializable;

/** The monitor of a job on the Linux backup server, as synchronized; this server reads none of its fields. */
public class SyncJobMonitor implements Serializable {
	private static final long serialVersionUID = 1L;
}
