/*
 * Opens a web-service client to a Linux backup server and forwards RPS job calls to it: each
 * instance method passes its arguments to the service stub built in the constructor. The public
 * factory methods build the client and call validateByKey before returning it. If the connection
 * fails, they retry with the next address in the job argument's IP list. The address that
 * validated is cached per host name, so later delegates connect to it first.
 */
package com.ca.arcflash.rps.webservice.linux;

import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.webservice.data.job.rps.ArJobArg;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArgWithSourceInfo;
import com.ca.arcserve.linuximaging.webservice.ILinuximagingService;
import com.ca.arcserve.linuximaging.webservice.client.BaseWebServiceClientProxy;
import com.ca.arcserve.linuximaging.webservice.client.BaseWebServiceFactory;
import com.ca.arcserve.linuximaging.webservice.client.IWebServiceFactory;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.data.sync.SyncJobMonitor;
import com.sun.xml.ws.client.ClientTransportException;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Hashtable;

import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;

public class RPSLinuxWebServiceDelegate
{
	private static final Logger logger = Logger.getLogger(RPSLinuxWebServiceDelegate.class);
	/**
	 * Maps a server host name to the address that last passed validateByKey; each Hashtable call
	 * is synchronized, but a get followed by a put is not atomic.
	 */
	private static Hashtable<String, String> validatedAddressByHost = new Hashtable<String, String>();

	public static RPSLinuxWebServiceDelegate getNewDelegate(String protocol, String hostname, int port)
	{
		return new RPSLinuxWebServiceDelegate(protocol, hostname, port);
	}
	
	public static RPSLinuxWebServiceDelegate getNewDelegate(RPSD2DServerInfo proxy)
	{
		// Copies the server info into a job argument so the address fallback in
		// getNewDelegate(BaseJobArgWithSourceInfo) applies.
		BaseJobArgWithSourceInfo arg = new BaseJobArgWithSourceInfo();
		arg.setLocalD2DName(proxy.GetD2DName());
		arg.setLocalD2DPort((int)proxy.GetD2DPort());
		arg.setLocalD2DProtocol(proxy.GetD2DProtocol());
		arg.setIpList(proxy.getD2dIPList());
		RPSLinuxWebServiceDelegate delegate = getNewDelegate(arg);
		// Validates the returned delegate once more, this time with the login UUID from the server
		// info.
		delegate.validateByKey(proxy.GetLoginUUID());
		return delegate;
	}

	public static RPSLinuxWebServiceDelegate getNewDelegate(BaseJobArgWithSourceInfo arg)
	{
		String hostName = arg.getLocalD2DName();
		String protocol = arg.getLocalD2DProtocol();
		String connectHost = null;
		// Without a cached address the host name itself is tried first; with one, the cached
		// address is tried first and the host name becomes the first fallback.
		if (validatedAddressByHost.get(hostName )== null)
		{
			connectHost = hostName;
		}
		else
		{
			connectHost = validatedAddressByHost.get(hostName);
			// Mutates the caller's IP list. With host h cached as a and list [b], the tries run a,
			// h, b.
			arg.getIpList().add(0, hostName);
		}
		int port = arg.getLocalD2DPort();
		int i = 0;
		while(true)
		{
			try
			{
				// The constructor throws WebServiceException with a ConnectException cause when no
				// proxy is made, so that case also falls through to the next address.
				RPSLinuxWebServiceDelegate delegate = new RPSLinuxWebServiceDelegate(protocol, connectHost, port);
				delegate.validateByKey(arg.getD2dLoginUUID());
				validatedAddressByHost.put(hostName, connectHost);
				return delegate;
			}
			catch(Exception e)
			{
				// Connection errors often reach here wrapped, so the cause is checked when there
				// is one.
				Throwable t = e.getCause() == null ? e : e.getCause();
				if(t instanceof ConnectException || t instanceof ClientTransportException || t instanceof UnknownHostException)
				{
					// i walks the IP list once; after its last entry fails, the most recent
					// exception is rethrown.
					if(i < arg.getIpList().size())
					{
						logger.warn("Connect to linux : " + hostName + " - " + connectHost + " failed. Try to connect with " + arg.getIpList().get(i));
						connectHost = arg.getIpList().get(i);
						++i;
					}
					else
					{
						throw e;
					}
				}
				else
				{
					// Errors other than connection errors, such as a rejected key, are rethrown at
					// once without trying other addresses.
					throw e;
				}
			}
		}
	}
	
	public BaseWebServiceClientProxy proxy = null;

	ILinuximagingService service = null;
	private RPSLinuxWebServiceDelegate(String protocol, String hostname, int port)
	{
		IWebServiceFactory factory = new BaseWebServiceFactory();
		proxy = factory.getLinuxImagingWebServiceWithLocalWSDL(protocol, hostname, port);
		if (proxy == null)
		{
			logger.error("Failed to get the D2D service client, return");
			throw new WebServiceException("Failed to get client", new ConnectException());
		}
		// Every instance method calls through this stub, so it must be set before the constructor
		// returns.
		service = (ILinuximagingService)proxy.getService();
	}
	

	public String validateUser(String user, String password)
	{
		return service.validateUser(user, password);
	}
	
	public int validateByKey(String key)
	{
		return service.validateByKey(key);
	}
	
	public long submitJob(String linuxJobArgXml)
	{
		return service.runJobForRps(linuxJobArgXml);
	}
	
	public String launchRpsArJob(ArJobArg jobArg, String jobUUID)
	{
		return service.launchRpsArJob(jobArg.getRpsServerName(), 
				jobArg.getDataStoreUUID(), 
				jobArg.getD2dServerName(), 
				jobUUID);
	}
	
	public int cancelJob(String jobuuid, int reason)
	{
		return service.cancelJobForRps(jobuuid, reason);
	}
	
	public JobStatus[] getRunningJobStatusList()
	{
		return service.getRunningJobStatusList();
	}
	
	public void prepareArJob(String rpsServerName, String dataStoreId, String nodeName)
	{
		service.prepareArJob(rpsServerName, dataStoreId, nodeName);
	}
	
	public SyncJobMonitor getSyncJobMonitor(String jobUUID)
	{
		return service.getSyncJobMonitor(jobUUID);
	}
}
