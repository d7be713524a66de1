/*
 * Holds how to reach a target RPS: organization and destination ids and names, the server name,
 * user name, password, protocol and port, plus a NAT server and port. JAXB binds the fields
 * directly, and toString lists most of them.
 */
package com.ca.arcflash.rps.spog;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Target RPS of a cloud console replication plan, as the console reports it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RPSSpogTargetRPSInfo {
	private String organizationId;
	private String organizationName;
	private String destinationId;
	private String destinationName;
	private String serverName;
	private String username;
	private String password;
	/**
	 * The protocol is free text, and nothing here checks it against the port.
	 */
	private String protocol;
	private int port;
	/**
	 * The NAT server and port form a second address beside serverName and port; both ports read 0
	 * when unset.
	 */
	private String natServer;
	private int natPort;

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

	public String getDestinationId() {
		return destinationId;
	}

	public void setDestinationId(String destinationId) {
		this.destinationId = destinationId;
	}

	public String getDestinationName() {
		return destinationName;
	}

	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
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

	public String getNatServer() {
		return natServer;
	}

	public void setNatServer(String natServer) {
		this.natServer = natServer;
	}

	public int getNatPort() {
		return natPort;
	}

	public void setNatPort(int natPort) {
		this.natPort = natPort;
	}

	/**
	 * Lists every field except password and organizationName, so the password never appears in the
	 * string; nulls print as "null".
	 */
	@Override
	public String toString() {
		return "RPSSpogTargetRPSInfo[serverName=" + serverName + ", protocol=" + protocol + ", port=" + port + ", username=" + username + ", natServer=" + natServer + ", natPort=" + natPort + ", organizationId=" + organizationId + ", destinationId=" + destinationId + ", destinationName=" + destinationName + "]";
	}
}
