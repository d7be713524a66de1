/*
 * Holds two flags, both false by default. shareSocket has no getter but is still marshalled, since
 * JAXB binds fields here.
 */
package com.ca.arcflash.rps.webservice.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * How a source RPS reaches this server for replication.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ReplicationRemoteProxySetting {
	private boolean enableProxy;
	private boolean shareSocket;

	public boolean isEnableProxy() {
		return enableProxy;
	}

	public void setEnableProxy(boolean enableProxy) {
		this.enableProxy = enableProxy;
	}

	public void setShareSocket(boolean shareSocket) {
		this.shareSocket = shareSocket;
	}
}
