/*
 * Records the cloud target as id and name pairs for the organization, site, user and hybrid store,
 * so code can address each by id and show it by name. Each field has a getter and setter except
 * cloudHybridStoreId, which code can set but not read here; JAXB field binding still writes it
 * into the XML. Ids and names are set separately, so nothing keeps a pair matched.
 */
package com.ca.arcflash.rps.webservice.data.policy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Cloud organization, site, user and hybrid store that replication goes to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ReplicationArcserveCloudInfo {
	/**
	 * All eight fields are plain strings that stay null until set or unmarshalled.
	 */
	private String organizationId;
	private String organizationName;
	private String siteId;
	private String siteName;
	private String userId;
	private String userName;
	private String cloudHybridStoreId;
	private String cloudHybridStoreName;

	public String getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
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

	public void setCloudHybridStoreId(String cloudHybridStoreId) {
		this.cloudHybridStoreId = cloudHybridStoreId;
	}

	public String getCloudHybridStoreName() {
		return cloudHybridStoreName;
	}

	public void setCloudHybridStoreName(String cloudHybridStoreName) {
		this.cloudHybridStoreName = cloudHybridStoreName;
	}
}
