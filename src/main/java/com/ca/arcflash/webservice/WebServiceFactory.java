/*
 * Creates the JAX-WS ports of an agent's services. getServiceURL builds the address, and
 * createPort uses serviceNameOf to read the WSDL and learn the service's QName. createPort then
 * binds the port to that address with session keeping and optional timeouts. The get*Service
 * methods chain these steps and wrap the port in a WebServiceClientProxy.
 */
package com.ca.arcflash.webservice;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Builds JAX-WS clients of the agents' web services. A service of a host is reached at
 * {@code <protocol>://<host>:<port>/WebServiceImpl/services/<service name>}; a port is made from
 * the WSDL published there and keeps its HTTP session, so a log-in by validateUserByUUID holds for
 * the later calls.
 */
public class WebServiceFactory {
	/**
	 * Both leading and trailing slashes are included, so getServiceURL can add the service name
	 * directly after the port number.
	 */
	public static final String SERVICES_PATH = "/WebServiceImpl/services/";
	/** service name of the agent's main service ({@link IFlashService_R16_5}) */
	public static final String FLASH_SERVICE = "FlashServiceImpl";
	/**
	 * These are the request-context keys the JAX-WS reference runtime reads for its connect and
	 * request timeouts, in milliseconds.
	 */
	private static final String CONNECT_TIMEOUT = "com.sun.xml.ws.connect.timeout";
	private static final String REQUEST_TIMEOUT = "com.sun.xml.ws.request.timeout";
	/**
	 * 30,000 ms (30 s) is the fallback used only for the WSDL fetch in serviceNameOf.
	 */
	private static final int DEFAULT_TIMEOUT = 30000;
	private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";

	/** @param protocol "http" or "https", with or without a trailing ":" or "://" */
	public static String getServiceURL(String protocol, String host, int port, String serviceName) {
		String p = protocol == null || protocol.isEmpty() ? "http" : protocol;
		int i = p.indexOf(':');
		if (i >= 0)
			p = p.substring(0, i);
		return p + "://" + host + ":" + port + SERVICES_PATH + serviceName;
	}

	/** A service without WSDL for the D2D proxy manager to hold; each host's port is made from that host's WSDL. */
	public static Service getRawD2DService() {
		// The QName has no namespace; its local part is the interface's class name.
		return Service.create(new QName(IFlashService_R16_5.class.getName()));
	}

	/**
	 * A port of interface {@code sei} calling {@code address}, made from the WSDL the server
	 * publishes at {@code address?wsdl}. Timeouts in ms, 0 for the defaults. An unreachable server
	 * ends in a WebServiceException whose cause is the network exception.
	 */
	public static <T> T createPort(Class<T> sei, String address, int connectTimeout, int requestTimeout) {
		URL wsdl;
		try {
			// The WSDL is requested at the address with "?wsdl" appended. A malformed address
			// fails here, before anything is fetched.
			wsdl = new URL(address + "?wsdl");
		} catch (MalformedURLException e) {
			throw new WebServiceException("Invalid address " + address, e);
		}
		// The service name comes from the WSDL itself, fetched with the caller's timeouts, so the
		// name does not need to be hard-coded.
		Service service = Service.create(wsdl, serviceNameOf(wsdl, connectTimeout, requestTimeout));
		T port = service.getPort(sei);
		Map<String, Object> ctx = ((BindingProvider) port).getRequestContext();
		// The endpoint is set explicitly so calls go to the same host and port the WSDL came from,
		// whatever address the WSDL declares.
		ctx.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
		// Keeping the session makes the port resend the HTTP session cookie. That is how a log-in
		// by validateUserByUUID carries over to later calls.
		ctx.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
		// A timeout of 0 or less is not put, so the runtime's own default applies. serviceNameOf
		// uses DEFAULT_TIMEOUT instead.
		if (connectTimeout > 0)
			ctx.put(CONNECT_TIMEOUT, connectTimeout);
		if (requestTimeout > 0)
			ctx.put(REQUEST_TIMEOUT, requestTimeout);
		return port;
	}

	/** The name of the first service the WSDL defines. */
	private static QName serviceNameOf(URL wsdl, int connectTimeout, int requestTimeout) {
		try {
			URLConnection con = wsdl.openConnection();
			// A timeout of 0 or less becomes 30 s for both the connect and the read.
			con.setConnectTimeout(connectTimeout > 0 ? connectTimeout : DEFAULT_TIMEOUT);
			con.setReadTimeout(requestTimeout > 0 ? requestTimeout : DEFAULT_TIMEOUT);
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Namespace awareness is required for getElementsByTagNameNS to find the wsdl:service
			// elements.
			f.setNamespaceAware(true);
			// The parser runs with secure processing on, and it fetches no external entities or
			// DTDs while reading the WSDL.
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			f.setXIncludeAware(false);
			f.setExpandEntityReferences(false);
			InputStream in = con.getInputStream();
			Element root;
			try {
				root = f.newDocumentBuilder().parse(in).getDocumentElement();
			} finally {
				// The stream is closed even when parsing throws.
				in.close();
			}
			NodeList services = root.getElementsByTagNameNS(WSDL_NS, "service");
			if (services.getLength() == 0)
				throw new WebServiceException("No service in " + wsdl);
			// Only the first wsdl:service is used, with the root element's targetNamespace. A WSDL
			// with no service fails with WebServiceException above.
			return new QName(root.getAttribute("targetNamespace"), ((Element) services.item(0)).getAttribute("name"));
		} catch (IOException e) {
			throw new WebServiceException("Failed to get " + wsdl, e);
		} catch (ParserConfigurationException | SAXException e) {
			throw new WebServiceException("Invalid WSDL " + wsdl, e);
		}
	}

	/**
	 * The port always goes to the FLASH_SERVICE address with the runtime's default timeouts (0,
	 * 0), and is typed as sei.
	 */
	public static <T extends IFlashCommonService> WebServiceClientProxy getD2DServiceProxy(Service service,
			String protocol, String host, int port, Class<T> sei) {
		return new WebServiceClientProxy(createPort(sei, getServiceURL(protocol, host, port, FLASH_SERVICE), 0, 0));
	}

	/**
	 * The caller chooses the service name and the timeouts. The port is typed as
	 * IAssuredRecoveryService, so only getAssuredRecoveryService works on the returned proxy.
	 */
	public static WebServiceClientProxy getAssuredRecoveryService(String protocol, String host, int port,
			String serviceName, int connectTimeout, int requestTimeout) {
		return new WebServiceClientProxy(createPort(IAssuredRecoveryService.class,
				getServiceURL(protocol, host, port, serviceName), connectTimeout, requestTimeout));
	}

	public static WebServiceClientProxy getInstantVMService(String protocol, String host, int port,
			String serviceName, int connectTimeout, int requestTimeout) {
		return new WebServiceClientProxy(createPort(IInstantVMService.class,
				getServiceURL(protocol, host, port, serviceName), connectTimeout, requestTimeout));
	}

	/**
	 * Same as getAssuredRecoveryService, but typed as IVirtualStandbyService.
	 */
	public static WebServiceClientProxy getVirtualStandbySerivce(String protocol, String host, int port,
			String serviceName, int connectTimeout, int requestTimeout) {
		return new WebServiceClientProxy(createPort(IVirtualStandbyService.class,
				getServiceURL(protocol, host, port, serviceName), connectTimeout, requestTimeout));
	}
}
