/*
 * Pairs a target host with the HttpProxy to use for it. CAProxySelector lower-cases the host as
 * its key and ignores pairs without a proxy host name.
 */
package com.ca.arcflash.rps.webservice.replication;

/**
 * Binds a target host to the HTTP proxy that connections to it must use.
 */
public class CAProxy {
	private String targetHost;
	private HttpProxy httpProxy;

	public String getTargetHost() {
		return targetHost;
	}

	public void setTargetHost(String targetHost) {
		this.targetHost = targetHost;
	}

	public HttpProxy getHttpProxy() {
		return httpProxy;
	}

	public void setHttpProxy(HttpProxy httpProxy) {
		this.httpProxy = httpProxy;
	}
}
