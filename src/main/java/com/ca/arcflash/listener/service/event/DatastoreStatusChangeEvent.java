/*
 * FlashEvent subclass wrapping one DatastoreStatusChangeEventArg.
 * ListenerManager.reportDatastoreStatus builds it from an arg plus the sending event's kind and
 * server UUID.
 */
package com.ca.arcflash.listener.service.event;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A data store changed state.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DatastoreStatusChangeEvent extends FlashEvent {
	private static final long serialVersionUID = 1L;
	/**
	 * The arg has its own serverUuid field, which this constructor does not fill from the event's.
	 */
	private DatastoreStatusChangeEventArg arg;

	public DatastoreStatusChangeEvent() {
	}

	public DatastoreStatusChangeEvent(Source source, String serverUuid, DatastoreStatusChangeEventArg arg) {
		super(source, serverUuid);
		this.arg = arg;
	}

	public DatastoreStatusChangeEventArg getArg() {
		return arg;
	}

	public void setArg(DatastoreStatusChangeEventArg arg) {
		this.arg = arg;
	}
}
