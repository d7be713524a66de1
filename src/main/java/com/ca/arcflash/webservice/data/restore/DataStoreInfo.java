/*
 * Gathers what is needed to open a node's backups in a data store: the store's id and common path,
 * the node's full backup destination, and two separate sets of credentials. All six are strings,
 * none of them checked, and each is bound to XML by its field name.
 */
package com.ca.arcflash.webservice.data.restore;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Where a node's backups lie in a data store. */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataStoreInfo implements Serializable {
	private static final long serialVersionUID = 938320054L;
	private String dsID;
	private String dsCommonPath;
	private String fullBackupDestination;
	/**
	 * desUser and desPassword go together, while dsPassword is a separate value; swapping them
	 * compiles without complaint.
	 */
	private String desUser;
	private String desPassword;
	private String dsPassword;

	public String getDsID() {
		return dsID;
	}

	public void setDsID(String dsID) {
		this.dsID = dsID;
	}

	public String getDsCommonPath() {
		return dsCommonPath;
	}

	public void setDsCommonPath(String dsCommonPath) {
		this.dsCommonPath = dsCommonPath;
	}

	public String getFullBackupDestination() {
		return fullBackupDestination;
	}

	public void setFullBackupDestination(String fullBackupDestination) {
		this.fullBackupDestination = fullBackupDestination;
	}

	public String getDesUser() {
		return desUser;
	}

	public void setDesUser(String desUser) {
		this.desUser = desUser;
	}

	public String getDesPassword() {
		return desPassword;
	}

	public void setDesPassword(String desPassword) {
		this.desPassword = desPassword;
	}

	public String getDsPassword() {
		return dsPassword;
	}

	public void setDsPassword(String dsPassword) {
		this.dsPassword = dsPassword;
	}
}
