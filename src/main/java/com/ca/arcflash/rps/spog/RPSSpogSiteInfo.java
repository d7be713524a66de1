/*
 * Holds five strings naming a user, an organization and a site. JAXB binds the fields directly,
 * and toString prints all five.
 */
package com.ca.arcflash.rps.spog;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * User, organization and site of this server in the cloud console.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RPSSpogSiteInfo {
	private String userId;
	private String userName;
	private String organizationId;
	private String siteId;
	private String siteName;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	/**
	 * Prints every field, and a null field appears as the text "null", for example
	 * RPSSpogSiteInfo[userId=null, userName=null, organizationId=null, siteId=null,
	 * siteName=null].
	 */
	@Override
	public String toString() {
		return "RPSSpogSiteInfo[userId=" + userId + ", userName=" + userName + ", organizationId=" + organizationId + ", siteId=" + siteId + ", siteName=" + siteName + "]";
	}
}
