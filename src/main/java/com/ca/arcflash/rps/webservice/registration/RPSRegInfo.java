/*
 * Holds this server's console registration as a JAXB root element bound by field, so every private
 * field becomes an element of the same name whatever accessors exist. Locale, name, portal URL,
 * connect-name list and report flag have setters only, yet they are still written to and read back
 * from the XML through field access. Nothing here checks that any value is set.
 */
package com.ca.arcflash.rps.webservice.registration;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This server's registration with its management console, kept as an XML file by RPSRegistration.
 * The app UUID and the site secret are stored encrypted.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RPSRegInfo {
	/**
	 * Held as stored; the getter neither decrypts nor checks it.
	 */
	private String rpsAppUUID;
	private String rpsAppHostName;
	private String rpsAppWSDL;
	private String rpsAppLocale;
	private String rpsName;
	private String consoleUrl;
	private String consolePortalUrl;
	/**
	 * A null list writes no elements, and the setter keeps the caller's list without copying it.
	 */
	private List<String> rpsConnectNameList;
	private boolean reportRequired;
	private boolean managedByArcserveCloud;
	private String siteId;
	/**
	 * Like rpsAppUUID, returned exactly as stored, with no decryption here.
	 */
	private String siteSecret;

	public String getRpsAppUUID() {
		return rpsAppUUID;
	}

	public void setRpsAppUUID(String rpsAppUUID) {
		this.rpsAppUUID = rpsAppUUID;
	}

	public String getRpsAppHostName() {
		return rpsAppHostName;
	}

	public void setRpsAppHostName(String rpsAppHostName) {
		this.rpsAppHostName = rpsAppHostName;
	}

	public String getRpsAppWSDL() {
		return rpsAppWSDL;
	}

	public void setRpsAppWSDL(String rpsAppWSDL) {
		this.rpsAppWSDL = rpsAppWSDL;
	}

	public void setRpsAppLocale(String rpsAppLocale) {
		this.rpsAppLocale = rpsAppLocale;
	}

	public void setRpsName(String rpsName) {
		this.rpsName = rpsName;
	}

	public String getConsoleUrl() {
		return consoleUrl;
	}

	public void setConsoleUrl(String consoleUrl) {
		this.consoleUrl = consoleUrl;
	}

	public void setConsolePortalUrl(String consolePortalUrl) {
		this.consolePortalUrl = consolePortalUrl;
	}

	public void setRpsConnectNameList(List<String> rpsConnectNameList) {
		this.rpsConnectNameList = rpsConnectNameList;
	}

	public void setReportRequired(boolean reportRequired) {
		this.reportRequired = reportRequired;
	}

	public boolean isManagedByArcserveCloud() {
		return managedByArcserveCloud;
	}

	public void setManagedByArcserveCloud(boolean managedByArcserveCloud) {
		this.managedByArcserveCloud = managedByArcserveCloud;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getSiteSecret() {
		return siteSecret;
	}

	public void setSiteSecret(String siteSecret) {
		this.siteSecret = siteSecret;
	}
}
