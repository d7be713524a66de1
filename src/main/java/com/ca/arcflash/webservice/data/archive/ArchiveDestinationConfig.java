/*
 * Names an archive destination by a cloud configuration, a destination password and two
 * destination flags. The fields have the same names as the matching fields of
 * ArchiveConfiguration, so they marshal to the same element names. Nothing here derives or checks
 * any field.
 */
package com.ca.arcflash.webservice.data.archive;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Destination of a file archive as a browse request names it. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ArchiveDestinationConfig implements Serializable {
	private static final long serialVersionUID = 101220105L;
	/**
	 * Stays null until set, even when bArchiveToCloud is true.
	 */
	private ArchiveCloudDestInfo cloudConfig;
	private String strArchiveDestinationPassword;
	/**
	 * The two flags are independent; both true or both false can be stored.
	 */
	private boolean bArchiveToCloud;
	private boolean bArchiveToDrive;

	public ArchiveCloudDestInfo getCloudConfig() {
		return cloudConfig;
	}

	public void setCloudConfig(ArchiveCloudDestInfo cloudConfig) {
		this.cloudConfig = cloudConfig;
	}

	public String getStrArchiveDestinationPassword() {
		return strArchiveDestinationPassword;
	}

	public void setStrArchiveDestinationPassword(String strArchiveDestinationPassword) {
		this.strArchiveDestinationPassword = strArchiveDestinationPassword;
	}

	public boolean isbArchiveToCloud() {
		return bArchiveToCloud;
	}

	public void setbArchiveToCloud(boolean bArchiveToCloud) {
		this.bArchiveToCloud = bArchiveToCloud;
	}

	public boolean isbArchiveToDrive() {
		return bArchiveToDrive;
	}

	public void setbArchiveToDrive(boolean bArchiveToDrive) {
		this.bArchiveToDrive = bArchiveToDrive;
	}
}
