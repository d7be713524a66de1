/*
 * Callers get an implementation from CommonNativeInstance and call it like any interface. Each
 * method's name and parameter types must match a public static method on the JNI class, or the
 * first call fails with NoSuchMethodException; changing a signature here means changing it there
 * too.
 */
package com.ca.arcflash.service.jni;

import com.ca.arcflash.jni.common.JCatalogJobScriptInfo;
import com.ca.arcflash.jni.common.JJobHistoryFilterCol;
import com.ca.arcflash.jni.common.JJobHistoryResult;
import com.ca.arcflash.service.jni.model.JApplianceInfo;
import com.ca.arcflash.service.jni.model.JDateTimeFormat;
import com.ca.arcflash.service.jni.model.JRestorePointResult;
import com.ca.arcflash.webservice.data.archive.JArchiveJob;

import java.util.Date;

/**
 * Native calls shared by the servers. CommonJNIProxy maps each method onto the static native
 * method of the same name and parameters on the server's JNI class.
 */
public interface ICommonWSJNIDelegate {

	/**
	 * Both take and return strings, and the work is done on the native side.
	 */
	String encrypt(String text);

	String decrypt(String text);

	/**
	 * The date range and the detail flag go to the native side as given; the result's array holds
	 * the points found.
	 */
	JRestorePointResult getRestorePoints(String destination, String domain, String userName,
			String password, Date begin, Date end, boolean detail);

	/** Sets the job's submit flag to say whether an archive source delete job may run. */
	long canArchiveSourceDeleteJobBeSubmitted(JArchiveJob archiveJob);

	JDateTimeFormat getDateTimeFormat();

	JJobHistoryResult getJobHistory(long start, long request, JJobHistoryFilterCol filter);

	/** Fills scriptInfo with the script folder of the job queue. */
	long queryJobQueue(long queueType, String jobQIdentity, JCatalogJobScriptInfo scriptInfo,
			boolean create, String dataStoreUUID);

	/**
	 * The name keeps its spelling, which must match the JNI class's method for the proxy to find
	 * it.
	 */
	JApplianceInfo getApplicanceInfo();
}
