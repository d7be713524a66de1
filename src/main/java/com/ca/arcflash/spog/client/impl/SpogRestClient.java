/*
 * Base HTTP client for the console's JSON API. Subclasses call login once to get a bearer token,
 * then call request for each API call. Each request opens a fresh connection, writes the body
 * through the shared Jackson mapper and reads the whole answer. The answer is then either mapped
 * to the requested type or, for a status outside 2xx, turned into a SpogException. The token is
 * the only state shared between calls, and it is volatile so threads sharing one client see a new
 * log-in.
 */
package com.ca.arcflash.spog.client.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.PropertyNamingStrategy;

/**
 * HTTP and JSON to the cloud console's API under a base URI
 * ({@code <protocol>://<host>:<port>/api}). A log-in gives a token that later requests send as
 * {@code Authorization: Bearer <token>}. Bodies are JSON with snake_case names; an answer other
 * than 2xx ends in a SpogException with the code and message of its {"code","message"} body.
 * Network failures are thrown as they come (IOException).
 */
public abstract class SpogRestClient {
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 60000;
	/**
	 * One mapper serves all clients. The naming strategy turns bean properties such as dataStoreId
	 * into data_store_id, while map keys are written as given.
	 */
	protected static final ObjectMapper MAPPER = new ObjectMapper()
			.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);

	private final String baseUri;
	private volatile String token;

	protected SpogRestClient(String baseUri) {
		// Dropping one trailing slash keeps it from doubling, since every path starts with "/".
		this.baseUri = baseUri.endsWith("/") ? baseUri.substring(0, baseUri.length() - 1) : baseUri;
	}

	public static String baseUri(String protocol, String host, int port) {
		String p = protocol == null || protocol.isEmpty() ? "https" : protocol;
		int i = p.indexOf(':');
		if (i >= 0)
			p = p.substring(0, i);
		return p + "://" + host + ":" + port + "/api";
	}

	protected static String encode(String segment) throws IOException {
		// URLEncoder writes a space as "+", which a path would read as a literal plus, so spaces
		// become %20. A real "+" is already %2B, so "a b+c" gives a%20b%2Bc.
		return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
	}

	protected boolean hasToken() {
		return token != null;
	}

	/** Posts the credentials to {@code path} and keeps the token of the answer. */
	protected String login(String path, Map<String, String> credentials) throws IOException {
		// Cleared first so the old token is not sent with the log-in request, and so no token
		// remains if the log-in fails.
		token = null;
		Map<?, ?> answer = request("POST", path, credentials, Map.class);
		Object t = answer == null ? null : answer.get("token");
		if (t == null)
			throw new SpogException("NO_TOKEN", "The log-in gave no token");
		token = t.toString();
		return token;
	}

	/** @return the JSON answer read as {@code type}, or null for an empty answer */
	protected <T> T request(String method, String path, Object body, Class<T> type) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(baseUri + path).openConnection();
		try {
			con.setConnectTimeout(CONNECT_TIMEOUT);
			con.setReadTimeout(READ_TIMEOUT);
			con.setRequestMethod(method);
			con.setRequestProperty("Accept", "application/json");
			if (token != null)
				con.setRequestProperty("Authorization", "Bearer " + token);
			if (body != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = con.getOutputStream();
				try {
					MAPPER.writeValue(out, body);
				} finally {
					out.close();
				}
			}
			int status = con.getResponseCode();
			// The error stream is used for 4xx and 5xx answers. It may be null, which readAll
			// treats as an empty body.
			InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
			byte[] data = readAll(in);
			// For example, a 404 with the body {"code":"E1","message":"gone"} throws
			// SpogException("E1", "gone"). A plain text body keeps the code "404" and uses the
			// text as the message.
			if (status < 200 || status >= 300) {
				String code = String.valueOf(status);
				String message = new String(data, "UTF-8");
				try {
					Map<?, ?> err = MAPPER.readValue(data, Map.class);
					if (err.get("code") != null)
						code = err.get("code").toString();
					if (err.get("message") != null)
						message = err.get("message").toString();
				} catch (Exception e) {
					// not JSON: the body itself is the message
				}
				throw new SpogException(code, message);
			}
			// An empty 2xx body, such as a 204 answer, gives null.
			return data.length == 0 ? null : MAPPER.readValue(data, type);
		} finally {
			// The connection is released on every path, including the thrown SpogException.
			con.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		if (in == null)
			return new byte[0];
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
