/*
 * Holds one server's job history XML as a single string; the source and server UUID live in
 * FlashEvent. Field access makes XML binding read and write the content field directly, without
 * the accessors.
 */
package com.ca.arcflash.listener.service.event;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Job history records (XML as the engine keeps them) since the last report.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JobHistoryEvent extends FlashEvent {
	private static final long serialVersionUID = 1L;
	private String content;

	/**
	 * XML binding needs this empty constructor to build the event before it fills the fields.
	 */
	public JobHistoryEvent() {
	}

	public JobHistoryEvent(Source source, String serverUuid, String content) {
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
