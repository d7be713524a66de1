/*
 * Serializable JAXB bean for one catalog entry: its names and paths, a volume handle, a type code,
 * counts and the list of its archived versions.
 */
package com.ca.arcflash.webservice.data.catalog;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A file or folder in a file archive catalog. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ArchiveCatalogItem implements Serializable {
	private static final long serialVersionUID = 863992442L;
	private String name;
	private long volumeHandle;
	private String path;
	/**
	 * Stored apart from name and path and never built from them, so the caller must set all three
	 * consistently.
	 */
	private String fullPath;
	private long type;
	private long childrenCount;
	/**
	 * Boxed, unlike childrenCount, so it starts null while the primitive childrenCount starts at
	 * 0.
	 */
	private Long versionsCount;
	/**
	 * The array is kept and returned by reference and is null until set; its length is not tied to
	 * versionsCount. JAXB field access names it fileVersionsList whatever the accessors are
	 * called.
	 */
	private ArchiveFileVerionDetail[] fileVersionsList;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getVolumeHandle() {
		return volumeHandle;
	}

	public void setVolumeHandle(long volumeHandle) {
		this.volumeHandle = volumeHandle;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public long getType() {
		return type;
	}

	public void setType(long type) {
		this.type = type;
	}

	public long getChildrenCount() {
		return childrenCount;
	}

	public void setChildrenCount(long childrenCount) {
		this.childrenCount = childrenCount;
	}

	public Long getVersionsCount() {
		return versionsCount;
	}

	public void setVersionsCount(Long versionsCount) {
		this.versionsCount = versionsCount;
	}

	public ArchiveFileVerionDetail[] getfileVersionsList() {
		return fileVersionsList;
	}

	public void setfileVersionsList(ArchiveFileVerionDetail[] fileVersionsList) {
		this.fileVersionsList = fileVersionsList;
	}
}
