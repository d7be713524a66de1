/*
 * Holds facts about the machine that the start sets for other services to read: the local name,
 * whether it runs in a cloud, and that cloud's details.
 */
package com.ca.arcflash.service;

import com.ca.arcflash.webservice.data.ServerCloudInfo;

/**
 * What the start learned about the machine: its name and the cloud it runs in.
 */
public class ServiceContext {
	private static final ServiceContext instance = new ServiceContext();
	/**
	 * The fields are volatile so values set by the start thread are seen by request threads; until
	 * they are set, the name is "localhost", the flag false and the cloud details null.
	 */
	private volatile String localMachineName = "localhost";
	private volatile boolean inCloud;
	private volatile ServerCloudInfo serverCloudInfo;

	public static ServiceContext getInstance() {
		return instance;
	}

	public String getLocalMachineName() {
		return localMachineName;
	}

	public void setLocalMachineName(String localMachineName) {
		this.localMachineName = localMachineName;
	}

	public boolean isInCloud() {
		return inCloud;
	}

	public void setInCloud(boolean inCloud) {
		this.inCloud = inCloud;
	}

	public ServerCloudInfo getServerCloudInfo() {
		return serverCloudInfo;
	}

	public void setServerCloudInfo(ServerCloudInfo serverCloudInfo) {
		this.serverCloudInfo = serverCloudInfo;
	}
}
