package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stands in for the cloud console (SPOG) API under {@code /api}, HTTP and JSON with snake_case
 * names as the program's SPOG client speaks it. POST /user/login (stubs.spog.user /
 * stubs.spog.password) and POST /sites/login (any site id, secret stubs.spog.site.secret) give a
 * token that every other call sends as a Bearer token. A PUT keeps its body under its path (so
 * PUT /sites/{id}/datastores/status records the data store usage) and a GET answers what was kept
 * under its path (plans, cloud hybrid stores, the RPS of a data store, sites); the JSON object of
 * the file stubs.spog.data, path to value, is kept at the start. GET /user answers the logged-in
 * account. Errors answer {"code","message"}.
 */
final class Spog implements HttpHandler {
	static final String WHO = "spog";
	static final Map<String, Object> DATA = new ConcurrentHashMap<String, Object>();
	private static final Map<String, String> TOKENS = new ConcurrentHashMap<String, String>();
	private static final ObjectMapper JSON = new ObjectMapper();

	@SuppressWarnings("unchecked")
	Spog() throws IOException {
		String f = Login.prop("spog.data", null);
		if (f != null)
			DATA.putAll(JSON.readValue(new File(f), Map.class));
	}

	public void handle(HttpExchange ex) throws IOException {
		Failure f;
		try {
			answer(ex, 200, serve(ex));
			return;
		} catch (Failure e) {
			f = e;
		} catch (JsonProcessingException e) {
			f = new Failure(400, "BAD_REQUEST", e.getMessage());
		}
		Map<String, Object> err = new HashMap<String, Object>();
		err.put("code", f.code);
		err.put("message", f.getMessage());
		answer(ex, f.status, err);
	}

	private Object serve(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath().substring(4);
		byte[] in = Console.read(ex.getRequestBody());
		Object body = in.length == 0 ? null : JSON.readValue(in, Object.class);
		Login.log(WHO, method + " " + path + (body == null ? "" : " " + new String(in, StandardCharsets.UTF_8)));
		Map<?, ?> b = body instanceof Map ? (Map<?, ?>) body : new HashMap<Object, Object>();
		if ("POST".equals(method) && path.equals("/user/login"))
			return token(Login.prop("spog.user", "spog@example.com").equals(b.get("username"))
					&& Login.prop("spog.password", "spog").equals(b.get("password")), "user:" + b.get("username"));
		if ("POST".equals(method) && path.equals("/sites/login"))
			return token(b.get("site_id") != null && Login.prop("spog.site.secret", "site-secret").equals(b.get("site_secret")),
					"site:" + b.get("site_id"));
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String who = auth == null || !auth.startsWith("Bearer ") ? null : TOKENS.get(auth.substring(7));
		if (who == null)
			throw new Failure(401, "UNAUTHORIZED", "No valid token");
		if ("PUT".equals(method)) {
			DATA.put(path, body);
			Map<String, Object> r = new HashMap<String, Object>();
			r.put("path", path);
			r.put("count", body instanceof List ? ((List<?>) body).size() : 1);
			return r;
		}
		if (!"GET".equals(method))
			throw new Failure(405, "METHOD_NOT_ALLOWED", method + " " + path);
		Object v = DATA.get(path);
		if (v == null && path.equals("/user") && who.startsWith("user:")) {
			Map<String, Object> u = new HashMap<String, Object>();
			u.put("user_id", UUID.nameUUIDFromBytes(who.getBytes(StandardCharsets.UTF_8)).toString());
			u.put("email", who.substring(5));
			u.put("organization_id", Login.prop("spog.organization", "organization-1"));
			v = u;
		}
		if (v == null && path.equals("/sites"))
			v = new ArrayList<Object>();
		if (v == null)
			throw new Failure(404, "NOT_FOUND", "Nothing at " + path);
		return v;
	}

	private static Object token(boolean ok, String who) {
		if (!ok)
			throw new Failure(401, "LOGIN_FAILED", "Invalid credentials");
		String t = UUID.randomUUID().toString();
		TOKENS.put(t, who);
		Map<String, Object> r = new HashMap<String, Object>();
		r.put("token", t);
		return r;
	}

	private static void answer(HttpExchange ex, int status, Object v) throws IOException {
		Console.send(ex, status, "application/json", JSON.writeValueAsBytes(v));
	}

	static final class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		final String code;

		Failure(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}
}
