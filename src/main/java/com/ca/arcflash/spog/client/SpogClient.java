/*
 * Console client for a user account. login posts the credentials and keeps the bearer token in the
 * base class. After that, each getter issues one authenticated GET and returns the JSON answer as
 * generic maps and lists. Calls made before login go out without a token, and ids are path-encoded
 * before use.
 */
package com.ca.arcflash.spog.client;

import com.ca.arcflash.spog.client.impl.SpogRestClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A client of the cloud console for a user account: {@code POST /user/login} with
 * {"username","password"}, then {@code GET /user}, {@code GET /sites}, {@code GET /policies/<id>},
 * {@code GET /cloudhybridstores/<id>} and {@code GET /datastores/<id>/rps} (the RPS holding the
 * data store), each answered as JSON.
 */
public class SpogClient extends SpogRestClient {
	public SpogClient(String baseUri) {
		super(baseUri);
	}

	public void login(String username, String password) throws IOException {
		Map<String, String> credentials = new HashMap<String, String>();
		credentials.put("username", username);
		credentials.put("password", password);
		// The token from the answer stays in the client, and logging in again replaces it.
		login("/user/login", credentials);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getUser() throws IOException {
		// The maps are raw Jackson results: nested objects are maps, arrays are lists and numbers
		// are boxed; an empty body gives null.
		return request("GET", "/user", null, Map.class);
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getSites() throws IOException {
		return request("GET", "/sites", null, List.class);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getPolicyById(String policyId) throws IOException {
		// Encoding keeps an id with slashes or spaces inside one path segment; for example, "a/b"
		// becomes a%2Fb.
		return request("GET", "/policies/" + encode(policyId), null, Map.class);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getCloudHybridStore(String storeId) throws IOException {
		return request("GET", "/cloudhybridstores/" + encode(storeId), null, Map.class);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getRPSwithDataStore(String dataStoreId) throws IOException {
		return request("GET", "/datastores/" + encode(dataStoreId) + "/rps", null, Map.class);
	}
}
