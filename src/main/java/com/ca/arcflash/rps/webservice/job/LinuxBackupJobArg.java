/*
 * Adds one int, the advance session type, to the Linux base job argument; with FIELD access JAXB
 * binds it from the field itself.
 */
package com.ca.arcflash.rps.webservice.job;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Linux backup job (job type 3 full, 4 incremental, 5 verify). The advance session type holds
 * the period flags (daily, weekly, monthly) of the session it makes.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LinuxBackupJobArg extends LinuxBaseJobArg {
	/**
	 * A fixed serialVersionUID keeps Java-serialized forms readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1940277245L;
	private int advanceSessionType;

	public int getAdvanceSessionType() {
		return advanceSessionType;
	}

	public void setAdvanceSessionType(int advanceSessionType) {
		this.advanceSessionType = advanceSessionType;
	}
}
