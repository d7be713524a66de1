/*
 * Adds an ArchiveJobScript to the common job fields of BaseJobArg, and as a root element it can be
 * marshalled on its own.
 */
package com.ca.arcflash.webservice.data.job.rps;

import com.ca.arcflash.webservice.data.archive.ArchiveJobScript;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** Argument of a file copy or archive job. */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ArchiveJobArg extends BaseJobArg {
	private static final long serialVersionUID = 1133459658L;
	/**
	 * Null until set; the script is the only field this class adds.
	 */
	private ArchiveJobScript jobScript;

	public ArchiveJobScript getJobScript() {
		return jobScript;
	}

	public void setJobScript(ArchiveJobScript jobScript) {
		this.jobScript = jobScript;
	}
}
