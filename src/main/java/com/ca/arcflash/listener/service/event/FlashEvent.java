/*
 * Base event holding the sender's kind, its server UUID and a creation time. @XmlSeeAlso names the
 * six subclasses so JAXB can bind any of them where a FlashEvent is declared, and field access
 * binds the private fields directly.
 */
package com.ca.arcflash.listener.service.event;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * An event one server reports to its listeners: who sent it and when.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ JobEvent.class, ActivityLogEvent.class, JobHistoryEvent.class, DataSyncEvent.class,
		SessionReportEvent.class, DatastoreStatusChangeEvent.class })
public class FlashEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Source {
		D2D, RPS
	}

	private Source source;
	private String serverUuid;
	// Stamped at construction, including JAXB's empty construction, after which an incoming value
	// replaces it.
	private Date time = new Date();

	public FlashEvent() {
	}

	public FlashEvent(Source source, String serverUuid) {
		this.source = source;
		this.serverUuid = serverUuid;
	}

	public Source getSource() {
		return source;
	}

	public void setSource(Source source) {
		this.source = source;
	}

	public String getServerUuid() {
		return serverUuid;
	}

	public void setServerUuid(String serverUuid) {
		this.serverUuid = serverUuid;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}
}
