/*
 * Holds whether a plan replicates and how. This covers the target host, port, protocol and
 * account, the target plan or an MspReplicationSettings target, an optional proxy with its own
 * account, and the streams, bandwidth, retries and start schedule of the transfer. Field access
 * lets JAXB fill the many fields that have only a getter, such as proxyUsername, transportMode and
 * the schedule. Numbers read 0 and flags false when their elements are missing.
 */
package com.ca.arcflash.rps.webservice.data.policy;

import java.util.Date;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Replication of a plan to a target RPS: host, account, proxy, schedule and transfer options. protocol 1 is https; transportMode 0 is socket.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RPSReplicationSettings {
	/**
	 * enableReplication sits beside the settings. The other fields keep their values whether it is
	 * true or false.
	 */
	private boolean enableReplication;
	private String uuid;
	private String hostName;
	private int port;
	/**
	 * protocol is an int code rather than a boolean like httpProtocol in RpsHost, so it is
	 * compared as a number.
	 */
	private int protocol;
	private String userName;
	private String password;
	private String destinationId;
	private RPSReplicationPolicySettings replicationPolicySettings;
	private MspReplicationSettings mspReplicationSettings;
	/**
	 * enableProxy and proxyRequireAuthentication gate nothing in this class. The proxy host, port
	 * and account are stored even while both are false.
	 */
	private boolean enableProxy;
	private String proxyHostname;
	private int proxyPort;
	private boolean proxyRequireAuthentication;
	private String proxyUsername;
	private String proxyPassword;
	/**
	 * transportMode, streamNumber and bandwidthThrotting shape the transfer. Of these, only
	 * streamNumber can be changed from code.
	 */
	private int transportMode;
	private int streamNumber;
	private long bandwidthThrotting;
	/**
	 * makeupRetryTimes and makeupRetryStart are stored with no range check, so a 0 or negative
	 * value reaches callers unchanged.
	 */
	private int makeupRetryTimes;
	private int makeupRetryStart;
	/**
	 * The three replicationStart fields form the schedule. A missing time stays null, while the
	 * type and day read 0.
	 */
	private int replicationStartType;
	private int replicationStartDayOfWeek;
	private Date replicationStartTime;

	public boolean isEnableReplication() {
		return enableReplication;
	}

	public void setEnableReplication(boolean enableReplication) {
		this.enableReplication = enableReplication;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDestinationId() {
		return destinationId;
	}

	public void setDestinationId(String destinationId) {
		this.destinationId = destinationId;
	}

	public RPSReplicationPolicySettings getReplicationPolicySettings() {
		return replicationPolicySettings;
	}

	public MspReplicationSettings getMspReplicationSettings() {
		return mspReplicationSettings;
	}

	public void setMspReplicationSettings(MspReplicationSettings mspReplicationSettings) {
		this.mspReplicationSettings = mspReplicationSettings;
	}

	public boolean isEnableProxy() {
		return enableProxy;
	}

	public void setEnableProxy(boolean enableProxy) {
		this.enableProxy = enableProxy;
	}

	public String getProxyHostname() {
		return proxyHostname;
	}

	public void setProxyHostname(String proxyHostname) {
		this.proxyHostname = proxyHostname;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public boolean isProxyRequireAuthentication() {
		return proxyRequireAuthentication;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public int getTransportMode() {
		return transportMode;
	}

	public int getStreamNumber() {
		return streamNumber;
	}

	public void setStreamNumber(int streamNumber) {
		this.streamNumber = streamNumber;
	}

	public long getBandwidthThrotting() {
		return bandwidthThrotting;
	}

	public int getMakeupRetryTimes() {
		return makeupRetryTimes;
	}

	public int getMakeupRetryStart() {
		return makeupRetryStart;
	}

	public int getReplicationStartType() {
		return replicationStartType;
	}

	public int getReplicationStartDayOfWeek() {
		return replicationStartDayOfWeek;
	}

	public Date getReplicationStartTime() {
		return replicationStartTime;
	}
}
