/*
 * Factory for console clients that log in with a user account.
 */
package com.ca.arcflash.spog.client;

import com.ca.arcflash.spog.client.impl.SpogConnectionInfo;
import com.ca.arcflash.spog.client.impl.SpogRestClient;

/** Makes the user clients of the cloud console; the caller logs in. */
public class SpogBuilder {
	public static SpogClient createSpogClient(SpogConnectionInfo info) {
		// The base URI comes from SpogRestClient.baseUri, so an empty protocol means https.
		return new SpogClient(SpogRestClient.baseUri(info.getProtocol(), info.getServer(), info.getPort()));
	}
}
