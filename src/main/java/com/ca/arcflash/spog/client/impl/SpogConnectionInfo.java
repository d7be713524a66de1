/*
 * Settings for reaching the console. SpogBuilder reads server, port and protocol to build the base
 * URI, while username and password serve the later login call.
 */
package com.ca.arcflash.spog.client.impl;

/** Where the cloud console is and the account that logs in to it. */
public class SpogConnectionInfo {
	private String server;
	/**
	 * Always written into the URI, so zero gives port 0, not a default port.
	 */
	private int port;
	/**
	 * Null or empty means https, and any text from a colon on is dropped.
	 */
	private String protocol;
	private String username;
	private String password;

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
