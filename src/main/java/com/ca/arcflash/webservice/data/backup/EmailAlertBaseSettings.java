/*
 * Abstract serializable base of mail alert settings. It stores the server, port, SSL and TLS
 * flags, sender, proxy address and user, recipients, subject and format flag, and leaves the
 * passwords and the authentication and proxy switches to subclasses through abstract methods. Its
 * one computed method splits the stored recipients string into separate addresses. JAXB binds only
 * the fields declared here and in subclasses, not the abstract accessors.
 */
package com.ca.arcflash.webservice.data.backup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Mail server, sender, recipients and format of a mail alert. The log-in and proxy credentials
 * are kept by each kind of alert setting.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class EmailAlertBaseSettings implements Serializable {
	private static final long serialVersionUID = 1L;
	private String smtp;
	private int smtpPort;
	private boolean enableSsl;
	private boolean enableTls;
	private String mailUser;
	private String proxyAddress;
	private int proxyPort;
	private String proxyUsername;
	private String fromAddress;
	/** Recipient addresses separated by ';' or ','. */
	private String recipients;
	private String subject;
	private boolean enableHTMLFormat;

	/**
	 * Subclasses decide where these five values come from; this class holds no field for them.
	 */
	public abstract String getMailPassword();

	public abstract boolean isMailAuth();

	public abstract boolean isEnableProxy();

	public abstract boolean isProxyAuth();

	public abstract String getProxyPassword();

	/**
	 * Builds a new array on each call, so changing it does not touch the stored recipients string.
	 */
	public String[] getRecipientsAsArray() {
		List<String> list = new ArrayList<String>();
		// A null recipients string gives an empty array, not null.
		if (recipients != null) {
			// Splits on every ';' or ',', trims each part and drops blanks, so "a@x; b@y,,c@z "
			// gives a@x, b@y and c@z. Spaces alone do not separate entries, so "a@x b@y" stays one
			// entry.
			for (String r : recipients.split("[;,]")) {
				if (r.trim().length() > 0) {
					list.add(r.trim());
				}
			}
		}
		return list.toArray(new String[0]);
	}

	public String getSmtp() {
		return smtp;
	}

	public void setSmtp(String smtp) {
		this.smtp = smtp;
	}

	public int getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	public boolean isEnableSsl() {
		return enableSsl;
	}

	public void setEnableSsl(boolean enableSsl) {
		this.enableSsl = enableSsl;
	}

	public boolean isEnableTls() {
		return enableTls;
	}

	public void setEnableTls(boolean enableTls) {
		this.enableTls = enableTls;
	}

	public String getMailUser() {
		return mailUser;
	}

	public void setMailUser(String mailUser) {
		this.mailUser = mailUser;
	}

	public String getProxyAddress() {
		return proxyAddress;
	}

	public void setProxyAddress(String proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getRecipients() {
		return recipients;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public boolean isEnableHTMLFormat() {
		return enableHTMLFormat;
	}

	public void setEnableHTMLFormat(boolean enableHTMLFormat) {
		this.enableHTMLFormat = enableHTMLFormat;
	}
}
