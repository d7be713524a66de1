/*
 * start publishes the SOAP endpoints, starts the console HTTP server with the cloud console API
 * under /api, then starts GreenMail into the mail field, which main's polling loop reads, so start
 * must finish first; any exception there ends the process with status 1.
 */
package stubs.servers;

import com.ca.arcflash.webservice.WebServiceFactory;
import com.ca.arcserve.linuximaging.webservice.client.BaseWebServiceFactory;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Executors;

import javax.mail.internet.MimeMessage;
import javax.xml.ws.Endpoint;

/**
 * Starts every stand-in for the servers the program talks to, on loopback: the agent's web
 * services (stubs.agent.port, default 8015), the management console with its listener, its MSP
 * service and the cloud console API (stubs.console.port, 8016), the Linux backup server
 * (stubs.linux.port, 8017) and an SMTP test server, GreenMail (stubs.smtp.port, 3025). The host
 * name is stubs.host (localhost). Prints the addresses, then each mail as it arrives.
 */
public final class StandInServers {
	public static GreenMail mail;

	public static void main(String[] args) throws Exception {
		try {
			start();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		// seen counts the mails already logged, so each one-second poll logs only newer ones; the
		// loop never ends.
		for (int seen = 0;; Thread.sleep(1000)) {
			MimeMessage[] m = mail.getReceivedMessages();
			for (; seen < m.length; seen++)
				Login.log("smtp", "mail from " + Arrays.toString(m[seen].getFrom()) + " to "
						+ Arrays.toString(m[seen].getAllRecipients()) + ": " + m[seen].getSubject());
		}
	}

	static void start() throws Exception {
		String host = Login.prop("host", "localhost");
		String agent = "http://" + host + ":" + Integer.getInteger("stubs.agent.port", 8015) + WebServiceFactory.SERVICES_PATH;
		String linux = "http://" + host + ":" + Integer.getInteger("stubs.linux.port", 8017) + WebServiceFactory.SERVICES_PATH
				+ BaseWebServiceFactory.SERVICE_NAME;
		int consolePort = Integer.getInteger("stubs.console.port", 8016), smtp = Integer.getInteger("stubs.smtp.port", 3025);

		Endpoint.publish(agent + WebServiceFactory.FLASH_SERVICE, new Agent.Flash());
		Endpoint.publish(agent + "IAssuredRecoveryService", new Agent.Ar());
		Endpoint.publish(agent + "IInstantVMService", new Agent.Ivm());
		Endpoint.publish(agent + "IVirtualStandbyService", new Agent.Vsb());
		Endpoint.publish(linux, new Linux());

		HttpServer s = HttpServer.create(new InetSocketAddress(host, consolePort), 0);
		s.setExecutor(Executors.newCachedThreadPool());
		Console.start(s);
		s.createContext("/api", new Spog());
		s.start();

		mail = new GreenMail(new ServerSetup(smtp, host, ServerSetup.PROTOCOL_SMTP))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();

		String console = "http://" + host + ":" + consolePort;
		System.out.println("agent services:   " + agent + "{" + WebServiceFactory.FLASH_SERVICE
				+ ",IAssuredRecoveryService,IInstantVMService,IVirtualStandbyService} (login UUID "
				+ Login.prop("agent.uuid", "agent-login-uuid") + "; job monitors go to "
				+ Login.prop("rps.url", "http://localhost:8014/WebServiceImpl/services/RPSService4D2D") + ")");
		System.out.println("console WSDL:     " + console + Console.EDGE + "?wsdl (UUID " + Login.prop("console.uuid", "console-uuid")
				+ "), listener " + console + Console.LISTENER + ", MSP " + console + Console.MSP);
		System.out.println("cloud console:    " + console + "/api");
		System.out.println("Linux server:     " + linux + " (login key " + Linux.key() + ")");
		System.out.println("SMTP:             " + host + ":" + smtp);
	}
}
