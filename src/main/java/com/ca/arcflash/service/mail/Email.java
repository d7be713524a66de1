/*
 * Plain holder for one outgoing mail, filled by an EmailGenerator and read by EmailHelper when it
 * builds and sends the MIME message. The getters return the values exactly as they were set,
 * including the recipients array itself.
 */
package com.ca.arcflash.service.mail;

import java.util.Date;

/**
 * A mail to send: sender, recipients, subject and body (HTML or plain).
 */
public class Email {
	private String from;
	/**
	 * Each entry may hold one address or a comma-separated list of them, and blank or null entries
	 * are skipped when sending.
	 */
	private String[] recipients;
	private String subject;
	private String content;
	/**
	 * Null means the message is dated at the moment it is sent.
	 */
	private Date sentDate;
	private boolean highPriority;
	/**
	 * Chooses a text/html body over a plain text body.
	 */
	private boolean htmlEnabled;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String[] getRecipients() {
		return recipients;
	}

	public void setRecipients(String[] recipients) {
		this.recipients = recipients;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getSentDate() {
		return sentDate;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}

	public boolean isHighPriority() {
		return highPriority;
	}

	public void setHighPriority(boolean highPriority) {
		this.highPriority = highPriority;
	}

	public boolean isHtmlEnabled() {
		return htmlEnabled;
	}

	public void setHtmlEnabled(boolean htmlEnabled) {
		this.htmlEnabled = htmlEnabled;
	}
}
