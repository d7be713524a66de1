/*
 * Describes one event listener by kind, service URL, UUID and event filters, plus two flags about
 * cloud use. createListenerInfo builds one with the first four set and both flags false. JAXB
 * binds the fields directly and writes the enum by constant name, so renaming CPM or a field
 * changes what is written.
 */
package com.ca.arcflash.webservice.data.listener;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** A listener (such as the console) that this server sends its events to; kept in the listener file. */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FlashListenerInfo implements Serializable {
	private static final long serialVersionUID = 1902581242L;
	private ListenerType type;
	private String url;
	private String uuid;
	/**
	 * May be null; getFilters returns the array as is.
	 */
	private String[] filters;
	private boolean inCloud;
	private boolean managedByArcserveCloud;

	/** Kinds of listener. */
	public enum ListenerType {
		CPM
	}

	/** A listener of the given kind at the given service URL, with its UUID and event filters. */
	public static FlashListenerInfo createListenerInfo(ListenerType type, String url, String uuid, String[] filters) {
		// filters is stored as the caller's array, not a copy, and no argument is checked for
		// null.
		FlashListenerInfo info = new FlashListenerInfo();
		info.type = type;
		info.url = url;
		info.uuid = uuid;
		info.filters = filters;
		return info;
	}

	public ListenerType getType() {
		return type;
	}

	public void setType(ListenerType type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String[] getFilters() {
		return filters;
	}

	public void setFilters(String[] filters) {
		this.filters = filters;
	}

	public boolean isInCloud() {
		return inCloud;
	}

	public void setInCloud(boolean inCloud) {
		this.inCloud = inCloud;
	}

	public boolean isManagedByArcserveCloud() {
		return managedByArcserveCloud;
	}

	public void setManagedByArcserveCloud(boolean managedByArcserveCloud) {
		this.managedByArcserveCloud = managedByArcserveCloud;
	}
}
