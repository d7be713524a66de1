/*
 * Carries one server's session report XML as plain text beside the source and server UUID kept by
 * FlashEvent, bound to XML through its fields rather than its getters.
 */
package com.ca.arcflash.listener.service.event;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Recovery point (session) report records since the last report (XML).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SessionReportEvent extends FlashEvent {
	private static final long serialVersionUID = 1L;
	private String content;

	/**
	 * Used by XML binding, which creates the object empty and then sets its fields.
	 */
	public SessionReportEvent() {
	}

	public SessionReportEvent(Source source, String serverUuid, String content) {
		super(source, serverUuid);
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
