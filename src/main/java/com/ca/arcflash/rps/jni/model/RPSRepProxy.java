/*
 * Holds the connection settings of one proxy: host name, port, user name, password, and two flags
 * for SSL and for socket sharing.
 */
package com.ca.arcflash.rps.jni.model;

/** Proxy a replication job goes through. */
public class RPSRepProxy {
	private String serverName;
	/**
	 * An unset port reads 0, and the class does not check the port range.
	 */
	private int serverPort;
	private String username;
	private String password;
	/**
	 * Both flags default to false when never set.
	 */
	private boolean useSSL;
	private boolean shareSocket;

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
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

	public boolean isUseSSL() {
		return useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public boolean isShareSocket() {
		return shareSocket;
	}

	public void setShareSocket(boolean shareSocket) {
		this.shareSocket = shareSocket;
	}

}
