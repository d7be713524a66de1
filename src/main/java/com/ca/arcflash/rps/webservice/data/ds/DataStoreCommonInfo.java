/*
 * Describes where a data store's common path lives and how to reach it. All fields have getters,
 * but the two thresholds have no setters and come only from unmarshalling.
 */
package com.ca.arcflash.rps.webservice.data.ds;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Common (backup destination) path of a data store with its credentials and free-space thresholds (fractions of the volume).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataStoreCommonInfo {
	private String storePath;
	private String storeSharedName;
	private String user;
	/**
	 * Held as plain text, both in the object and in its XML form.
	 */
	private String password;
	/**
	 * Fractions, so 0.2 stands for 20% of the volume. Nothing here checks their range or that the
	 * two are ordered.
	 */
	private double warnThreshold;
	private double errorThreshold;

	public String getStorePath() {
		return storePath;
	}

	public void setStorePath(String storePath) {
		this.storePath = storePath;
	}

	public String getStoreSharedName() {
		return storeSharedName;
	}

	public void setStoreSharedName(String storeSharedName) {
		this.storeSharedName = storeSharedName;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public double getWarnThreshold() {
		return warnThreshold;
	}

	public double getErrorThreshold() {
		return errorThreshold;
	}
}
