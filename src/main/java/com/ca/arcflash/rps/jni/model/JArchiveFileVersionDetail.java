/*
 * Holds one archived version of a file: a version label, its size split into high and low parts, a
 * modification time, an archive time and a file type code. All are plain fields with no checks.
 */
package com.ca.arcflash.rps.jni.model;

/** One archived version of a file; times are Windows FILETIME values. */
public class JArchiveFileVersionDetail {
	private String version;
	/**
	 * The size is kept as two separate parts, and this class never joins them into one value.
	 */
	private long fileSizeHigh;
	private long fileSizeLow;
	private long modDateTime;
	private long archiveDateTime;
	private int fileType;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public long getFileSizeHigh() {
		return fileSizeHigh;
	}

	public void setFileSizeHigh(long fileSizeHigh) {
		this.fileSizeHigh = fileSizeHigh;
	}

	public long getFileSizeLow() {
		return fileSizeLow;
	}

	public void setFileSizeLow(long fileSizeLow) {
		this.fileSizeLow = fileSizeLow;
	}

	public long getmodDateTime() {
		return modDateTime;
	}

	public void setmodDateTime(long modDateTime) {
		this.modDateTime = modDateTime;
	}

	public long getarchiveDateTime() {
		return archiveDateTime;
	}

	public void setarchiveDateTime(long archiveDateTime) {
		this.archiveDateTime = archiveDateTime;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

}
