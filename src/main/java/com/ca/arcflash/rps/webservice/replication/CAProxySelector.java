/*
 * Routes connections by target host. registryProxy and unRegistryProxy fill a concurrent map,
 * select reads it for each URI, and the authenticator searches the same map to answer proxy log-in
 * prompts. The singleton is created once under the class lock, and only then installed as the JVM
 * default, so nothing is routed until getInstance has been called.
 */
package com.ca.arcflash.rps.webservice.replication;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * JVM-wide proxy selector: connections to a registered target host go through its HTTP proxy,
 * all others are left to the selector that was the default before this one was installed. The
 * first getInstance() installs it, together with an authenticator that answers proxy log-ins for
 * registered proxies that carry a user name.
 */
public class CAProxySelector extends ProxySelector {
	private static final Logger logger = Logger.getLogger(CAProxySelector.class);
	private static CAProxySelector instance;

	/**
	 * The default selector at the first getInstance call. It may be null, in which case select
	 * falls back to a direct connection.
	 */
	private final ProxySelector defaultSelector;
	// Keyed by lower-case target host name.
	private final Map<String, HttpProxy> proxies = new ConcurrentHashMap<String, HttpProxy>();

	private CAProxySelector(ProxySelector defaultSelector) {
		this.defaultSelector = defaultSelector;
	}

	public static synchronized CAProxySelector getInstance() {
		if (instance == null) {
			instance = new CAProxySelector(ProxySelector.getDefault());
			ProxySelector.setDefault(instance);
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					// Only proxy prompts are answered; returning null supplies no credentials.
					if (getRequestorType() != RequestorType.PROXY) {
						return null;
					}
					// Matches on proxy host (ignoring case) and port, not on target host. Example:
					// two targets registered behind p:8080 both match a prompt from p:8080, and
					// the first one the map yields supplies the user name.
					for (HttpProxy p : instance.proxies.values()) {
						if (p.getProxyUsername() != null && p.getProxyUsername().length() > 0
								&& getRequestingHost() != null
								&& getRequestingHost().equalsIgnoreCase(p.getProxyHostname())
								&& getRequestingPort() == p.getProxyPort()) {
							// A null password becomes empty, so a user name alone still yields
							// credentials.
							String pwd = p.getProxyPassword() == null ? "" : p.getProxyPassword();
							return new PasswordAuthentication(p.getProxyUsername(), pwd.toCharArray());
						}
					}
					return null;
				}
			});
		}
		return instance;
	}

	/**
	 * A proxy without a host name is not registered.
	 */
	public void registryProxy(CAProxy proxy) {
		if (proxy == null || proxy.getTargetHost() == null || proxy.getHttpProxy() == null
				|| proxy.getHttpProxy().getProxyHostname() == null
				|| proxy.getHttpProxy().getProxyHostname().isEmpty()) {
			return;
		}
		// Lower-casing here and in select makes host lookup case-insensitive; registering the same
		// host again replaces its proxy.
		proxies.put(proxy.getTargetHost().toLowerCase(), proxy.getHttpProxy());
		logger.info("Register proxy " + proxy.getHttpProxy().getProxyHostname() + ":"
				+ proxy.getHttpProxy().getProxyPort() + " for " + proxy.getTargetHost());
	}

	public void unRegistryProxy(CAProxy proxy) {
		if (proxy != null && proxy.getTargetHost() != null) {
			proxies.remove(proxy.getTargetHost().toLowerCase());
		}
	}

	@Override
	public List<Proxy> select(URI uri) {
		String host = uri == null ? null : uri.getHost();
		// Example: a URI to Host.Example, with a proxy registered for host.example, gets one
		// unresolved HTTP proxy; the long port is cast to int.
		HttpProxy p = host == null ? null : proxies.get(host.toLowerCase());
		if (p != null) {
			return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
					InetSocketAddress.createUnresolved(p.getProxyHostname(), (int) p.getProxyPort())));
		}
		if (defaultSelector != null) {
			return defaultSelector.select(uri);
		}
		return Collections.singletonList(Proxy.NO_PROXY);
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		logger.warn("Failed to connect to " + uri + " through " + sa + ": " + ioe.getMessage());
		// For registered hosts the failure is only logged. The previous selector hears about the
		// rest, including URIs without a host.
		if (defaultSelector != null && (uri == null || uri.getHost() == null
				|| !proxies.containsKey(uri.getHost().toLowerCase()))) {
			defaultSelector.connectFailed(uri, sa, ioe);
		}
	}
}
