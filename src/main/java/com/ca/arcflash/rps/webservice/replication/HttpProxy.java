/*
 * Describes an HTTP proxy endpoint with optional credentials, serializable and bound to XML by
 * field. CAProxySelector reads host and port to route connections, and user name and password to
 * answer proxy log-ins.
 */
package com.ca.arcflash.rps.webservice.replication;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * An HTTP proxy that connections to a replication target go through. User name and password are
 * empty when the proxy needs no authentication.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class HttpProxy implements Serializable {
	private static final long serialVersionUID = 1L;

	private String proxyHostname;
	/**
	 * Held as a long; CAProxySelector casts it to int when it builds the socket address.
	 */
	private long proxyPort;
	/**
	 * When null or empty, CAProxySelector never offers credentials for this proxy.
	 */
	private String proxyUsername;
	private String proxyPassword;

	public HttpProxy() {
	}

	public HttpProxy(String hostname, long port) {
		// Leaves user name and password null, which means no authentication.
		this(hostname, port, null, null);
	}

	public HttpProxy(String hostname, long port, String username, String password) {
		this.proxyHostname = hostname;
		this.proxyPort = port;
		this.proxyUsername = username;
		this.proxyPassword = password;
	}

	public String getProxyHostname() {
		return proxyHostname;
	}

	public void setProxyHostname(String proxyHostname) {
		this.proxyHostname = proxyHostname;
	}

	public long getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(long proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
}
