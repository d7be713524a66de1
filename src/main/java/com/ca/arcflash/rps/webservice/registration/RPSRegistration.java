/*
 * Stores this node's registration with an RPS App server in an XML file under the install path
 * read from the Windows registry, and reports and changes that registration. Registration read and
 * written here is stored with its UUID and site secret encrypted, while getRPSRegInfo hands
 * callers decrypted values. Save and remove run their check, read and write under one static lock,
 * so they don't interleave. A successful save adds the CPM listener and starts the sync services,
 * and a successful remove stops them.
 */
package com.ca.arcflash.rps.webservice.registration;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.common.WindowsRegistry;
import com.ca.arcflash.listener.manager.ListenerManager;
import com.ca.arcflash.rps.jni.RPSNativeFacade;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.service.RPSSyncDSInfoToSPOGService;
import com.ca.arcflash.service.ServiceContext;
import com.ca.arcflash.service.common.ActivityLogSyncher;
import com.ca.arcflash.service.common.CommonService;
import com.ca.arcflash.service.common.PollingService;
import com.ca.arcflash.service.jni.CommonNativeInstance;
import com.ca.arcflash.webservice.data.listener.FlashListenerInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

/**
 * Saves and loads the registration information of the RPS App server in an xml file.
 */
public class RPSRegistration {
	private static final Logger logger = Logger.getLogger(RPSRegistration.class);
	
	/**
	 * Initialized when the instance is built, so a failure here surfaces inside getInstance.
	 */
	private RPSNativeFacade nativeFacade = RPSCommonService.getInstance().getRPSNativeFacade();
	/**
	 * Shared by all saves and removes, so the status check and the file write happen as one step.
	 */
	protected static Object xmlLock = new Object();
	private static RPSRegistration _inst = null;
	
	private RPSRegistration()
	{
	}
	
	public static RPSRegistration getInstance()
	{
		// Lazy creation without synchronization; if construction throws, the message is printed
		// and whatever _inst held before is returned, possibly null.
		try{
			if( _inst == null ) {
				_inst = new RPSRegistration();
			}
		}
		catch (Throwable t)
		{
			System.out.println(t.getLocalizedMessage());
		}
		return _inst;
	}
	
	private String getRegConfigFileName()
	{
		try
		{
			WindowsRegistry registry = new WindowsRegistry();
			int handle = registry.openKey(CommonService.REGISTRY_INSTALLPATH);
			// The registry value is used as a prefix with no separator added, so it must already
			// end with a path separator.
			String D2DSysFolder = registry.getValue(handle,"Path");
			registry.closeKey(handle);
			
			return D2DSysFolder + "Configuration\\RegConfigRPSApp.xml";
		}
		catch(Exception e)
		{
			logger.error(e.toString());
			// On any registry error the path is empty, so the file reads, writes and deletes below
			// refer to "".
			return "";
		}
	}
	
	private boolean writexml(RPSRegInfo regInfo)
	{
		FileOutputStream fos = null;
		try  {
			fos= new FileOutputStream(getRegConfigFileName());
			fos.write(CommonUtil.marshal(regInfo).getBytes());
			fos.close();
			return true;
		} catch(FileNotFoundException e) {
			// Returns false with no file written when the path can't be opened.
			e.printStackTrace();
		} catch (JAXBException e) {
			logger.error(e.toString());
			// Marshalling failed after the file was opened, so the empty file is closed and
			// deleted, leaving no config that can't be parsed.
			try {
				fos.close();
			} catch (IOException e1) {
				logger.error(e.toString());
			}
			File file = new File(getRegConfigFileName());
			if(file.isFile() && file.exists())
			{
				file.delete();
			}
		}
		
		catch (IOException e) {
			logger.error(e.toString());
		} 
		return false;
	}
	
	/**
	 * Loads the registration info from the file.
	 * @return null or RPSRegInfo
	 */
	public RPSRegInfo getRPSRegInfo()
	{
		File cfgFile = new File(getRegConfigFileName());
		
		// A missing file means "not registered"; getRegStatus maps the null returned here to 3.
		if(cfgFile.exists())
		{
			logger.debug("RPS registration file exist! " + getRegConfigFileName() + "\n");
		}
		else
		{
			logger.debug("edge config file doesn't exist! " + getRegConfigFileName() + "\n");
			return null;
		}
		
		try {
			RPSRegInfo regInfo = CommonUtil.unmarshal(new File(getRegConfigFileName()), RPSRegInfo.class);
			// Decrypts in place, so callers of this method always see the plain UUID and secret.
			if (regInfo != null && regInfo.getRpsAppUUID() != null && regInfo.getRpsAppUUID().length() > 0)
		    {
		    	regInfo.setRpsAppUUID(CommonNativeInstance.getICommonNative().decrypt(regInfo.getRpsAppUUID()));
		    }
		    
		    if (regInfo != null && regInfo.getSiteSecret() != null && regInfo.getSiteSecret().length() > 0)
		    {
		    	regInfo.setSiteSecret(CommonNativeInstance.getICommonNative().decrypt(regInfo.getSiteSecret()));
		    }
			return regInfo;
		} catch (JAXBException e) {
			logger.error(e.toString());
			// A file that can't be parsed is treated like a missing one.
			return null;
		} 
		catch (DataBindingException e)
		{
			logger.error(e.toString());
			return null;
		}
	}
	
	/**
	 * Checks whether the current node is registered with the given RPS App server.
	 * @param RPSAppUUID
	 * @return 1. already registered to this server
	 * 		   2. already registered to another server
	 * 		   3. not registered
	 */
	public int getRegStatus(String RPSAppUUID)
	{
		RPSRegInfo regInfo = getRPSRegInfo();
		// An empty stored UUID counts as unregistered, the same as no file.
		if (regInfo != null && regInfo.getRpsAppUUID() != null
				&& regInfo.getRpsAppUUID().compareTo("") != 0)
		{
			String existingUUID = regInfo.getRpsAppUUID();
			if (existingUUID.compareTo(RPSAppUUID) != 0)
			{
				return 2;
			}
			else
			{
				return 1;
			}
		}
		logger.debug("The RPS node is not managed by an RPS App server yet!!\n");
		return 3;
	}
		
	/**
	 * Like getRegStatus(String), but the node counts as registered to another server
	 * only if both the UUID and the host name differ.
	 * @return 1, 2 or 3
	 */
	public int getRegStatus(String RPSAppUUID, String RPSAppHostName )
	{
		RPSRegInfo regInfo = getRPSRegInfo();
		if (regInfo != null && regInfo.getRpsAppUUID() != null
				&& regInfo.getRpsAppUUID().compareTo("") != 0)
		{
			String existingUUID = regInfo.getRpsAppUUID();
			
			String existingHostName = "";
			if(regInfo.getRpsAppHostName() != null )
				existingHostName = regInfo.getRpsAppHostName();
			
			// Example: the stored record has UUID u1 on host h; a request with u2 from h returns 1
			// and one with u2 from g returns 2.
			if (existingUUID.compareTo(RPSAppUUID) != 0 && existingHostName.compareTo(RPSAppHostName) != 0)
			{
				logger.debug("D2D has already registered to another edge server!!\n");
				return 2;
			}
			else
			{
				return 1;
			}
		}
		logger.debug("The RPS node is not managed by an RPS App server yet!!\n");
		return 3;
	}
	

	/**
	 * @param RPSAppUUID
	 * @return 0: success
	 * 		   2: managed by another server and not forced
	 * 		  -1: failure
	 */
	public int RemoveRegInfoFromXML(String RPSAppUUID, String RPSAppHostName, boolean forceUnRegFlag)
	{
		// Checks the status and deletes the file under the same lock, so a concurrent save can't
		// land between them.
		synchronized(xmlLock)
		{
			int status = getRegStatus(RPSAppUUID, RPSAppHostName);
			// Nothing to remove still counts as success.
			if (status == 3)
			{
				logger.debug("The RPS node is not managed by an RPS App server yet\n");
				return 0;
			}
			else if (status == 2)
				if(forceUnRegFlag == false)
				{
					logger.debug("The RPS node is managed by another RPS App server. Cannot remove it!!\n");
					return 2;
				}
				else
				{
					logger.debug("The RPS node is managed by another RPS App server. Forcely remove it!!\n");
				}
			
			String regConfigFilePath = getRegConfigFileName();
			File regConfigFile = new File(regConfigFilePath);
			// The listener is stopped only when the file was really deleted; otherwise -1 is
			// returned and the services keep running.
			if(regConfigFile.delete())
			{
				FlashListenerInfo listener = FlashListenerInfo.createListenerInfo(FlashListenerInfo.ListenerType.CPM, null, RPSAppUUID, new String[0]);
				disableListener(listener);
				return 0;
			}
			else
			{
				return -1;
			}
		}	
	}
	
	/**
	 * @param RPSAppUUID
	 * @param RPSAppHostName
	 * @param RPSAppWSDL
	 * @param nameList
	 * @return 0: success
	 * 			2: already registered to another server
	 * 			-1: fail to register
	 */
	public int SaveRPSRegInfo2XML(String RPSAppUUID, String RPSAppHostName, String RPSAppWSDL, String locale, String RPSName, String consoleUrl, boolean forceRegFlag, List<String> nameList, boolean reportRequired, boolean managedByArcserveCloud)
	{
		// With null site fields, a cloud-managed save keeps the stored site id, secret and portal
		// URL, because empty values are skipped below.
		return SaveRPSRegInfo2XML(RPSAppUUID,RPSAppHostName,RPSAppWSDL, locale, RPSName, consoleUrl, forceRegFlag, nameList, reportRequired, managedByArcserveCloud, null,null,null);
	}
	
	public int SaveRPSRegInfo2XML(String RPSAppUUID, String RPSAppHostName, String RPSAppWSDL, String locale, String RPSName, String consoleUrl, boolean forceRegFlag, List<String> nameList, boolean reportRequired, boolean managedByArcserveCloud, String siteId, String siteSecret, String consolePortalUrl)
	{
		synchronized(xmlLock)
		{
			int status = 0;
			// A forced save skips the status check and overwrites a registration to another
			// server.
			if(forceRegFlag == false)
			{
				status = getRegStatus(RPSAppUUID, RPSAppHostName);
				if (status == 2)
				{
					logger.debug("Cannot register again!!\n");
					return 2;
				}
			}
			else
			{
				logger.debug("Forcely register!!");
			}
			
			RPSRegInfo regInfo = getRPSRegInfo();
			
			if (regInfo == null )
				regInfo = new RPSRegInfo();
			else if (regInfo.getSiteSecret() != null && regInfo.getSiteSecret().length() > 0)
				regInfo.setSiteSecret(CommonNativeInstance.getICommonNative().encrypt(regInfo.getSiteSecret()));
			
			regInfo.setRpsAppHostName(RPSAppHostName);
			regInfo.setRpsAppWSDL(RPSAppWSDL);
			
			// Only the encrypted UUID goes into the file; getRPSRegInfo decrypts it on load.
			regInfo.setRpsAppUUID(CommonNativeInstance.getICommonNative().encrypt(RPSAppUUID));
			regInfo.setRpsAppLocale(locale);
			regInfo.setRpsName(RPSName);
			regInfo.setConsoleUrl(consoleUrl);
			regInfo.setRpsConnectNameList(nameList);
			regInfo.setReportRequired(reportRequired);
			regInfo.setManagedByArcserveCloud(managedByArcserveCloud);

			// Site fields change only for cloud-managed nodes and only with non-empty values, so
			// each field keeps its old value when not supplied.
			if ( managedByArcserveCloud )
			{
				if ( StringUtil.isNotEmpty(siteId) )
				{
					regInfo.setSiteId(siteId);
				}
				if ( StringUtil.isNotEmpty(siteSecret) )
				{
				    regInfo.setSiteSecret(CommonNativeInstance.getICommonNative().encrypt(siteSecret));
				}
				if ( StringUtil.isNotEmpty(consolePortalUrl) )
				{
					regInfo.setConsolePortalUrl(consolePortalUrl);
				}
			}
			
			// On a write failure it returns before the listener starts, so services run only when
			// a registration file has been written.
			if(writexml(regInfo) == false)
			{
				return -1;
			}
		}
	    // Listener setup and share refresh run outside the lock, after the file is written.
	    FlashListenerInfo listener = FlashListenerInfo.createListenerInfo(FlashListenerInfo.ListenerType.CPM, RPSAppWSDL, RPSAppUUID, null);
	    listener.setInCloud(ServiceContext.getInstance().isInCloud());
	    listener.setManagedByArcserveCloud(managedByArcserveCloud);
	    enableListener(listener);
	    RPSCommonService.getInstance().getRPSNativeFacade().DataStoreRefreshShares();
	    RPSCommonService.getInstance().getRPSNativeFacade().DataStoreRefreshGDDHost();
		return 0;
	}
	
	private void disableListener(FlashListenerInfo listener)
	{
		// Removes the listener before the manager is made inactive, then stops each sync service
		// started in enableListener.
		ListenerManager.getInstance().removeFlashListener(listener);
		ListenerManager.getInstance().inactivate();
		PollingService.getInstance().stopSync();
		ActivityLogSyncher.getInstance().stopSync();
	    RPSSyncDSInfoToSPOGService.getInstance().stopSync();
	}
	
	private void enableListener( FlashListenerInfo listener )
	{
		// Activates the manager before the listener is added, the reverse of disableListener's
		// order.
		ListenerManager.getInstance().activate();
	    ListenerManager.getInstance().addFlashListener(listener);
	    PollingService.getInstance().startSync();
	    ActivityLogSyncher.getInstance().startSync();
	    RPSSyncDSInfoToSPOGService.getInstance().startSync();
	}

}
