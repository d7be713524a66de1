/*
 * Reads the product's settings from the Windows registry and hands them out through static
 * getters. On class load the static block gets the registry root from the native facade, reads the
 * install path and the web service port and URL, then loads or creates the stored GUID. Every
 * later registry getter opens keys under that root, so it depends on the static block having run
 * first. The install path feeds the folder helpers, the GUID and the optional node ID feed
 * identity lookups, and getRpsHostInfo gathers protocol, port, credentials and UUID into one host
 * record. Read failures are logged and leave the defaults in place.
 */
package com.ca.arcflash.rps.common;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.common.WindowsRegistry;
import com.ca.arcflash.rps.jni.RPSWSJNI;
import com.ca.arcflash.rps.webservice.data.RPSVersionInfo;
import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.service.ServiceContext;
import com.ca.arcflash.service.jni.CommonNativeInstance;
import com.ca.arcflash.service.jni.model.JApplianceInfo;

import java.util.UUID;

import org.apache.log4j.Logger;

public class RPSConfiguration {
	/**
	 * Singleton with no instance state; every field of the class is static, so the instance only
	 * gives callers an object to hold.
	 */
	private final static RPSConfiguration instance = new 
													RPSConfiguration();
	
	/**
	 * Default install path, kept when the registry read in initialize() fails; every folder helper
	 * below builds on this value.
	 */
	private static String RPSInstallPath = "C:\\Program Files\\CA\\ARCserve D2D\\";
	/**
	 * Cached GUID in plain text; filled by the static block and refilled lazily whenever it is
	 * still null or empty.
	 */
	private static String RPSuuid = "";
	/**
	 * Product registry root from the native facade; stays empty until initialize() succeeds in
	 * fetching it.
	 */
	private static String regRoot = "";	
	private static String RPSSid = null;
	/**
	 * Stays true unless the web service URL has a scheme before "//" that is not "http:".
	 */
	private static boolean isHttp = true;
	private static String url = null;
	/**
	 * Default web service port, replaced only when the registry Port value parses as an integer.
	 */
	private static int port = 8014;
	
	// Must be set before the static block runs, since initialize() logs through it
	private static final Logger logger = Logger.getLogger(RPSConfiguration.class);
	
	static {
		// initialize() must come first, because retrieveCurrentUUID() opens keys under the regRoot
		// that initialize() sets.
		initialize();
		RPSuuid = retrieveCurrentUUID();
	}
	
	
	public static RPSConfiguration getInstance(){
		return instance;
	}
	
	public static final String REGISTRY_KEY_GUID = "GUID";
	public static final String REGISTRY_KEY_WEBSERVICE = "WebService";
	public static final String REGISTRY_KEY_RPSREPLICATION = "RPSReplication";
	private static final String REG_INSTALLPATH = "InstallPath";
	private static final String REG_VERSION = "Version";
	private static final String REG_KEY_MAJORVERSION = "Major";
	private static final String REG_KEY_MINORVERSION = "Minor";
	private static final String REG_KEY_BUILDNUMBER = "Build";
	private static final String REG_KEY_UPDATENUMBER = "UpdateVersionNumber";
	private static final String REG_KEY_PATH = "Path";
	
	private static final String REG_VAL_NODEID = "NodeID";
	
	private static final String REG_VAL_AdminUser = "AdminUser";
	private static final String REG_VAL_AdminPassword = "AdminPassword";
	private static final String REG_VAL_PORT = "Port";
	private static final String REG_VAL_URL = "URL";
	
	public static final String FOLDER_BKCFG_PREFIX = "RPSBkCfg_";
	public static final String FILE_BKCFG_PREFIX = "Engine_";
	
	/**
	 * Builds "<regRoot>\InstallPath" and reads its Path value. The trailing-separator check avoids
	 * a doubled backslash when regRoot already ends in one. An exception keeps the default install
	 * path, and the web service read still runs afterwards.
	 */
	private static void initialize() {
		
		WindowsRegistry registry = new WindowsRegistry();
		int handle = 0;
		try {
			regRoot = RPSCommonService.getInstance().
											getRPSNativeFacade().getRegRootPathByProduct();
		
			String regKeyInstallPath = regRoot;

			if (!regKeyInstallPath.endsWith("\\")) {
				regKeyInstallPath += "\\";
			}
			regKeyInstallPath += REG_INSTALLPATH;
			handle = registry.openKey(regKeyInstallPath);
			RPSInstallPath = registry.getValue(handle, REG_KEY_PATH);
		} catch (Exception ex) {
			logger.error("contextInitialized() - end " + ex.getMessage(), ex);
		} finally {
			// Closes only a handle that was actually opened; errors from closing are ignored.
			if (handle != 0) {
				try {
					registry.closeKey(handle);
				} catch (Exception e) {
				}
			}
		}
		
		// Sits outside the try block, so the port and URL still load when the install path read
		// failed.
		initializeWebServiceInfo();
	
	}
	
	/**
	 * Reads Port and URL from "<regRoot>\WebService". The port is parsed first, so a missing or
	 * non-numeric port throws before the URL is read. That leaves url null and isHttp at its
	 * default.
	 */
	private static void initializeWebServiceInfo(){
		String regKey = regRoot + "\\" + REGISTRY_KEY_WEBSERVICE;
		WindowsRegistry registry = new WindowsRegistry();
		int handle = 0;
		try {
			handle = registry.openKey(regKey);
			
			port = Integer.parseInt(registry.getValue(handle, REG_VAL_PORT));
			url = registry.getValue(handle, REG_VAL_URL);
			int index = url.indexOf("//");
			if(index != -1){
				String pStr = url.substring(0, index);
				if(pStr.compareToIgnoreCase("http:") == 0){
					isHttp = true;
				}else{
					isHttp = false;
				}
			}
		}
		catch (Exception e) {
			logger.error(e);
		} finally {
			try {
				registry.closeKey(handle);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Makes sure the root key exists, creating it when open returns 0, then reopens it and reads
	 * GUID. An empty value gets a new random UUID, which is stored encrypted, while the plain form
	 * is returned. A stored value is decrypted before it is returned. Any exception returns null,
	 * so callers that check for empty retry later. Calls are serialized on the class lock.
	 */
	private synchronized static String retrieveCurrentUUID(){
		
		WindowsRegistry registry = new WindowsRegistry();
		String uuid = null;
		int handle = 0;
	    try
	    {
	      handle = registry.openKey(RPSConfiguration.regRoot);
	      if (handle == 0) {
	    	  handle = registry.createKey(RPSConfiguration.regRoot);
	      }
	      registry.closeKey(handle);

	      handle = registry.openKey(RPSConfiguration.regRoot);
	      uuid = registry.getValue(handle, REGISTRY_KEY_GUID);

	      logger.debug("The uuid from register:" + uuid);
	      if (StringUtil.isEmptyOrNull(uuid)) {
	        uuid = UUID.randomUUID().toString();
	        registry.setValue(handle, REGISTRY_KEY_GUID, RPSCommonUtil.encryptStrWithEarlyVersion(uuid));
	        logger.debug("generated new:" + uuid);
	      } else {
	        uuid = RPSCommonUtil.decryptStrWithEarlyVersion(uuid);
	      }
	      registry.closeKey(handle);
	    } catch (Exception e) {
	    	uuid = null;
	    	e.printStackTrace();
	    	logger.error(e.getMessage() == null ? e : e.getMessage());			
	    }
	    return uuid;
	}
	
	/**
	 * Reads AdminPassword under regRoot on every call, with no caching; an exception before the
	 * read finishes returns the empty string.
	 */
	public static String getAdminPassword() {
		WindowsRegistry registry = new WindowsRegistry();
		int handle = 0;
		String password = "" ;
		try {
			handle = registry.openKey(regRoot);
			password = registry.getValue(handle, REG_VAL_AdminPassword);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				registry.closeKey(handle);
			} catch (Exception e) {
			}
		}
		return password;
	}
	
	/**
	 * Reads AdminUser under regRoot on every call, with no caching; an exception before the read
	 * finishes returns the empty string.
	 */
	public static String getAdminUser() {
		WindowsRegistry registry = new WindowsRegistry();
		int handle = 0;
		String adminUser = "";
		try {
			handle = registry.openKey(regRoot);
			adminUser = registry.getValue(handle, REG_VAL_AdminUser);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				registry.closeKey(handle);
			} catch (Exception e) {
			}
		}
		return adminUser;
	}

	public static String getRPSInstallPath(){
		return RPSInstallPath;
	}
	
	/**
	 * Returns the cached GUID and reads the registry only while the cache is null or empty, for
	 * example after a failed first load.
	 */
	private static String getRPSUUID(){
		logger.debug("UUID from cache:"+RPSuuid);
		if(StringUtil.isEmptyOrNull(RPSuuid)){
			RPSuuid = retrieveCurrentUUID();
			logger.debug("UUID from cache after query registy:"+RPSuuid);
		}
		
		return RPSuuid;
	}
	
	public static String getRPSLoginUUID(){
		return getRPSUUID();
	}
	
	/**
	 * When the EnableNodeID switch is on, returns the NodeID registry value, created on demand.
	 * Otherwise returns the same cached GUID that getRPSUUID gives.
	 */
	public static String getRPSNodeID() {
		
		String nodeID = null;
		boolean bUseRPSNodeID = useRPSNodeID();
		
		if ( bUseRPSNodeID ) {
			nodeID = retrieveRPSNodeID(bUseRPSNodeID);
		}
		else {
			if(StringUtil.isEmptyOrNull(RPSuuid)){
				RPSuuid = retrieveCurrentUUID();
			}
			
			nodeID = RPSuuid;
		}
		
		return nodeID;
	}
	
	/**
	 * Reads NodeID under regRoot and, when it is empty, stores a new random UUID in plain text,
	 * unlike the encrypted GUID. retrieveCurrentUUID runs first, so the GUID is also created if
	 * absent. Returns the node ID when bUseNodeID is true, otherwise the GUID. After a logged
	 * exception either value may be null.
	 */
	static String retrieveRPSNodeID(boolean bUseNodeID ) {

		WindowsRegistry registry = new WindowsRegistry();
		String keyPath = regRoot;
		String valNodeIDName = REG_VAL_NODEID;
		String uuid = null;
		String nodeID = null;
		
		int handle = 0;
	    try
	    {
	      uuid = retrieveCurrentUUID();

	      // Open or create the product root key
	      handle = registry.openKey(keyPath);
	      if ( 0 == handle ) {
	    	  handle = registry.createKey( keyPath );
	    	  registry.closeKey( handle );
	    	  handle = registry.openKey( keyPath );
	      }
	      
	      try {
	    	  nodeID = registry.getValue( handle, valNodeIDName );

		      if (StringUtil.isEmptyOrNull(nodeID)) {
		        nodeID = UUID.randomUUID().toString();
		        registry.setValue(handle, valNodeIDName, nodeID );
		      } 
		}
		finally {
			// Runs even when getValue or setValue throws, so the handle is closed before the outer
			// catch logs the error.
			if ( 0 != handle )  registry.closeKey( handle );
		}
	      
	    } catch (Exception e) {
	    	logger.error(e.getMessage() == null ? e : e.getMessage());			
	    }
	    
	    return bUseNodeID ? nodeID : uuid;

	}

	/**
	 * Reads EnableNodeID under "<regRoot>\WebService". A missing key or a failed read leaves
	 * switchVal null, which counts as enabled below; only a value such as "0" turns the node ID
	 * off.
	 */
	static boolean useRPSNodeID() {
		boolean bUseRPSNodeID = false;
		
		WindowsRegistry registry = new WindowsRegistry();
		String switchKeyName = regRoot + "\\" + REGISTRY_KEY_WEBSERVICE;
		String switchValName = "EnableNodeID";
		String switchVal = null;
		
		int handle = 0;
		
		try {
		      handle = registry.openKey(switchKeyName);
		      if ( 0 != handle ) {
		    	  switchVal = registry.getValue( handle, switchValName );
		    	  registry.closeKey( handle );
		    	  handle = 0;
		      }
		}
		catch(Exception e) {
			logger.error(e.getMessage() == null ? e : e.getMessage());
		}

		// Node ID is used unless the switch is explicitly set to something other than "1"
		if (null == switchVal || switchVal.equalsIgnoreCase("1")) {
			bUseRPSNodeID = true;
		}
		return bUseRPSNodeID;
	}
	
	/**
	 * Fetches the server SID from the native layer once and caches it; a null or empty result is
	 * fetched again on the next call.
	 */
	public static synchronized String getRPSSid(){
		if(StringUtil.isEmptyOrNull(RPSSid)){
			RPSSid = RPSWSJNI.getRPSServerSID();
		}
		return RPSSid;
	}
	
	/**
	 * Reads Major, Minor, Build and UpdateVersionNumber under "<regRoot>\Version". If a read
	 * fails, the fields already set are kept and the error is logged. Appliance fields are filled
	 * only when the native appliance info is present and its flag is true.
	 */
	public static RPSVersionInfo getRPSVersionInfo(){
		RPSVersionInfo versionInfo = new RPSVersionInfo();
		WindowsRegistry registry = new WindowsRegistry();
		int handle = 0;
		try {
			handle = registry.openKey(regRoot + "\\" + REG_VERSION);
			versionInfo.setMajorVersion(registry.getValue(handle, REG_KEY_MAJORVERSION));
			versionInfo.setMinorVersion(registry.getValue(handle, REG_KEY_MINORVERSION));
			versionInfo.setBuildNumber(registry.getValue(handle, REG_KEY_BUILDNUMBER));
			versionInfo.setUpdateNumber(registry.getValue(handle, REG_KEY_UPDATENUMBER));
		}
		catch (Exception e) {
			logger.error(e);
		} finally {
			if (handle != 0) {
				try {
					registry.closeKey(handle);
				} catch (Exception e) {
				}
			}
		}
		JApplianceInfo appInfo = CommonNativeInstance.getICommonNative().getApplicanceInfo();
		if(appInfo != null && appInfo.isFlag()){
			versionInfo.setAppliance(appInfo.isFlag());
			versionInfo.setApplianceModel(appInfo.getModel());
			versionInfo.setApplianceDetail(appInfo.getDetail());
		}
		return versionInfo;
	}

	public static String getRegRoot() {
		return regRoot;
	}

	/**
	 * Registry key for replication settings, such as "<regRoot>\RPSReplication".
	 */
	public static String getRPSReplicationRegRoot(){
		return regRoot + "\\" + REGISTRY_KEY_RPSREPLICATION;
	}

	/**
	 * Each folder helper adds a trailing backslash if missing before appending. For example
	 * "D:\RPS" gives "D:\RPS\Configuration\Policy\".
	 */
	public static String getPolicyPath() {
		String d2dInstallPath = RPSInstallPath;
		if (!d2dInstallPath.endsWith("\\")) {
		    d2dInstallPath += "\\";
		}
		return d2dInstallPath + "Configuration\\Policy\\";
	}
	
	/**
	 * Credentials are read fresh from the registry on each call, while protocol and port come from
	 * the values cached at class load.
	 */
	public static RpsHost getRpsHostInfo(){
		RpsHost host = new RpsHost();
		host.setHttpProtocol(isHttp);
		host.setPassword(getAdminPassword());
		host.setPort(port);
		host.setRhostname(ServiceContext.getInstance().getLocalMachineName());
		host.setUsername(getAdminUser());
		host.setUuid(getRPSLoginUUID());
		return host;
	}

	public static String getRetryPolicyPath() {
		String d2dInstallPath = RPSInstallPath;
		if (!d2dInstallPath.endsWith("\\")) {
		    d2dInstallPath += "\\";
		}
		return d2dInstallPath + "Configuration\\RetryPolicy.xml";
	}

	public static String getSyncDataPath() {
		String d2dInstallPath = RPSInstallPath;
		if (!d2dInstallPath.endsWith("\\")) {
		    d2dInstallPath += "\\";
		}
		return d2dInstallPath + "DataSync\\SyncToCPM\\";
	}

	public static String getDataStoreSettingPath() {
		String d2dInstallPath = RPSInstallPath;
		if (!d2dInstallPath.endsWith("\\")) {
		    d2dInstallPath += "\\";
		}
		return d2dInstallPath + "\\Configuration\\DataStore";
	}

	public static String getConfigurationPath() {
		String d2dInstallPath = RPSInstallPath;
		if (!d2dInstallPath.endsWith("\\")) {
		    d2dInstallPath += "\\";
		}
		return d2dInstallPath + "Configuration\\";
	}




}
