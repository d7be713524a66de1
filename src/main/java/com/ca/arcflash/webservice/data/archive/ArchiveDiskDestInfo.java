/*
 * Holds a disk destination as a path with a user name and password. All three are strings, stored
 * as given and null until set. ArchiveJobScript keeps one of these as diskDestInfo alongside its
 * cloud destination.
 */
package com.ca.arcflash.webservice.data.archive;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Disk (share) destination of a file copy or archive. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ArchiveDiskDestInfo implements Serializable {
	private static final long serialVersionUID = 240604998L;
	/**
	 * Nothing here checks the form of the path or whether it can be reached.
	 */
	private String archiveDiskDestPath;
	private String archiveDiskUserName;
	/**
	 * The user name and password are independent fields, and either may be set without the other.
	 */
	private String archiveDiskPassword;

	public String getArchiveDiskDestPath() {
		return archiveDiskDestPath;
	}

	public void setArchiveDiskDestPath(String archiveDiskDestPath) {
		this.archiveDiskDestPath = archiveDiskDestPath;
	}

	public String getArchiveDiskUserName() {
		return archiveDiskUserName;
	}

	public void setArchiveDiskUserName(String archiveDiskUserName) {
		this.archiveDiskUserName = archiveDiskUserName;
	}

	public String getArchiveDiskPassword() {
		return archiveDiskPassword;
	}

	public void setArchiveDiskPassword(String archiveDiskPassword) {
		this.archiveDiskPassword = archiveDiskPassword;
	}
}
