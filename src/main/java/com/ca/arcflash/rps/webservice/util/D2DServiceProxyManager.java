/*
 * Builds web-service clients for a D2D server described by an RPSD2DServerInfo and checks each one
 * with validateUserByUUID before returning it. The generic flash-service path first tries the host
 * name. On connection, transport, unknown-host or SOAP fault errors it tries the server's IP list
 * and returns the first client that validates. The instant VM and virtual standby paths only log
 * connection-type failures and still return the client, while the assured recovery path lets every
 * failure propagate.
 */
package com.ca.arcflash.rps.webservice.util;

import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.jni.RPSWSJNI;
import com.ca.arcflash.webservice.IAssuredRecoveryService;
import com.ca.arcflash.webservice.IFlashCommonService;
import com.ca.arcflash.webservice.IFlashService_R16_5;
import com.ca.arcflash.webservice.IInstantVMService;
import com.ca.arcflash.webservice.IVirtualStandbyService;
import com.ca.arcflash.webservice.WebServiceClientProxy;
import com.ca.arcflash.webservice.WebServiceFactory;
import com.sun.xml.ws.client.ClientTransportException;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.List;

import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;

// Backup to D2D proxy managment class
public class D2DServiceProxyManager {
	private static final Logger logger = Logger.getLogger(D2DServiceProxyManager.class);
	
	/**
	 * Created once when the class loads and shared by every proxy that getNewClient builds.
	 */
	private static Service service = WebServiceFactory.getRawD2DService();
	

	public static IFlashService_R16_5 getD2DServiceClient(RPSD2DServerInfo d2dServer) {
		// Fixes the interface to IFlashService_R16_5, so callers get the host-name-then-IP-list
		// fallback of the generic overload.
		return D2DServiceProxyManager.getD2DServiceClient(d2dServer, IFlashService_R16_5.class);
	}
	
	public static IAssuredRecoveryService GetAssuredRecoveryService(RPSD2DServerInfo d2dServer)
	{
		WebServiceClientProxy proxy = null;
		proxy = WebServiceFactory.getAssuredRecoveryService(d2dServer.GetD2DProtocol(), d2dServer.GetD2DName(), (int) d2dServer.GetD2DPort(),
				"IAssuredRecoveryService", 0, 0);
		// Any exception from this check reaches the caller, and no IP-list retry happens on this
		// path.
		proxy.getAssuredRecoveryService().validateUserByUUID(d2dServer.GetLoginUUID());
		return proxy.getAssuredRecoveryService();
	}

	public static IInstantVMService getInstantVMService(RPSD2DServerInfo d2dServer)
	{
		return getInstantVMServiceClient(d2dServer);
	}
	
	
	private static IInstantVMService getInstantVMServiceClient(RPSD2DServerInfo d2dServer)
	{
		int port = (int) d2dServer.GetD2DPort();
		String protocol = d2dServer.GetD2DProtocol();
		String hostName = d2dServer.GetD2DName();
		String uuid = d2dServer.GetLoginUUID();
		
		WebServiceClientProxy proxy =
			WebServiceFactory.getInstantVMService(protocol,
				hostName, port, IInstantVMService.class.getSimpleName(),
				0, 0);
		try {
			proxy.getInstantVMService().validateUserByUUID(uuid);
		} catch (WebServiceException wse) {
			// Tests the cause when there is one, otherwise the exception itself, so a
			// ConnectException wrapped in a WebServiceException counts as a connection failure.
			Throwable th = (wse.getCause() == null) ? wse : wse.getCause();
			// Connection-type failures are logged and the service is still returned even though
			// validation did not succeed; any other WebServiceException is rethrown.
			if (!(th instanceof ConnectException) && !(th instanceof ClientTransportException)
				&& !(th instanceof UnknownHostException)) {
				throw wse;
			} else {
				logger.error("Failed to get instantvm service client for " + hostName
					 + ", get it with IP list " + d2dServer.getD2dIPList());
			}
		}
		return proxy.getInstantVMService();
	}
	

	public static IVirtualStandbyService getVirtualStandbyclient(RPSD2DServerInfo d2dServer)
	{
		return getVirtualStandbyServiceClient( d2dServer);
	}
	
	
	private static IVirtualStandbyService getVirtualStandbyServiceClient(RPSD2DServerInfo d2dServer)
	{
		int port = (int) d2dServer.GetD2DPort();
		String protocol = d2dServer.GetD2DProtocol();
		String hostName = d2dServer.GetD2DName();
		String uuid = d2dServer.GetLoginUUID();
		
		WebServiceClientProxy proxy =
			WebServiceFactory.getVirtualStandbySerivce(protocol,
				hostName, port, IVirtualStandbyService.class.getSimpleName(),
				0, 0);
		try {
			proxy.getVirtualStandbyService().validateUserByUUID(uuid);
		} catch (WebServiceException wse) {
			Throwable th = (wse.getCause() == null) ? wse : wse.getCause();
			if (!(th instanceof ConnectException) && !(th instanceof ClientTransportException)
				&& !(th instanceof UnknownHostException)) {
				throw wse;
			} else {
				logger.error("Failed to get Virtual StandBy  service client for " + hostName
					 + ", get it with IP list " + d2dServer.getD2dIPList());
			}
		}
		return proxy.getVirtualStandbyService();
	}

	
	private static <T extends IFlashCommonService> T getD2DServiceClient(
			RPSD2DServerInfo d2dServer, Class<T> sei) {
		
		int port = (int) d2dServer.GetD2DPort();
		String protocol = d2dServer.GetD2DProtocol();
		String hostName = d2dServer.GetD2DName();
		String uuid = d2dServer.GetLoginUUID();
		
		// on connection problems, retry with the D2D server's IP list
		T client = null;
		// getNewClient throws when validation fails, so a client assigned here has already passed
		// validateUserByUUID.
		try {
			client = D2DServiceProxyManager
					.getNewClient(hostName, uuid, port, protocol, sei);
		} catch (WebServiceException e) {
			Throwable th = (e.getCause() == null) ? e : e.getCause();
			// SOAP faults also lead to the IP-list retry, whether e is a SOAPFaultException or
			// wraps one.
			if (!(th instanceof ConnectException) && !(th instanceof ClientTransportException)
					&& !(th instanceof UnknownHostException) && !(e.getCause() instanceof SOAPFaultException) && !(e instanceof SOAPFaultException) ) { // not ip issue
				throw e;
			}
			else {
				logger.error("Failed to get d2d service client for " + hostName
							 + ", get it with IP list " + d2dServer.getD2dIPList());
				// With no IPs to try, the exception from the host-name attempt is rethrown.
				if (d2dServer.getD2dIPList() == null || d2dServer.getD2dIPList().isEmpty()) {
					logger.warn("no ip was found in iplist, can not connect " 
								+ "to hostname " + hostName);
					throw e;
				}
				else {
					client=getD2DServiceClientWithIPList(hostName, d2dServer.getD2dIPList(), d2dServer.GetLoginUUID(), port,
							protocol, sei);
					// Null means no IP produced a client, so the host-name error is reported
					// rather than any per-IP error.
					if (client == null)
						throw e;
				}
			}
		} catch (Exception e) {
			// Reached only for exceptions other than WebServiceException from the first attempt.
			// It retries the host name once, and anything this retry throws propagates.
			client = D2DServiceProxyManager.getNewClient(hostName, uuid, port, protocol, sei);
		}
		return client;
	}
	
	
	private static <T extends IFlashCommonService> T getD2DServiceClient(String ip, String uuid,
			int port, String protocol, Class<T> sei) {
		return D2DServiceProxyManager.getNewClient(ip, uuid, port, protocol, sei);
	}

	
	private static <T extends IFlashCommonService> T getD2DServiceClientWithIPList(String host,
			List<String> ipList, String uuid,
			int port, String protocol, Class<T> sei) {
		
		if (ipList == null)
			return null;
		
		// Tries the IPs in list order and returns the first that validates. A WebServiceException
		// moves the loop to the next IP, but other exception types leave the loop.
		for (String ip :  ipList) {
			try {
				T client = D2DServiceProxyManager.getD2DServiceClient(ip,uuid, port, protocol, sei);
				if (client == null)
					continue;
				logger.debug("connect to " + host + " with " + protocol
						+ "\\\\" + ip + ":" + port);
				return client;
			} catch (WebServiceException e) {
				logger.error("Failed to get D2D service client for " + ip);
			}
		}
		return null;
	}
	
	// get a new proxy and try to login to it
	private static <T extends IFlashCommonService> T getNewClient(String hostName, String uuid, int port, String protocol, Class<T> sei) {
		
		T client = WebServiceFactory.getD2DServiceProxy(D2DServiceProxyManager.service, 
				protocol, hostName, port, sei).getFlashService(sei);
		try {
			client.validateUserByUUID(uuid);
		} catch (WebServiceException e) {
			logger.error("Failed to connect to " + hostName, e);
			// Only the encrypted form of the UUID is logged, and the exception is then rethrown so
			// callers can apply their fallback.
			String uuidEncrypted = RPSWSJNI.RPSEncryptString(uuid);
			logger.error("getNewClient Failed with uuid "+uuidEncrypted);
			throw e;
		}
		return client;
	}
}
