/*
 * Runs as a SOAP handler on every message to give endpoints published on the JDK server a
 * servlet-style HTTP session. On an inbound message it looks for a known JSESSIONID cookie and
 * puts a proxy request into the context, whose getSession returns a proxy session backed by the
 * shared attribute map. On the outbound message it sends a Set-Cookie for any session created
 * during that call, so the client's next request finds it.
 */
package com.ca.arcflash.rps.webservice;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * Publishes an endpoint with Endpoint.publish on a loopback URL and gives its calls the servlet
 * host's HTTP session (a JSESSIONID cookie, MessageContext.SERVLET_REQUEST), which the JDK's HTTP
 * server that Endpoint.publish uses does not have.
 */
public final class EndpointHost implements SOAPHandler<SOAPMessageContext> {
	/**
	 * NEW is the message-context key that carries a session id created during the request over to
	 * the response.
	 */
	private static final String COOKIE = "JSESSIONID", NEW = "test.newSession";
	/**
	 * Shared by every endpoint published here; sessions are added and never removed, and cookie
	 * ids not in it are ignored.
	 */
	private static final Map<String, Map<String, Object>> SESSIONS = new ConcurrentHashMap<String, Map<String, Object>>();

	@SuppressWarnings("rawtypes")
	public static Endpoint publish(String url, Object impl) {
		Endpoint ep = Endpoint.create(impl);
		// The binding hands out a copy of its handler chain, so the extended list has to be set
		// back.
		List<Handler> chain = ep.getBinding().getHandlerChain();
		chain.add(new EndpointHost());
		ep.getBinding().setHandlerChain(chain);
		ep.publish(url);
		return ep;
	}

	@SuppressWarnings("unchecked")
	public boolean handleMessage(final SOAPMessageContext c) {
		if (Boolean.TRUE.equals(c.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY))) {
			if (c.get(NEW) != null)
				c.put(MessageContext.HTTP_RESPONSE_HEADERS, Collections.singletonMap("Set-Cookie",
						Collections.singletonList(COOKIE + "=" + c.get(NEW))));
			return true;
		}
		String id = null;
		Map<String, List<String>> h = (Map<String, List<String>>) c.get(MessageContext.HTTP_REQUEST_HEADERS);
		// When several cookies name known sessions the last one wins; an unknown or stale id
		// leaves the call without a session until getSession creates one.
		for (Map.Entry<String, List<String>> e : h.entrySet())
			if ("Cookie".equalsIgnoreCase(e.getKey()))
				for (String v : e.getValue())
					for (String k : v.split(";"))
						if (k.trim().startsWith(COOKIE + "=") && SESSIONS.containsKey(k.trim().substring(COOKIE.length() + 1)))
							id = k.trim().substring(COOKIE.length() + 1);
		final String known = id;
		c.put(MessageContext.SERVLET_REQUEST, proxy(HttpServletRequest.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				if (!m.getName().equals("getSession"))
					throw new UnsupportedOperationException(m.getName());
				String sid = known != null ? known : (String) c.get(NEW);
				// getSession() arrives with a null argument array and getSession(true) with TRUE,
				// and both create a session; getSession(false) with no session returns null. The
				// new id is kept under NEW so later calls in the same request reuse it.
				if (sid == null && (a == null || Boolean.TRUE.equals(a[0]))) {
					sid = UUID.randomUUID().toString();
					SESSIONS.put(sid, new ConcurrentHashMap<String, Object>());
					c.put(NEW, sid);
				}
				return sid == null ? null : session(sid);
			}
		}));
		// APPLICATION scope makes the request visible to the endpoint implementation, not only to
		// handlers.
		c.setScope(MessageContext.SERVLET_REQUEST, MessageContext.Scope.APPLICATION);
		return true;
	}

	private static HttpSession session(final String id) {
		final Map<String, Object> attrs = SESSIONS.get(id);
		return proxy(HttpSession.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				String n = m.getName();
				if (n.equals("getId"))
					return id;
				if (n.equals("getAttribute"))
					return attrs.get(a[0]);
				if (n.equals("setAttribute"))
					attrs.put((String) a[0], a[1]);
				else if (n.equals("removeAttribute"))
					attrs.remove(a[0]);
				else
					throw new UnsupportedOperationException(n);
				return null;
			}
		});
	}

	private static <T> T proxy(Class<T> c, InvocationHandler h) {
		return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] { c }, h));
	}

	public boolean handleFault(SOAPMessageContext c) {
		return true;
	}

	public void close(MessageContext c) {
	}

	public Set<QName> getHeaders() {
		return null;
	}
}
