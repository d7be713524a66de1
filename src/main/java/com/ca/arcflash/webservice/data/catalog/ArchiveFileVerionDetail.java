/*
 * Serializable JAXB bean for one archived file version: a version number, size, type code, two
 * Date stamps, and a separate long offset for each stamp.
 */
package com.ca.arcflash.webservice.data.catalog;

import java.io.Serializable;
import java.util.Date;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** One archived version of a file. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ArchiveFileVerionDetail implements Serializable {
	private static final long serialVersionUID = 448107670L;
	/**
	 * Starts at 0 and accepts any int.
	 */
	private int version;
	private long fileSize;
	/**
	 * Dates are stored and returned by reference, so changing a Date that a caller passed in or
	 * got back also changes this object.
	 */
	private Date modifiedTime;
	private Date archivedTime;
	private long fileType;
	/**
	 * Each offset is held apart from its Date, and nothing here applies one to the other; both
	 * offsets default to 0.
	 */
	private long archivedTimeZoneOffset;
	private long modifiedTimeZoneOffset;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public Date getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(Date modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public Date getArchivedTime() {
		return archivedTime;
	}

	public void setArchivedTime(Date archivedTime) {
		this.archivedTime = archivedTime;
	}

	public long getFileType() {
		return fileType;
	}

	public void setFileType(long fileType) {
		this.fileType = fileType;
	}

	public long getArchivedTimeZoneOffset() {
		return archivedTimeZoneOffset;
	}

	public void setArchivedTimeZoneOffset(long archivedTimeZoneOffset) {
		this.archivedTimeZoneOffset = archivedTimeZoneOffset;
	}

	public long getModifiedTimeZoneOffset() {
		return modifiedTimeZoneOffset;
	}

	public void setModifiedTimeZoneOffset(long modifiedTimeZoneOffset) {
		this.modifiedTimeZoneOffset = modifiedTimeZoneOffset;
	}
}
