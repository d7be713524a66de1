/*
 * Gateway client for a site. updateDataStoreStatus logs in lazily with the site id and secret
 * given at construction, then sends the whole data store usage list as JSON in one PUT.
 */
package com.ca.arcflash.spog.client;

import com.ca.arcflash.spog.client.impl.SpogRestClient;
import com.ca.arcflash.webservice.cloudconsole.data.DataStoreUsageDTO;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A client of the cloud console's gateway for a site: {@code POST /sites/login} with
 * {"site_id","site_secret"}, then {@code PUT /sites/<site id>/datastores/status} with the usage of
 * every data store.
 */
public class SpogSiteClient extends SpogRestClient {
	private final String siteId;
	private final String siteSecret;

	public SpogSiteClient(String baseUri, String siteId, String siteSecret) {
		super(baseUri);
		this.siteId = siteId;
		this.siteSecret = siteSecret;
	}

	/** @return the token the gateway gave */
	public String loginSite(String siteId, String siteSecret) throws IOException {
		Map<String, String> credentials = new HashMap<String, String>();
		credentials.put("site_id", siteId);
		credentials.put("site_secret", siteSecret);
		return login("/sites/login", credentials);
	}

	/** Logs in with the site's own id and secret first if not logged in yet. @return 0 once accepted */
	public int updateDataStoreStatus(List<DataStoreUsageDTO> dataStores) throws IOException {
		// Only the first call, or a call after a failed log-in, logs in here. A token that has
		// gone stale is not renewed here, and the error from the PUT goes to the caller.
		if (!hasToken())
			loginSite(siteId, siteSecret);
		request("PUT", "/sites/" + encode(siteId) + "/datastores/status", dataStores, Map.class);
		// A refused PUT throws, so 0 is the only value ever returned.
		return 0;
	}
}
