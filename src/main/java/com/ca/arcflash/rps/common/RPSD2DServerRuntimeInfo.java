/*
 * Mutable holder with no logic: each value is set through its setter after creation and nothing
 * here checks them, so a caller must fill host, protocol, port and credentials before using them
 * to connect. The client proxy is held with the values describing it.
 */
package com.ca.arcflash.rps.common;

import com.ca.arcflash.webservice.BaseWebServiceClientProxy;

/**
 * What this server keeps at run time about a remote RPS it connects to: how to reach it, the
 * credentials, the UUIDs its log-in gave back and the cached client.
 */
public class RPSD2DServerRuntimeInfo {
	private String hostName;
	private String protocol;
	private int port;
	private String username;
	/**
	 * Held as given; nothing in this class encrypts or decrypts it.
	 */
	private String password;
	private boolean MSPTarget;
	private String clientUUID;
	private String loginUUID;
	/**
	 * Null until a setter stores a proxy; no method here opens or closes it.
	 */
	private BaseWebServiceClientProxy wsConnection;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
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

	public boolean isMSPTarget() {
		return MSPTarget;
	}

	public void setMSPTarget(boolean MSPTarget) {
		this.MSPTarget = MSPTarget;
	}

	public String getClientUUID() {
		return clientUUID;
	}

	public void setClientUUID(String clientUUID) {
		this.clientUUID = clientUUID;
	}

	public String getLoginUUID() {
		return loginUUID;
	}

	public void setLoginUUID(String loginUUID) {
		this.loginUUID = loginUUID;
	}

	public BaseWebServiceClientProxy getWsConnection() {
		return wsConnection;
	}

	public void setWsConnection(BaseWebServiceClientProxy wsConnection) {
		this.wsConnection = wsConnection;
	}
}
