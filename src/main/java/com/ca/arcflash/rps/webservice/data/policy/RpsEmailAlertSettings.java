/*
 * Adds to EmailAlertBaseSettings the switches that choose which job events send mail, the mail
 * password and auth flag, and proxy use with its auth flag and password. Only mailPassword,
 * enableProxy and proxyPassword have setters here. The other flags are filled by JAXB field
 * binding and read false when absent.
 */
package com.ca.arcflash.rps.webservice.data.policy;

import com.ca.arcflash.webservice.data.backup.EmailAlertBaseSettings;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Mail alert of a plan for its jobs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RpsEmailAlertSettings extends EmailAlertBaseSettings {
	/**
	 * enableSettings, enableEmail and the per-event flags are separate fields. This class does not
	 * combine them, so callers decide how they gate each other.
	 */
	private boolean enableSettings;
	private boolean enableEmail;
	private boolean enableEmailOnSuccess;
	private boolean enableEmailOnMissedJob;
	private boolean enableEmailOnMergeFailure;
	private boolean enableEmailOnMergeSuccess;
	private String mailPassword;
	private boolean mailAuth;
	private boolean enableProxy;
	private boolean proxyAuth;
	private String proxyPassword;

	public boolean isEnableSettings() {
		return enableSettings;
	}

	public boolean isEnableEmail() {
		return enableEmail;
	}

	public boolean isEnableEmailOnSuccess() {
		return enableEmailOnSuccess;
	}

	public boolean isEnableEmailOnMissedJob() {
		return enableEmailOnMissedJob;
	}

	public boolean isEnableEmailOnMergeFailure() {
		return enableEmailOnMergeFailure;
	}

	public boolean isEnableEmailOnMergeSuccess() {
		return enableEmailOnMergeSuccess;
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
