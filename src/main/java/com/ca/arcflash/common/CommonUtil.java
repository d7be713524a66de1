/*
 * Static helpers that marshal objects to formatted XML and back, read this server's web service
 * URL from the registry and split out its port and protocol, and dump monitor, node and OS info
 * objects as text. Each JAXB call builds a fresh context for the class it is given.
 */
package com.ca.arcflash.common;

import com.ca.arcflash.service.jni.model.JAgentOSInfo;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.webservice.data.FlashJobMonitor;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * JAXB helpers, the server's own web service address, and object dumps for logs.
 */
public class CommonUtil {
	/**
	 * Read once, when the class is first loaded.
	 */
	public static String D2DInstallPath = RPSConfiguration.getRPSInstallPath();

	public static String marshal(Object obj) throws JAXBException {
		// The context comes from the object's runtime class, so a null object throws
		// NullPointerException.
		Marshaller m = JAXBContext.newInstance(obj.getClass()).createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		StringWriter w = new StringWriter();
		m.marshal(obj, w);
		return w.toString();
	}

	public static <T> T unmarshal(String xml, Class<T> type) throws JAXBException {
		// The cast throws ClassCastException if the unmarshaller returns anything other than an
		// instance of type.
		return type.cast(JAXBContext.newInstance(type).createUnmarshaller()
				.unmarshal(new StringReader(xml)));
	}

	public static <T> T unmarshal(File file, Class<T> type) throws JAXBException {
		return type.cast(JAXBContext.newInstance(type).createUnmarshaller().unmarshal(file));
	}

	public static String detailString(FlashJobMonitor monitor) {
		return StringUtil.convertObject2String(monitor);
	}

	public static String detailString(RegisterNodeInfo info) {
		return StringUtil.convertObject2String(info);
	}

	public static String detailString(JAgentOSInfo info) {
		return StringUtil.convertObject2String(info);
	}

	/** The URL value under the product's WebService registry key. */
	public static String getProductionServerURL() throws Exception {
		WindowsRegistry registry = new WindowsRegistry();
		// The handle is closed in finally, so it is released even when reading the value throws.
		int handle = registry.openKey(CommonRegistryKey.getRPSRegistryRoot() + "\\"
				+ RPSConfiguration.REGISTRY_KEY_WEBSERVICE);
		try {
			return registry.getValue(handle, "URL");
		} finally {
			registry.closeKey(handle);
		}
	}

	public static String getProductionServerPort(String url) throws Exception {
		URL u = new URL(url);
		return String.valueOf(u.getPort() == -1 ? u.getDefaultPort() : u.getPort());
	}

	public static String getProductionServerProtocol(String url) throws Exception {
		return new URL(url).getProtocol();
	}
}
