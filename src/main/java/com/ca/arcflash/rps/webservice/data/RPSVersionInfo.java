/*
 * Carries the version parts and appliance facts of an RPS. The appliance fields have setters only,
 * and field access still lets JAXB put them in the XML.
 */
package com.ca.arcflash.rps.webservice.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Version of an RPS (numeric strings read from the registry) and whether it runs on an appliance.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RPSVersionInfo {
	/**
	 * Kept as strings, so parse them before comparing: compared as strings, "10" sorts before "9".
	 */
	private String majorVersion;
	private String minorVersion;
	private String buildNumber;
	private String updateNumber;
	/**
	 * The appliance model and detail are separate free-text fields; this class does not tie them
	 * to this flag.
	 */
	private boolean appliance;
	private String applianceModel;
	private String applianceDetail;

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

	public void setAppliance(boolean appliance) {
		this.appliance = appliance;
	}

	public void setApplianceModel(String applianceModel) {
		this.applianceModel = applianceModel;
	}

	public void setApplianceDetail(String applianceDetail) {
		this.applianceDetail = applianceDetail;
	}
}
