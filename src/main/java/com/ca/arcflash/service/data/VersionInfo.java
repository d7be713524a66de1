/*
 * JAXB-bound, serializable value that holds the parts of the installed server's version as
 * strings, bound field by field with no conversion or checks.
 */
package com.ca.arcflash.service.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Version of the installed server.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VersionInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * All parts are strings, so nothing here parses them or compares them as numbers.
	 */
	private String majorVersion;
	private String minorVersion;
	private String buildNumber;
	private String updateNumber;

	public String getMajorVersion() {
		return majorVersion;
	}

	public void setMajorVersion(String majorVersion) {
		this.majorVersion = majorVersion;
	}

	public String getMinorVersion() {
		return minorVersion;
	}

	public void setMinorVersion(String minorVersion) {
		this.minorVersion = minorVersion;
	}

	public String getBuildNumber() {
		return buildNumber;
	}

	public void setBuildNumber(String buildNumber) {
		this.buildNumber = buildNumber;
	}

	public String getUpdateNumber() {
		return updateNumber;
	}

	public void setUpdateNumber(String updateNumber) {
		this.updateNumber = updateNumber;
	}
}
