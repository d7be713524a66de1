/*
 * Bundles a destination path with a user, password and domain. domain has no setter and is filled
 * only when JAXB unmarshals a request.
 */
package com.ca.arcflash.rps.webservice.data.catalog;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Backup destination and its credentials, for a catalog status query.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RpsCatalogJobQueryItem {
	private String backupDest;
	private String userName;
	/**
	 * Held as plain text, both in this object and in its XML form.
	 */
	private String password;
	private String domain;

	public String getBackupDest() {
		return backupDest;
	}

	public void setBackupDest(String backupDest) {
		this.backupDest = backupDest;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}
}
