/*
 * Holds one entry of an archive catalog listing: its name and full path, a volume handle, a type
 * code, a child count, a version count kept as text, and the list of its archived versions. The
 * class has only getters and setters, with no checks and no links between fields.
 */
package com.ca.arcflash.rps.jni.model;

import java.util.List;

/** One item of a file archive catalog, filled by the native side. */
public class JArchiveCatalogDetail {
	private String name;
	private String fullPath;
	private long volumeHandle;
	private int type;
	private long childrenCount;
	/**
	 * The version count is stored as a String, not a number, so callers must parse it themselves.
	 */
	private String versionsCount;
	/**
	 * Starts as an empty list, so the getter returns an empty list rather than null until a setter
	 * passes null.
	 */
	private List<JArchiveFileVersionDetail> fileVersionsList = new java.util.ArrayList<JArchiveFileVersionDetail>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public long getVolumeHandle() {
		return volumeHandle;
	}

	public void setVolumeHandle(long volumeHandle) {
		this.volumeHandle = volumeHandle;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getChildrenCount() {
		return childrenCount;
	}

	public void setChildrenCount(long childrenCount) {
		this.childrenCount = childrenCount;
	}

	public String getVersionsCount() {
		return versionsCount;
	}

	public void setVersionsCount(String versionsCount) {
		this.versionsCount = versionsCount;
	}

	/**
	 * Returns the stored list itself, so adding to it changes this object.
	 */
	public List<JArchiveFileVersionDetail> getfileVersionsList() {
		return fileVersionsList;
	}

	/**
	 * Keeps the given reference, so later changes the caller makes to that list show up here.
	 */
	public void setfileVersionsList(List<JArchiveFileVersionDetail> fileVersionsList) {
		this.fileVersionsList = fileVersionsList;
	}

}
