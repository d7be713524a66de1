package stubs.servers;

import com.ca.arcflash.listener.service.IFlashListener;
import com.ca.arcflash.listener.service.event.ActivityLogEvent;
import com.ca.arcflash.listener.service.event.DataSyncEvent;
import com.ca.arcflash.listener.service.event.DatastoreStatusChangeEvent;
import com.ca.arcflash.listener.service.event.JobEvent;
import com.ca.arcflash.listener.service.event.JobHistoryEvent;
import com.ca.arcflash.listener.service.event.SessionReportEvent;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.edge.data.notify.NotifyMessage;
import com.ca.arcflash.webservice.toedge.IEdgeCM4D2D;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFaultBean;
import com.ca.arcserve.edge.webservice.msp.IMsp4RpsService;
import com.ca.arcserve.edge.webservice.msp.data.RemoteNodeRegInfo;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * Stands in for the management console: its service for the servers it manages (IEdgeCM4D2D,
 * logged in by the console's UUID stubs.console.uuid) at {@link #EDGE}, the listener it serves
 * for their events (IFlashListener) and its MSP service (IMsp4RpsService, logged in by
 * stubs.msp.user / stubs.msp.password) beside it. It records what it is sent ({@link #RECEIVED},
 * and printed). The registration names {@code <EDGE address>?wsdl} as the console's WSDL; the
 * program reaches the listener through that same URL, so that WSDL also imports the listener's.
 */
public final class Console {
	static final String WHO = "console", EDGE = "/management/services/EdgeCM4D2D",
			LISTENER = "/management/services/" + IFlashListener.SERVICE_NAME, MSP = "/management/services/Msp4RpsService";
	static final List<Object> RECEIVED = new CopyOnWriteArrayList<Object>();
	static final ObjectMapper JSON = new ObjectMapper().setVisibility(JsonMethod.FIELD, Visibility.ANY)
			.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);

	static int record(String op, Object arg) {
		RECEIVED.add(arg);
		String text;
		try {
			text = JSON.writeValueAsString(arg);
		} catch (IOException e) {
			text = String.valueOf(arg);
		}
		Login.log(WHO, op + " " + text);
		return 0;
	}

	/** Publishes the console's services on the server. */
	static void start(HttpServer s) {
		Endpoint.create(new Listener()).publish(s.createContext(LISTENER));
		Endpoint.create(new Msp()).publish(s.createContext(MSP));
		HttpContext c = s.createContext(EDGE);
		Endpoint.create(new Edge()).publish(c);
		c.getFilters().add(new Filter() {
			public void doFilter(HttpExchange ex, Chain chain) throws IOException {
				if ("GET".equals(ex.getRequestMethod()) && "wsdl".equals(ex.getRequestURI().getRawQuery()))
					wsdl(ex);
				else
					chain.doFilter(ex);
			}

			public String description() {
				return "console WSDL with the listener's";
			}
		});
	}

	/** The console's WSDL as published, with an import of the listener's WSDL. */
	static void wsdl(HttpExchange ex) throws IOException {
		String host = "http://" + ex.getRequestHeaders().getFirst("Host");
		String w = new String(read(new URL(host + EDGE + "?WSDL").openStream()), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("<(\\w+:)?definitions[^>]*>").matcher(w);
		if (m.find())
			w = w.substring(0, m.end()) + "<import xmlns=\"http://schemas.xmlsoap.org/wsdl/\" namespace=\""
					+ IFlashListener.NAMESPACE + "\" location=\"" + host + LISTENER + "?wsdl\"/>" + w.substring(m.end());
		send(ex, 200, "text/xml;charset=utf-8", w.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;)
				out.write(b, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	@WebService(endpointInterface = "com.ca.arcflash.webservice.toedge.IEdgeCM4D2D", serviceName = "EdgeCM4D2D")
	public static class Edge extends Login implements IEdgeCM4D2D {
		public int validateUserByUUID(String uuid) throws EdgeServiceFault {
			if (uuid == null || !uuid.equalsIgnoreCase(prop("console.uuid", "console-uuid"))) {
				EdgeServiceFaultBean b = new EdgeServiceFaultBean();
				b.setCode(FlashServiceErrorCode.Common_LoginFailed);
				b.setMessage("Invalid console UUID");
				throw new EdgeServiceFault(b.getMessage(), b);
			}
			return login(true, null);
		}

		public void notify(NotifyMessage message) {
			check();
			record("notify", message);
		}
	}

	@WebService(endpointInterface = "com.ca.arcflash.listener.service.IFlashListener", serviceName = IFlashListener.SERVICE_NAME,
			targetNamespace = IFlashListener.NAMESPACE)
	public static class Listener implements IFlashListener {
		public int handleJobEvent(JobEvent e) {
			return record("handleJobEvent", e);
		}

		public int handleActivityLogEvent(ActivityLogEvent e) {
			return record("handleActivityLogEvent", e);
		}

		public int handleJobHistoryEvent(JobHistoryEvent e) {
			return record("handleJobHistoryEvent", e);
		}

		public int handleDataSyncEvent(DataSyncEvent e) {
			return record("handleDataSyncEvent", e);
		}

		public int handleRPODataSyncEvent(SessionReportEvent e) {
			return record("handleRPODataSyncEvent", e);
		}

		public int handleDatastoreStatusChangeEvent(DatastoreStatusChangeEvent e) {
			return record("handleDatastoreStatusChangeEvent", e);
		}
	}

	@WebService(endpointInterface = "com.ca.arcserve.edge.webservice.msp.IMsp4RpsService", serviceName = "Msp4RpsService")
	public static class Msp extends Login implements IMsp4RpsService {
		public void validateCustomer(String username, String password) {
			login(prop("msp.user", "msp").equals(username) && prop("msp.password", "msp").equals(password), "customer account");
		}

		public void registerRemoteNodes(List<RemoteNodeRegInfo> nodes) {
			check();
			record("registerRemoteNodes", nodes == null ? Collections.emptyList() : nodes);
		}
	}
}
