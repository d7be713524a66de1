/*
 * Holds the gateway base URI and login token an agent needs for a cloud console job; both strings
 * are stored as given and are null until set.
 */
package com.ca.arcflash.webservice.data.job.rps;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Cloud console gateway an agent reaches for a job the cloud console manages. */
@XmlAccessorType(XmlAccessType.FIELD)
public class SpogJobInfo implements Serializable {
	private static final long serialVersionUID = 3641016717L;
	/**
	 * Kept as a String, not a URI, so nothing here checks its form.
	 */
	private String gatewayBaseUri;
	private String gatewayLoginToken;

	public String getGatewayBaseUri() {
		return gatewayBaseUri;
	}

	public void setGatewayBaseUri(String gatewayBaseUri) {
		this.gatewayBaseUri = gatewayBaseUri;
	}

	public String getGatewayLoginToken() {
		return gatewayLoginToken;
	}

	public void setGatewayLoginToken(String gatewayLoginToken) {
		this.gatewayLoginToken = gatewayLoginToken;
	}
}
