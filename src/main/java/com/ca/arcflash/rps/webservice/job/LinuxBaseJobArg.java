/*
 * Adds the job UUID to the base argument that carries the source server's fields. Listing
 * LinuxBackupJobArg in @XmlSeeAlso makes a JAXB context built for this class know the subclass
 * too, so the subclass's extra field survives marshalling.
 */
package com.ca.arcflash.rps.webservice.job;

import com.ca.arcflash.webservice.data.job.rps.BaseJobArgWithSourceInfo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * A job of a Linux node that the Linux backup server submits through this server. The source
 * fields name that server; the job UUID is the job's identity there. Sent back to it as XML.
 */
@XmlRootElement
@XmlSeeAlso({LinuxBackupJobArg.class})
@XmlAccessorType(XmlAccessType.FIELD)
public class LinuxBaseJobArg extends BaseJobArgWithSourceInfo {
	private static final long serialVersionUID = 1466130553L;
	private String jobuuid;

	public String getJobuuid() {
		return jobuuid;
	}

	public void setJobuuid(String jobuuid) {
		this.jobuuid = jobuuid;
	}
}
