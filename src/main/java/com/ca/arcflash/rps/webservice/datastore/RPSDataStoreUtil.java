/*
 * Static helpers used by the status monitor and the validator. Settings pass through
 * preProcessDataStoreInfo on the way in and processOutputDataStoreSettings on the way out. encrypt
 * and decrypt both use isEncrypted, so each leaves a value that is already in its target form
 * unchanged and can safely be applied again. State codes become DataStoreRunningState values
 * through parseInt, and texts come from WebServiceMessages keys built from enum names. Failures
 * end up as ServiceException or EdgeServiceFaultBean.
 */
package com.ca.arcflash.rps.webservice.datastore;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.jni.common.JCatalogJobScriptInfo;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreHealthStatus;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreStatus;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreCommonInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;
import com.ca.arcflash.service.common.WebServiceErrorMessages;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.jni.CommonNativeInstance;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFaultBean;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXB;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;

/**
 * Helpers of the data store operations: settings in and out (IDs, share names, passwords), state
 * and health texts, and faults.
 */
public class RPSDataStoreUtil {
	private static final Logger logger = Logger.getLogger(RPSDataStoreUtil.class);

	/** The folder of the serialized data store operation file. */
	public static String GetConfigurationPath() {
		return RPSConfiguration.getConfigurationPath();
	}

	public static boolean isDataStoreRunningStatus(DataStoreRunningState state) {
		// Both abnormal states count as running. STOPPED and the transitional states do not.
		return state == DataStoreRunningState.RUNNING || state == DataStoreRunningState.ABNORMAL_RESTORE_ONLY
				|| state == DataStoreRunningState.ABNORMAL_BLOCK_ALL;
	}

	public static String convertDataStoreStatus2String(long status) {
		DataStoreRunningState s = DataStoreRunningState.parseInt((int) status);
		// The key is built from the enum constant's name, for example DataStoreStatus_RUNNING.
		return WebServiceMessages.getResource("DataStoreStatus_" + s.name());
	}

	/** The message key of a health status; its one argument is the data store name. */
	public static String convertDataStoreHealthStatus(DataStoreHealthStatus status) {
		// A null status is treated as UNKNOWN, so a key is always built.
		return "DataStoreHealthStatus_" + (status == null ? DataStoreHealthStatus.UNKNOWN : status).name();
	}

	public static String convertAbnormalStoppedStatus2String(long status, long errorCode, String dsName) {
		// An error code of 0 gives an empty error text. Otherwise the service error text for that
		// code is the second message argument, after the name.
		String err = errorCode == 0 ? "" : WebServiceErrorMessages.getServiceError(String.valueOf(errorCode), null);
		return WebServiceMessages.getResource("DataStoreAbnormalStatus_"
				+ DataStoreRunningState.parseInt((int) status).name(), dsName, err);
	}

	/** The cancel reason of the jobs of a data store that is deleted (1), modified (2) or stopped (3). */
	public static int convertOperation2Reason(DataStoreOperation operation) {
		if (operation == DataStoreOperation.DELETE)
			return 1;
		if (operation == DataStoreOperation.MODIFY)
			return 2;
		if (operation == DataStoreOperation.STOP)
			return 3;
		// Every other operation, including a null one, gives 0.
		return 0;
	}

	/** A deep copy, through the setting's XML form. */
	public static DataStoreSettingInfo copyDataStoreSettingInfo(DataStoreSettingInfo info) {
		if (info == null)
			return null;
		try {
			StringWriter w = new StringWriter();
			// The JAXB round trip builds new objects, and only properties bound to XML are copied.
			// On failure the original is returned, so a caller changing the result then changes
			// the input.
			JAXB.marshal(info, w);
			return JAXB.unmarshal(new StringReader(w.toString()), DataStoreSettingInfo.class);
		} catch (Exception e) {
			logger.error("Failed to copy data store setting " + info.getDatastore_name(), e);
			return info;
		}
	}

	/**
	 * A value counts as encrypted when decrypting it succeeds and gives a non-empty text different
	 * from the input. Any failure during that attempt means the value is plain.
	 */
	private static boolean isEncrypted(String s) {
		if (StringUtil.isEmptyOrNull(s))
			return false;
		try {
			String d = RPSCommonUtil.decryptStr(s);
			return !StringUtil.isEmptyOrNull(d) && !d.equals(s);
		} catch (Throwable e) {
			return false;
		}
	}

	private static String encrypt(String s) {
		// Empty and already-encrypted values are returned unchanged, so encrypting twice has the
		// same result as encrypting once.
		return StringUtil.isEmptyOrNull(s) || isEncrypted(s) ? s : RPSCommonUtil.encryptStr(s);
	}

	private static String decrypt(String s) {
		return isEncrypted(s) ? RPSCommonUtil.decryptStr(s) : s;
	}

	/** Encrypts the share password and the data store password in place (once). */
	public static void encryptDataStoreSetting(DataStoreSettingInfo info) {
		if (info == null)
			return;
		if (info.getDSCommSetting() != null)
			info.getDSCommSetting().setPassword(encrypt(info.getDSCommSetting().getPassword()));
		// The encryption password sits on the setting itself, not on the common part, so it is
		// handled even when the common part is null.
		info.setEncryptionPwd(encrypt(info.getEncryptionPwd()));
	}

	/** Decrypts the share password and the data store password in place, for the engine. */
	public static void decryptDataStoreSetting(DataStoreSettingInfo info) {
		if (info == null)
			return;
		if (info.getDSCommSetting() != null)
			info.getDSCommSetting().setPassword(decrypt(info.getDSCommSetting().getPassword()));
		info.setEncryptionPwd(decrypt(info.getEncryptionPwd()));
	}

	/** A setting read from the engine, as the callers get it: passwords encrypted. */
	public static void processOutputDataStoreSettings(DataStoreSettingInfo info) throws ServiceException {
		try {
			encryptDataStoreSetting(info);
		} catch (RuntimeException e) {
			throw new ServiceException(e.getMessage(), FlashServiceErrorCode.Common_ErrorOccursInService);
		}
	}

	/**
	 * A setting as callers send it, made ready for the engine: a new data store gets an ID; the ID
	 * is lower case; paths lose surrounding blanks and a trailing backslash; a local store gets its
	 * share name.
	 */
	public static void preProcessDataStoreInfo(DataStoreSettingInfo info, DataStoreOperation operation) {
		if (info == null)
			return;
		// An ID is generated only on CREATE when none was given. For other operations an empty ID
		// stays empty and is left for the validator to reject.
		if (StringUtil.isEmptyOrNull(info.getDatastore_name()) && operation == DataStoreOperation.CREATE)
			info.setDatastore_name(UUID.randomUUID().toString());
		if (info.getDatastore_name() != null)
			info.setDatastore_name(info.getDatastore_name().toLowerCase());
		DataStoreCommonInfo comm = info.getDSCommSetting();
		if (comm != null && comm.getStorePath() != null) {
			String p = comm.getStorePath().trim();
			// Trailing backslashes are stripped only while the path is longer than 3 characters.
			// So D:\data\\ becomes D:\data, while D:\ is kept as it is. Forward slashes are not
			// stripped.
			while (p.length() > 3 && p.endsWith("\\"))
				p = p.substring(0, p.length() - 1);
			comm.setStorePath(p);
		}
		// Share names are assigned only on create or import. A modify keeps whatever name the
		// setting carries.
		if (operation == DataStoreOperation.CREATE || operation == DataStoreOperation.IMPORT)
			initShareName(info);
	}

	public static boolean isRemotePath(String path) {
		// A path counts as remote when it starts with two backslashes or two forward slashes.
		return path != null && (path.startsWith("\\\\") || path.startsWith("//"));
	}

	/** A local common path is shared under its last folder name; a remote one is not shared again. */
	public static void initShareName(DataStoreSettingInfo info) {
		DataStoreCommonInfo comm = info == null ? null : info.getDSCommSetting();
		if (comm == null || comm.getStorePath() == null)
			return;
		if (isRemotePath(comm.getStorePath())) {
			// A remote store's share name is always cleared, even when one was given.
			comm.setStoreSharedName("");
		} else if (StringUtil.isEmptyOrNull(comm.getStoreSharedName())) {
			String p = comm.getStorePath();
			// The text after the last separator of either kind is used, with colons dropped.
			// D:\backup\store gives store, and a bare D: gives D. D:\ leaves nothing, so the data
			// store ID is used instead.
			int i = Math.max(p.lastIndexOf('\\'), p.lastIndexOf('/'));
			String name = p.substring(i + 1).replace(":", "");
			comm.setStoreSharedName(StringUtil.isEmptyOrNull(name) ? info.getDatastore_name() : name);
		}
	}

	public static void resetInitShareName(DataStoreSettingInfo info) {
		if (info == null || info.getDSCommSetting() == null)
			return;
		// Clearing the name first forces it to be worked out again, because initShareName keeps an
		// existing name.
		info.getDSCommSetting().setStoreSharedName("");
		initShareName(info);
	}

	public static boolean isSameString(String a, String b) {
		// null equals only null. Anything else is compared ignoring case.
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	private static boolean samePath(String a, String b) {
		// null and the empty string count as the same path.
		return isSameString(a == null ? "" : a, b == null ? "" : b);
	}

	public static boolean hasCredentialChanged(DataStoreSettingInfo oldInfo, DataStoreSettingInfo newInfo) {
		// When either side or its common part is missing, the answer is no change.
		if (oldInfo == null || newInfo == null || oldInfo.getDSCommSetting() == null || newInfo.getDSCommSetting() == null)
			return false;
		DataStoreCommonInfo o = oldInfo.getDSCommSetting(), n = newInfo.getDSCommSetting();
		// The user name is compared ignoring case. Passwords are compared after decryption, so an
		// encrypted copy and a plain copy of the same password match, and a null password counts
		// as empty.
		return !samePath(o.getUser(), n.getUser())
				|| !StringUtil.equals(decrypt(o.getPassword()) == null ? "" : decrypt(o.getPassword()),
						decrypt(n.getPassword()) == null ? "" : decrypt(n.getPassword()));
	}

	/** True when the common path and, with dedupe, the index, data and hash paths all differ. */
	public static boolean isAllPathChanged(DataStoreSettingInfo oldInfo, DataStoreSettingInfo newInfo) {
		if (oldInfo == null || newInfo == null)
			return false;
		// A common path that stays the same means not everything changed, whatever the dedupe
		// paths do.
		if (samePath(oldInfo.getDSCommSetting().getStorePath(), newInfo.getDSCommSetting().getStorePath()))
			return false;
		// Dedupe paths count only when both settings have dedupe set to 1. Otherwise a changed
		// common path alone is enough.
		if (oldInfo.getEnableGDD() == 1 && newInfo.getEnableGDD() == 1) {
			return !samePath(oldInfo.getGDDSetting().getIndexStorePath(), newInfo.getGDDSetting().getIndexStorePath())
					&& !samePath(oldInfo.getGDDSetting().getDataStorePath(), newInfo.getGDDSetting().getDataStorePath())
					&& !samePath(oldInfo.getGDDSetting().getHashStorePath(), newInfo.getGDDSetting().getHashStorePath());
		}
		return true;
	}

	/** A data store the engine blocks for all jobs with an error is corrupt: its operation stops. */
	public static void checkDataStoreCorrupt(String dsUUID, DataStoreStatus status) throws ServiceException {
		// Only the ABNORMAL_BLOCK_ALL state with a nonzero error code counts as corrupt.
		// ABNORMAL_RESTORE_ONLY and ABNORMAL_BLOCK_ALL with code 0 pass.
		if (status != null && status.getOverallStatus() == DataStoreRunningState.ABNORMAL_BLOCK_ALL.getValue()
				&& status.getStatusErrorCode() != 0) {
			logger.error("Data store " + dsUUID + " is corrupt, error " + status.getStatusErrorCode());
			throw new ServiceException(String.valueOf(status.getStatusErrorCode()), new Object[0]);
		}
	}

	/** As checkDataStoreCorrupt; a data store the engine has no status of is not registered. */
	public static void checkDataStoreRegistyCorrupt(String dsUUID, DataStoreStatus status) throws ServiceException {
		if (status == null)
			throw new ServiceException(FlashServiceErrorCode.RPS_DATASTORE_INSTANCE_NOT_EXISTS, new Object[0]);
		checkDataStoreCorrupt(dsUUID, status);
	}

	/** Stored size over source size of a dedupe store, 1 when unknown. */
	public static double getRatioNumber(DataStoreStatus status) {
		// Example: a compressed size of 250 over a source size of 1000 gives 0.25. A non-positive
		// size on either side gives 1.
		if (status == null || status.getTotalSrcDataSize() <= 0 || status.getCompressDataSize() <= 0)
			return 1.0;
		return (double) status.getCompressDataSize() / status.getTotalSrcDataSize();
	}

	/** An abnormal state without a message gets its message. */
	public static void processAbnormalStatus(DataStoreStatus status, DataStoreSettingInfo info) {
		if (status == null)
			return;
		long s = status.getOverallStatus();
		// RUNNING and STOPPED are never touched, and neither is a message the engine already gave.
		// The display name goes into the text, or an empty name when info is null.
		if ((s == DataStoreRunningState.ABNORMAL_BLOCK_ALL.getValue() || s == DataStoreRunningState.ABNORMAL_RESTORE_ONLY.getValue())
				&& StringUtil.isEmptyOrNull(status.getStatusErrorMessage())) {
			status.setStatusErrorMessage(convertAbnormalStoppedStatus2String(s, status.getStatusErrorCode(),
					info == null ? "" : info.getDisplayName()));
		}
	}

	/** A fault without a message gets the message of its code. */
	public static String processParameterMessage(String code, String message) {
		return StringUtil.isEmptyOrNull(message) ? WebServiceErrorMessages.getServiceError(code, null) : message;
	}

	public static void getFaultBeanViaException(ServiceException e, EdgeServiceFaultBean fault) {
		fault.setCode(e.getErrorCode());
		// The message is built from the error code and its arguments, not from the exception's own
		// message.
		fault.setMessage(WebServiceErrorMessages.getServiceError(e.getErrorCode(), e.getMultipleArguments()));
	}

	public static void getFaultBeanViaException(Throwable e, EdgeServiceFaultBean fault) {
		if (e instanceof ServiceException) {
			getFaultBeanViaException((ServiceException) e, fault);
			return;
		}
		// Anything other than a ServiceException becomes a SOAP fault, unless it already is one,
		// and that fault's code and string fill the bean.
		SOAPFaultException f = e instanceof SOAPFaultException ? (SOAPFaultException) e : RPSCommonUtil.processServerException(e);
		fault.setCode(f.getFault().getFaultCode());
		fault.setMessage(f.getFault().getFaultString());
	}

	public static void reportExceptionToListenger(String dsUUID, String code, DataStoreRunningState state, String message) {
		EdgeServiceFaultBean fault = new EdgeServiceFaultBean();
		fault.setCode(code);
		fault.setMessage(message);
		// The code and message are wrapped in a fault bean and passed on to the manager together
		// with the state.
		RPSDataStoreManager.getInstance().reportDataStoreStatus(dsUUID, state, fault);
	}

	/** Deletes the catalog job scripts queued for the nodes of a data store. */
	public static void removeCatalogJS(String dsUUID) {
		// Works through the nodes the RPS role lists for this data store. With no list, nothing is
		// deleted.
		List<RPSD2DServerInfo> nodes = RPSCommonFunction.getInstance().GetRPSRole().getD2DList(dsUUID);
		if (nodes == null)
			return;
		for (RPSD2DServerInfo node : nodes) {
			JCatalogJobScriptInfo info = new JCatalogJobScriptInfo();
			// Fills info from the node's client queue. Only the catalog script path is used
			// afterwards.
			CommonNativeInstance.getICommonNative().queryJobQueue(1, RPSCommonService.getClientQueue(node.getClientUUID()), info, false, null);
			if (StringUtil.isEmptyOrNull(info.getCatalogScriptPath()))
				continue;
			File[] files = new File(info.getCatalogScriptPath()).listFiles();
			// Only plain files directly inside the folder are deleted. Subfolders and the folder
			// itself stay, and a file that cannot be deleted is logged and skipped.
			if (files != null)
				for (File f : files)
					if (f.isFile() && !f.delete())
						logger.warn("Cannot delete catalog job script " + f);
		}
	}
}
