/*
 * Three independently set byte figures, serialized to JSON by field name through the Jackson
 * annotation.
 */
package com.ca.arcflash.webservice.cloudconsole.data;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/** Capacity, used and free bytes of one volume or of memory, as the cloud console takes them. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class UsageDTO implements Serializable {
	private static final long serialVersionUID = 1L;
	private long capacity;
	private long usage;
	/**
	 * Nothing makes capacity equal usage plus freeSpace. The setters store whatever they are
	 * given.
	 */
	private long freeSpace;

	public void setCapacity(long capacity) {
		this.capacity = capacity;
	}

	public void setUsage(long usage) {
		this.usage = usage;
	}

	public void setFreeSpace(long freeSpace) {
		this.freeSpace = freeSpace;
	}
}
