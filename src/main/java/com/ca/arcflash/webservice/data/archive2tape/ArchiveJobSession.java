/*
 * Serializable JAXB bean that identifies one backup session by an id, a time value and a type
 * code, all longs that default to 0.
 */
package com.ca.arcflash.webservice.data.archive2tape;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A backup session to archive to tape. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ArchiveJobSession implements Serializable {
	private static final long serialVersionUID = 239226144L;
	private long sessionId;
	private long sessionTime;
	/**
	 * Spelled schedueType; with field access JAXB takes the element name from this field, so
	 * renaming it changes the XML.
	 */
	private long schedueType;

	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	public long getSessionTime() {
		return sessionTime;
	}

	public void setSessionTime(long sessionTime) {
		this.sessionTime = sessionTime;
	}

	public long getSchedueType() {
		return schedueType;
	}

	public void setSchedueType(long schedueType) {
		this.schedueType = schedueType;
	}
}
