/*
 * Has no fields besides the UID, so an instance carries no data through serialization.
 */
package com.ca.arcserve.linuximaging.webservice.data;

import java.io.Serializable;

/** The status of a job running on the Linux backup server; this server reads none of its fields. */
public class JobStatus implements Serializable {
	private static final long serialVersionUID = 1L;
}
