/*
 * Lists the native calls behind the base facade: job ids and monitors, browsing, directories, the
 * activity log, connections and error texts.
 */
package com.ca.arcflash.service;

import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.jni.model.JActivityLogResult;
import com.ca.arcflash.service.jni.model.JFileInfo;
import com.ca.arcflash.service.jni.model.JJobMonitor;
import com.ca.arcflash.service.jni.model.JNetConnInfo;
import com.ca.arcflash.service.jni.model.JRWLong;
import com.ca.arcflash.webservice.data.browse.FileFolderItem;

import java.util.ArrayList;

/** Native calls the base facade makes; each server's delegate passes them to its JNI class. */
public interface IBaseWSJNIDelegate {

	/**
	 * Fills the holder with a new job id and tells whether that succeeded.
	 */
	boolean getJobID(JRWLong id);

	long getJobmonitor(long jobID, JJobMonitor jobMon);

	void releaseJobMonitor(long monitor);

	long createJobMonitor(long jobID);

	FileFolderItem browseFileFolderItemEx(String path, String user, String password, int itemtype) throws ServiceException;

	String BrowseVolumeInforamtion(boolean bOsVolumeOnly, String server);

	long AFCreateDir(String strRootPath, String strSubPath);

	long AFCreateAllDirs(String dirPath);

	/**
	 * Turns a code returned by the connection calls into its message text, which the base facade
	 * puts into its exceptions.
	 */
	String AFGetErrorMsg(long errorID);

	int RPSLogActivity(long nJobID, long nSessionID, long jobType, String[] params, String agentIDOrIndentification, MessageIDEnum nMessageID);

	/**
	 * Fills activities with up to recordCounts entries from startRecord, newest first as the
	 * syncers read it, and returns 0 on success.
	 */
	int GetRPSJobLogActivity(long jobNo, String agentIDOrIndentification, int startRecord, int recordCounts, JActivityLogResult activities);

	long AFCheckFolderAccess(JNetConnInfo conn, ArrayList<JFileInfo> files);

	String GetRegRootPathByProduct();

	/**
	 * Returns 0 when the connection is dropped; the base facade throws on any other code.
	 */
	long AFCutConnection(JNetConnInfo conn, boolean bforce);

	long AFRetrieveConnections(ArrayList<JNetConnInfo> aconns);

	int validate(String subscriptionID, String validationID, String brokerID);

	long AFGetPathMaxLength();

	/**
	 * Returns 0 when connected; the base facade throws on any other code.
	 */
	long AFCreateConnection(JNetConnInfo connInfo);

	long AFCGRTSkipDisk(String strVolName, JRWLong pVal);

	long rpsXVerifyDestUser(String userName, String password, String path);
}
