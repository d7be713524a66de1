/*
 * Hands out Edge service clients for this RPS server, using the local registration (WSDL, host
 * name, UUID) to decide where to connect. One instance, created lazily by getInstance, caches CM
 * clients by registered host name and revalidates a cached client on reuse. A missing registration
 * or WSDL becomes a ServiceException coded EdgeRegInfoNull. A factory that returns no proxy gives
 * EdgeConnectError.
 */
package com.ca.arcflash.rps.webservice.util;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.webservice.registration.RPSRegInfo;
import com.ca.arcflash.rps.webservice.registration.RPSRegistration;
import com.ca.arcflash.service.edge.IEdgeServiceProxy;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.webservice.toedge.IEdgeCM4D2D;
import com.ca.arcflash.webservice.toedge.WebServiceFactory;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;
import com.ca.arcserve.edge.webservice.msp.IMsp4RpsService;
import com.ca.arcserve.edge.webservice.msp.MspWebServiceFactory;

import java.util.Hashtable;
import java.util.Map;

import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;

public class EdgeServiceProxyManager implements IEdgeServiceProxy {
	private static EdgeServiceProxyManager instance = null;
	private static final Logger logger = Logger.getLogger(EdgeServiceProxyManager.class);
	
	/**
	 * Keyed by the registered RPS app host name; getNewClient overwrites the entry each time it
	 * builds a proxy.
	 */
	private Map<String, IEdgeCM4D2D> clients = new Hashtable<String, IEdgeCM4D2D>();
	

	/**
	 * Create a MSP service client from the registered RPS app WSDL.
	 * 
	 * @return The proxy object.
	 */
	public IMsp4RpsService getMspServiceClient4RPS() throws ServiceException {
		// The MSP client is created anew on every call and is never put in the cache.
		RPSRegInfo rpsRegInfo = getRegInfo();
		if (rpsRegInfo == null) {
			logger.error("There is no local registration information for edge");
			throw new ServiceException("Cannot get RPS Reg Info", "EdgeRegInfoNull");
		}
		return MspWebServiceFactory.createMsp4RpsService(rpsRegInfo.getRpsAppWSDL());
	}
	
	@Override
	/**
	 * Get a cached or new Edge client proxy and validate it.
	 * 
	 * @return The proxy object.
	 */
	public IEdgeCM4D2D getCPMServiceClient() throws ServiceException {
		//Get Edge registration information
		RPSRegInfo rpsRegInfo = getRegInfo();
		// This path also rejects a null or empty WSDL, before the cache is consulted.
		if(rpsRegInfo == null || rpsRegInfo.getRpsAppWSDL()==null || rpsRegInfo.getRpsAppWSDL().isEmpty()) {
			logger.error("There is no local registration information for edge");
			throw new ServiceException("Cannot get RPS Reg Info", "EdgeRegInfoNull");
		}
		
		IEdgeCM4D2D client=clients.get( rpsRegInfo.getRpsAppHostName());
		
		// Cache miss: getNewClient has already stored the client, and an EdgeServiceFault from
		// validation is only printed, so the client is returned either way.
		if (client==null){
			client = getNewClient(rpsRegInfo.getRpsAppHostName());
			try {
				client.validateUserByUUID(rpsRegInfo.getRpsAppUUID());
			} catch (EdgeServiceFault e) {
				e.printStackTrace();
			}
			return client;
		}
		else {
			// Cache hit: a WebServiceException goes to the caller, while any other failure
			// replaces the cached client with a new one that is returned without validation.
			try {
				client.validateUserByUUID(rpsRegInfo.getRpsAppUUID());
			} catch (WebServiceException e) {
				throw e;
			} catch (Exception e) {
				client = getNewClient(rpsRegInfo.getRpsAppHostName());
			}
			return client;
		}
	}
	
	
	
	// get a new client without validating uuid
	private IEdgeCM4D2D getNewClient(String hostName) throws ServiceException {

		// Reads the registration again, so the WSDL and the cache key come from it rather than
		// from the hostName argument.
		RPSRegInfo rpsRegInfo = getRegInfo();
		if (rpsRegInfo == null) {
			throw new ServiceException("Cannot get RPS Reg Info", "EdgeRegInfoNull");
		}

     	IEdgeCM4D2D proxy = getClient( rpsRegInfo.getRpsAppWSDL(), IEdgeCM4D2D.class);
		clients.put(rpsRegInfo.getRpsAppHostName(), proxy);
		return proxy;
		
	}
	
	
	/**
	 * Null when the registration singleton is unavailable; otherwise whatever it holds, which may
	 * itself be null.
	 */
	private RPSRegInfo getRegInfo() {
		RPSRegistration edgeReg = RPSRegistration.getInstance();
		if (edgeReg == null) {
			return null;
		}
		return edgeReg.getRPSRegInfo();
	}
	
	/**
	 * Create new client proxy.
	 * 
	 * @param rpsAppWSDL
	 *            The WSDL address of the Edge service.
	 * @param clZ
	 *            The service interface.
	 * @return The proxy object.
	 */
	private <T> T getClient(String rpsAppWSDL, Class<T> clZ) throws ServiceException{
		if (StringUtil.isEmptyOrNull(rpsAppWSDL)) {
			logger.error("There is no local registration information for edge");
			throw new ServiceException("Cannot get RPS Reg Info", "EdgeRegInfoNull");
		}
		T ret = WebServiceFactory.getEdgeService(rpsAppWSDL, clZ);

		if (ret == null) {
			logger.error("Failed to get Edge proxy handle!!\n");
			throw new ServiceException("Cannot get Edge proxy handle", "EdgeConnectError");
		}
		
		return ret;
	}
	
	private EdgeServiceProxyManager() {
	}
	
	public synchronized static EdgeServiceProxyManager getInstance(){
		if(instance == null){
			instance = new EdgeServiceProxyManager();
		}
		return instance;
		
	}
}
