/*
 * FlashEvent subclass carrying one string of content. JAXB uses the empty constructor and fills
 * the fields, while senders use the three-argument one.
 */
package com.ca.arcflash.listener.service.event;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Data to synchronise with the console (XML as the engine keeps it).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSyncEvent extends FlashEvent {
	private static final long serialVersionUID = 1L;
	/**
	 * Sent as a single XML text value, so any markup inside it is escaped rather than nested.
	 */
	private String content;

	public DataSyncEvent() {
	}

	public DataSyncEvent(Source source, String serverUuid, String content) {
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
