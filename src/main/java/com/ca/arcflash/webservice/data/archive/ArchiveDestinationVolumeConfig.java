/*
 * Describes one volume: its catalog file path, child count, display name, GUID and a long handle.
 * JAXB binds these fields directly. The handle is opaque here: it is only stored and returned,
 * never interpreted.
 */
package com.ca.arcflash.webservice.data.archive;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** One volume found at a file archive destination. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ArchiveDestinationVolumeConfig implements Serializable {
	private static final long serialVersionUID = 72212682L;
	private String catalogFilePath;
	/**
	 * A long that reads 0 when unset; it is set directly, not counted from any list here.
	 */
	private long childrenCount;
	private String displayName;
	/**
	 * Stored as given, without any check of its format.
	 */
	private String guid;
	private long volumeHandle;

	public String getCatalogFilePath() {
		return catalogFilePath;
	}

	public void setCatalogFilePath(String catalogFilePath) {
		this.catalogFilePath = catalogFilePath;
	}

	public long getChildrenCount() {
		return childrenCount;
	}

	public void setChildrenCount(long childrenCount) {
		this.childrenCount = childrenCount;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	/**
	 * The casing differs from the other getters, but XML uses the field name volumeHandle either
	 * way.
	 */
	public long getvolumeHandle() {
		return volumeHandle;
	}

	public void setvolumeHandle(long volumeHandle) {
		this.volumeHandle = volumeHandle;
	}
}
