/*
 * Holds one process-wide set of role objects, each built over a map and a configuration file, and
 * hands them out by kind; the two ArProxy roles are chosen by whether the node is Linux. Static
 * helpers enable or disable job script files by adding or removing a "$$$$" name prefix. Other
 * methods read the replication transport port from the registry, register per-host HTTP proxies
 * with CAProxySelector from replication settings, and cancel RPS jobs through the native facade.
 */
package com.ca.arcflash.rps.common;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.common.WindowsRegistry;
import com.ca.arcflash.rps.webservice.data.ControlJobFilter;
import com.ca.arcflash.rps.webservice.data.ReplicationRemoteProxySetting;
import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.data.policy.RPSReplicationSettings;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.replication.CAProxy;
import com.ca.arcflash.rps.webservice.replication.CAProxySelector;
import com.ca.arcflash.rps.webservice.replication.HttpProxy;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.service.exception.ServiceException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

import org.apache.log4j.Logger;

public class RPSCommonFunction {
	/**
	 * The instance is created eagerly when the class loads, so initialize() has already run on the
	 * roles before getInstance first returns.
	 */
	private static RPSCommonFunction instance = new RPSCommonFunction();

	private RPSRole rpsRole;
	private RPSRemoteRole remoteRPSRole;
	private RPSConverterRole rpsConverterRole;
	private RPSArProxyRole rpsArProxyRole;
	private RPSArProxyRole rpsLinuxArProxyRole;
	private RPSVirtualStandbyProxyRole rpsStandbyProxyRole;
	private static final Logger logger = Logger.getLogger(RPSCommonFunction.class);

	private RPSCommonFunction () {
		// RPSRole and RPSRemoteRole share this map and configuration file, and only rpsRole is
		// initialized. Every other role gets a fresh map and its own file.
		RPSD2DMap map = new RPSD2DMap();
		String rpsConfigFile = "RemoteRPSConfiguration.xml";
		this.rpsRole = new RPSRole(map, rpsConfigFile);
		this.remoteRPSRole = new RPSRemoteRole(map, rpsConfigFile);
		this.rpsRole.initialize();

		this.rpsConverterRole = new RPSConverterRole(new RPSD2DMap(), "RPSConverterConfiguration.xml");
		this.rpsConverterRole.initialize();

		this.rpsArProxyRole = new RPSArProxyRole(new RPSD2DMap(), "RPSArProxyConfiguration.xml");
		this.rpsArProxyRole.initialize();

		this.rpsLinuxArProxyRole = new RPSArProxyRole(new RPSD2DMap(), "RPSLinuxArProxyConfiguration.xml");
		this.rpsLinuxArProxyRole.initialize();

		this.rpsStandbyProxyRole = new RPSVirtualStandbyProxyRole(new RPSD2DMap(), "RPSVirtualStandbyProxyConfiguration.xml");
		this.rpsStandbyProxyRole.initialize();
	}

	public static RPSCommonFunction getInstance() {
		return RPSCommonFunction.instance;
	}

	public RPSRole GetRPSRole() {
		return this.rpsRole;
	}

	public RPSConverterRole GetRPSConverterRole() {
		return this.rpsConverterRole;
	}
	
	public RPSRemoteRole GetRemoteRPSRole() {
		return this.remoteRPSRole;
	}

	public RPSArProxyRole GetRPSArProxyRole(boolean isLinuxNode) {
	    // Linux and other nodes live in separate roles with separate files, so a proxy added
	    // through one is not seen by lookups on the other.
	    return isLinuxNode? this.rpsLinuxArProxyRole : this.rpsArProxyRole;
	}
	
	public RPSVirtualStandbyProxyRole GetRPSVirtualStandbyProxyRole() {
		return this.rpsStandbyProxyRole;
	}
	
	// no script folder is resolved; callers treat null as "no scripts"
	private static File GetScriptDir(long queueType, String d2dServer) {
		String homeFolder = RPSConfiguration.getRPSInstallPath();
		if(!homeFolder.endsWith("\\"))
			homeFolder+="\\";
		return null;
	}

	public static boolean PrepareScript(long queueType, String d2dServer, long d2dJobID, final int jobType, boolean disableAll) {
		File dir = GetScriptDir(queueType, d2dServer);
		if( dir==null)
			return false;
		// Keeps XML names containing "JS" whose text between the first and second underscore
		// parses to jobType. For example, "$$$$JS_3_12.xml" is kept for jobType 3. Names without
		// two underscores, or with a non-numeric field, are rejected.
		File[] scripts = dir.listFiles(new FilenameFilter(){
			@Override
			public boolean accept(File dir, String filename){
				String temp = filename.toUpperCase();
				if(!temp.endsWith(".XML") || !temp.contains("JS"))
					return false;

				int posLeft = temp.indexOf("_");
				if(posLeft<=0 || posLeft>=temp.length())
					return false;

				int posRight = temp.indexOf("_", posLeft+1);
				if(posRight<=0 || posRight>=temp.length() || posRight<=posLeft)
					return false;
				
				try{
					int parsedJobType = Integer.parseInt(temp.substring(posLeft+1, posRight));
					if( jobType!=parsedJobType)
						return false;
				}catch(Exception e){
					return false;
				}

				return true;
			}
		});
		if(scripts==null || scripts.length==0)
			return false;

		// target is the one script left active. With disableAll it is none (-1). With a positive
		// job ID it is the script ending "_<id>.XML", and the method fails if there is none.
		// Otherwise it is the first listed, whose order listFiles does not fix.
		int target = -1;
		if(!disableAll) {
			if( d2dJobID>0) {
				for( int i=0; i<scripts.length; i++) {
					if(scripts[i].getName().toUpperCase().endsWith("_"+d2dJobID+".XML")){
						target = i;
						break;
					}
				}
				if( target == -1) {
					logger.error("cannot find the cript for the specified job ID, abort.");
					return false;
				}
			}else{
				target = 0;
			}
		}else{
			target = -1;
		}
		
		for( int i=0; i<scripts.length; i++) {
			String fileName = scripts[i].getName();
			String temp = fileName;
			// Renames go both ways so the result does not depend on the current state: once the
			// renames succeed, only the target lacks the prefix and every other match has it.
			if(i==target) {
				// the selected script is activated by removing the prefix
				if(fileName.startsWith(GetCatalogScriptPrefix()))
					fileName = fileName.substring(4, fileName.length());
			}else{
				if(!fileName.startsWith(GetCatalogScriptPrefix()))
					fileName = GetCatalogScriptPrefix()+fileName;
			}
			
			// Only changed names are renamed, and the new path joins the parent folder and the
			// name with a backslash.
			if(!temp.equals(fileName))
				scripts[i].renameTo(new File(scripts[i].getParent()+"\\"+fileName));
		}
		return true;
	}

	public static boolean ActiveAllScripts(long queueType, String d2dServer) {
		boolean ret = false;
		File dir = GetScriptDir(queueType, d2dServer);
		if( dir==null)
			return ret;
		File[] scripts = dir.listFiles(new FilenameFilter(){
			@Override
			public boolean accept(File dir, String filename){
				String temp = filename.toUpperCase();
				if(temp.endsWith(".XML") && temp.contains("JS"))
					return true;
				else
					return false;
			}
		});
		if(scripts==null || scripts.length==0)
			return ret;
		ret = true;
		// ret starts true and turns false at the first failed rename, then stays false while later
		// files are still renamed. Files without the prefix count as success.
		for( int i=0; i<scripts.length; i++) {
			String fileName = scripts[i].getName();
			if(fileName.startsWith(GetCatalogScriptPrefix())){
				// Strips the four characters of "$$$$", so "$$$$JS_3_12.XML" becomes
				// "JS_3_12.XML".
				fileName = fileName.substring(4, fileName.length());
				boolean result = scripts[i].renameTo(new File(scripts[i].getParent()+"\\"+fileName));
				if(ret)
					ret = result;
			}
		}

		return ret;
	}
	
	public static String GetCatalogScriptPrefix() {
		return "$$$$";
	}
	
	public static boolean IsCatalogAvaiableforJob(long queueType, String d2dServer, long sessionID) {
		File dir = GetScriptDir(queueType, d2dServer);
		if( dir==null)
			return false;
		// The result is true only when at least one XML name containing "JS" passes the session
		// check. Any index or parse error inside that check rejects the name.
		File[] scripts = dir.listFiles(new FilenameFilter(){
			@Override
			public boolean accept(File dir, String filename){
				String temp = filename.toUpperCase();
				if(!temp.endsWith(".XML") || !temp.contains("JS"))
					return false;

				try{
					int left = temp.indexOf("_");
					left = temp.indexOf("_", left+1);
					int right = temp.indexOf("_", left+1);
					long tempID = Integer.parseInt(temp.substring(left, right));
					if(tempID!=sessionID)
						return false;
				}catch(Exception e){
					return false;
				}
				
				return true;
			}
		});
		if(scripts==null || scripts.length==0)
			return false;
		return true;
	}

	public int getRpelicationTransportPort(){
		// Zero means "not read". A missing key, a missing value or non-numeric text throws, is
		// logged and leaves port at 0, which, like a stored 0, falls back to 7788.
		int port = 0;
		try {
			WindowsRegistry registry = new WindowsRegistry();
			int handle = registry.openKey(RPSConfiguration
					.getRPSReplicationRegRoot());
			String strPort = registry.getValue(handle,
					"ReplicationTransportPort");
			registry.closeKey(handle);
			port = Integer.parseInt(strPort);
		} catch (Exception e) {
			logger.error("failed to get replication transport port "+e.getMessage());
		}
		if (port == 0)
			port = 7788;
		return port;
	}
	
	public int getReplicationPortSharingPort(){
        return 0;
	}
	public ReplicationRemoteProxySetting getReplicationRemoteProxySetting(){
	    // Always enables the proxy and turns socket sharing off; nothing is read from
	    // configuration.
	    ReplicationRemoteProxySetting proxySetting = new ReplicationRemoteProxySetting();
	    proxySetting.setEnableProxy(true);
        proxySetting.setShareSocket(false);
        return proxySetting;
	}

	public void RegisterProxyForPolicies() {
		List<RPSPolicy> policies = null;
		// A failure to load the summaries is printed and leaves policies null, so no proxy is
		// registered.
		try {
			policies = RPSPolicyManager.getInstance().getRPSPolicySummaries();
		} catch (ServiceException e) {
			e.printStackTrace();
		}
		if (policies != null) {
			for (RPSPolicy p : policies)
				SetProxyForPolicy(p);
		}
	}

	public void SetProxyForPolicy(RPSPolicy policy) {
		if (policy == null || policy.getRpsSettings().getRpsReplicationSettings() == null
				|| !policy.getRpsSettings().getRpsReplicationSettings().isEnableReplication())
			return;
		registerProxy(policy.getRpsSettings().getRpsReplicationSettings());
	}

	public void registerProxy(RPSReplicationSettings settings) {
		if (settings == null || !settings.isEnableReplication())
			return;
		HttpProxy httpProxy=null;
		// When the proxy is disabled, httpProxy stays null and the call below only removes
		// registrations. Credentials are passed only when authentication is required.
		if(settings.isEnableProxy()){
			httpProxy = settings.isProxyRequireAuthentication()?
					new HttpProxy(settings.getProxyHostname(), settings.getProxyPort(),
							settings.getProxyUsername(), settings.getProxyPassword()):
					new HttpProxy(settings.getProxyHostname(), settings.getProxyPort());
		}
		
		registerProxy(settings.getHostName(), httpProxy,settings.isEnableProxy());
		// The same proxy and flag are also applied to the MSP server when MSP settings are
		// present.
		boolean isMsp = settings.getMspReplicationSettings()!=null;
		if(isMsp)
		{
			RpsHost mspServer=settings.getMspReplicationSettings().getMspServer();
			registerProxy(mspServer.getRhostname(), httpProxy,settings.isEnableProxy());
		}
	}

	public void registerProxy(String serverName, HttpProxy clientHttpProxy, boolean isEnableProxy) {
		if(StringUtil.isEmptyOrNull(serverName))
			return;
		CAProxy caProxy = new CAProxy();
		caProxy.setTargetHost(serverName);
		// A null proxy becomes an empty HttpProxy, so the CAProxy always carries one. Each call
		// first unregisters this CAProxy, and then registers it again only when isEnableProxy is
		// true.
		caProxy.setHttpProxy(clientHttpProxy == null ? new HttpProxy():clientHttpProxy);
		CAProxySelector.getInstance().unRegistryProxy(caProxy);
		if(isEnableProxy)
		{		
			CAProxySelector.getInstance().registryProxy(caProxy);
		}
	}

	public void unRegisterProxy(RPSReplicationSettings settings) {
		// Passing false means only the unregister step runs, and only for the main host name.
		registerProxy(settings.getHostName(), null,false);
	}

	public long RPSControlJob(boolean isCancel, ControlJobFilter filter) {
		// Only a cancel does anything. It returns -1 when the handle is 0 or anything is thrown;
		// otherwise it frees the handle and returns ControlRPSJobs' result. Any other request
		// returns 0 without native calls.
		if(isCancel) {
			try {
			    long handle = RPSCommonService.getInstance().getRPSNativeFacade()
                .GetControlRPSJobHandle(ControlJobFilter.CONTROL_TYPE_CANCEL_LOCAL, false, filter);
			    if(handle == 0)
			        return -1;
				long ret = RPSCommonService.getInstance().getRPSNativeFacade().ControlRPSJobs(handle);
				RPSCommonService.getInstance().getRPSNativeFacade().FreeControlRPSJobHandle(handle);
				return ret;
			} catch (Throwable e) {
			    logger.error(e.getMessage());
				return -1;
			}
		}else {
		    return 0;
		}
	}
}
