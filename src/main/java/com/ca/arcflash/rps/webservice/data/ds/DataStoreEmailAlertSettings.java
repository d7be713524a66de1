/*
 * Adds data store alert switches and mail and proxy credentials to the base mail settings. JAXB
 * binds fields, so the flags that have only getters are filled only by unmarshalling.
 */
package com.ca.arcflash.rps.webservice.data.ds;

import com.ca.arcflash.webservice.data.backup.EmailAlertBaseSettings;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Mail alert of a data store when its free space reaches the warning or error threshold.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DataStoreEmailAlertSettings extends EmailAlertBaseSettings {
	/**
	 * This class only stores the three switches; the code that reads them decides whether a
	 * threshold alert is sent.
	 */
	private boolean enableSettings;
	private boolean warningStatusEnabled;
	private boolean errorStatusEnabled;
	/**
	 * The two passwords are the only strings here, each with a setter, and both are held as plain
	 * text.
	 */
	private String mailPassword;
	private boolean mailAuth;
	private boolean enableProxy;
	private boolean proxyAuth;
	private String proxyPassword;

	public boolean isEnableSettings() {
		return enableSettings;
	}

	public boolean isWarningStatusEnabled() {
		return warningStatusEnabled;
	}

	public boolean isErrorStatusEnabled() {
		return errorStatusEnabled;
	}

	public String getMailPassword() {
		return mailPassword;
	}

	public void setMailPassword(String mailPassword) {
		this.mailPassword = mailPassword;
	}

	public boolean isMailAuth() {
		return mailAuth;
	}

	public boolean isEnableProxy() {
		return enableProxy;
	}

	public void setEnableProxy(boolean enableProxy) {
		this.enableProxy = enableProxy;
	}

	public boolean isProxyAuth() {
		return proxyAuth;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
}
