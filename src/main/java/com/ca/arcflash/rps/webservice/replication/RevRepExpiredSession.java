/*
 * Names one expired session by number and GUID. It is serializable and bound to XML by field, so
 * unset values read as 0 and null.
 */
package com.ca.arcflash.rps.webservice.replication;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One reverse replicated session that has passed its keep time, as the native layer reports it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RevRepExpiredSession implements Serializable {
	private static final long serialVersionUID = 1L;

	private long sessionNumber;
	private String sessionGuid;

	public long getSessionNumber() {
		return sessionNumber;
	}

	public void setSessionNumber(long sessionNumber) {
		this.sessionNumber = sessionNumber;
	}

	public String getSessionGuid() {
		return sessionGuid;
	}

	public void setSessionGuid(String sessionGuid) {
		this.sessionGuid = sessionGuid;
	}
}
