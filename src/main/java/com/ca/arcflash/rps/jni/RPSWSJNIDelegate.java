/*
 * Routes the RPS service's native calls through the IBaseWSJNIDelegate interface: job IDs and job
 * monitors, activity logging, folder browsing and creation, network connections, path limits and
 * credential checks. Every method is a one-line pass-through to the static method of RPSWSJNI with
 * the same arguments, so code written against the interface reaches these entry points without
 * naming RPSWSJNI. The class holds no fields, and results, error codes and filled-in arguments
 * come straight from RPSWSJNI.
 */
package com.ca.arcflash.rps.jni;

import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.service.IBaseWSJNIDelegate;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.jni.model.JActivityLogResult;
import com.ca.arcflash.service.jni.model.JFileInfo;
import com.ca.arcflash.service.jni.model.JJobMonitor;
import com.ca.arcflash.service.jni.model.JNetConnInfo;
import com.ca.arcflash.service.jni.model.JRWLong;
import com.ca.arcflash.webservice.data.browse.FileFolderItem;

import java.util.ArrayList;

public class RPSWSJNIDelegate implements IBaseWSJNIDelegate
{

	/**
	 * The return is only a boolean, so the job ID itself can only come back through the JRWLong
	 * argument.
	 */
	public boolean getJobID(JRWLong id)
	{
		return RPSWSJNI.GetRPSJobID(id);
	}
	
	/**
	 * createJobMonitor, getJobmonitor and releaseJobMonitor pass long handles straight through.
	 * Nothing here records which monitors were created, so pairing each create with a release is
	 * left to the caller.
	 */
	public long getJobmonitor(long jobID, JJobMonitor jobMon)
	{
		return RPSWSJNI.GetRPSJobMonitor(jobID, jobMon);
	}

	public void releaseJobMonitor(long monitor)
	{
		RPSWSJNI.ReleaseRPSJobMonitor(monitor);
	}

	public long createJobMonitor(long jobID)
	{
		return RPSWSJNI.CreateRPSJobMonitor(jobID);
	}

	public FileFolderItem browseFileFolderItemEx(String path, String user,String password, int itemtype) throws ServiceException
	{
		return RPSWSJNI.browseFileFolderItemEx(path,user,password,itemtype);
	}

	public String BrowseVolumeInforamtion(boolean bOsVolumeOnly, String server)
	{
		return RPSWSJNI.BrowseVolumeInforamtion(bOsVolumeOnly,server);
	}

	public long AFCreateDir(String strRootPath, String strSubPath)
	{
		return RPSWSJNI.AFCreateDir(strRootPath,strSubPath);
	}

	public long AFCreateAllDirs(String dirPath)
	{
		return RPSWSJNI.AFCreateAllDirs(dirPath);
	}

	public String AFGetErrorMsg(long ErrorID)
	{
		return RPSWSJNI.AFGetErrorMsg(ErrorID);
	}

	/**
	 * The enum is turned into its numeric value with getValue() before the native call. A null
	 * nMessageID therefore throws NullPointerException here, and the call to RPSWSJNI never
	 * happens.
	 */
	public int RPSLogActivity(long nJobID, long nSessionID, long jobType, String[] params, String agentIDOrIndentification,  MessageIDEnum nMessageID)
	{
		return RPSWSJNI.RPSLogActivityWithMessageID(nJobID, nSessionID, jobType, params, agentIDOrIndentification, nMessageID.getValue());
	}

	/**
	 * The int result is returned as is. Any log entries can only come back through the activities
	 * object.
	 */
	public int GetRPSJobLogActivity(long jobNo, String agentIDOrIndentification, int startRecord, int recordCounts, JActivityLogResult activities)
	{
		return RPSWSJNI.RPSGetLogActivity(jobNo, agentIDOrIndentification, startRecord, recordCounts, activities);
	}
	
	/**
	 * The same ArrayList instance is handed on, so any change RPSWSJNI makes to it is seen by the
	 * caller.
	 */
	public long AFCheckFolderAccess(JNetConnInfo conn, ArrayList<JFileInfo> files)
	{
		return RPSWSJNI.AFCheckFolderAccess(conn, files);
	}

	public String GetRegRootPathByProduct()
	{
		return RPSWSJNI.GetRegRootPathByProduct();
	}

	public long AFCutConnection(JNetConnInfo conn, boolean bforce)
	{
		return RPSWSJNI.AFCutConnection(conn, bforce);
	}

	public long AFRetrieveConnections(ArrayList<JNetConnInfo> aconns)
	{
		return RPSWSJNI.AFRetrieveConnections(aconns);
	}

	public int validate(String subscriptionID, String validationID, String brokerID)
	{
		return RPSWSJNI.validate(subscriptionID, validationID, brokerID);
	}

	public long AFGetPathMaxLength()
	{
		return RPSWSJNI.AFGetPathMaxLength();
	}

	public long AFCreateConnection(JNetConnInfo connInfo)
	{
		return RPSWSJNI.AFCreateConnection(connInfo);
	}

	public long AFCGRTSkipDisk(String strVolName, JRWLong   pVal)
	{
		return RPSWSJNI.AFCGRTSkipDisk(strVolName, pVal);
	}

	public long rpsXVerifyDestUser(String UserName, String Password, String Path)
	{
		return RPSWSJNI.rpsXVerifyDestUser(UserName, Password, Path);
	}

}
