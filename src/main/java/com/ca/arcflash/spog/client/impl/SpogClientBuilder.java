/*
 * Factory for site clients of the console gateway: the first form builds the base URI from its
 * parts, and the second takes it ready-made.
 */
package com.ca.arcflash.spog.client.impl;

import com.ca.arcflash.spog.client.SpogSiteClient;

/** Makes the site clients of the cloud console's gateway. */
public class SpogClientBuilder {
	public static SpogSiteClient getSiteProxyClient(String protocol, String host, int port, String siteId,
			String siteSecret) {
		return getSiteProxyClient(SpogRestClient.baseUri(protocol, host, port), siteId, siteSecret);
	}

	/** @param baseUri {@code <protocol>://<host>:<port>/api} */
	public static SpogSiteClient getSiteProxyClient(String baseUri, String siteId, String siteSecret) {
		return new SpogSiteClient(baseUri, siteId, siteSecret);
	}
}
