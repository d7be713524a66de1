/*
 * A stateless singleton of checks run before data store arguments reach the engine. Each check
 * throws ServiceException at the first problem and otherwise returns normally.
 * validateRPSDataStore chains the others: setting completeness, ID, display name and the syntax of
 * every path, then the existence rules, which query the native facade. The path checks look only
 * at syntax, except validteFileStorePathValid, which also looks at the local file system.
 */
package com.ca.arcflash.rps.webservice.datastore;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreOperationElement;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreRolePath;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.webservice.FlashServiceErrorCode;

import java.io.File;

/**
 * Checks the arguments of data store operations before they reach the engine.
 */
public class RPSDataStoreValidator {
	private static final RPSDataStoreValidator instance = new RPSDataStoreValidator();

	public static RPSDataStoreValidator getInstance() {
		return instance;
	}

	private static ServiceException invalid(String what) {
		// Every local check shares the common service error code. Only the text, which names what
		// was wrong, differs between them.
		return new ServiceException("Invalid " + what, FlashServiceErrorCode.Common_ErrorOccursInService);
	}

	public void validateUUID(String uuid) throws ServiceException {
		if (StringUtil.isEmptyOrNull(uuid))
			throw invalid("data store ID");
	}

	/** The element names a data store the engine has. */
	public void validateDataStoreOperationElement(DataStoreOperationElement opElement) throws ServiceException {
		if (opElement == null)
			throw invalid("data store operation");
		validateUUID(opElement.getDataStoreUUID());
		DataStoreSettingInfo[] infos = RPSCommonService.getInstance().getRPSNativeFacade()
				.DataStoreGetInstance(opElement.getDataStoreUUID());
		// Only the first returned setting is looked at. A null or empty array, or a null first
		// element, means there is no such store.
		if (infos == null || infos.length == 0 || infos[0] == null)
			throw new ServiceException(FlashServiceErrorCode.RPS_DATASTORE_INSTANCE_NOT_EXISTS, new Object[0]);
	}

	public void validateSettingNull(DataStoreSettingInfo setting, DataStoreOperation operation) throws ServiceException {
		if (setting == null || setting.getDSCommSetting() == null)
			throw invalid("data store setting for " + operation);
		// Only a dedupe flag of exactly 1 demands the dedupe setting. Other values pass without
		// one.
		if (setting.getEnableGDD() == 1 && setting.getGDDSetting() == null)
			throw invalid("deduplication setting for " + operation);
	}

	/** A path is absolute: a drive path or a share path with a server and a share. */
	public void validateFileStorePathBasic(String path, DataStoreRolePath role) throws ServiceException {
		if (StringUtil.isEmptyOrNull(path))
			throw invalid(role + " path");
		String p = path.trim();
		// A drive path is a letter then a colon, as in D: or D:\x. A share path needs a separator
		// after a non-empty server name, so \\srv\share passes while \\srv and \\\share fail.
		// Anything starting with a single / is also accepted.
		boolean drive = p.length() >= 2 && Character.isLetter(p.charAt(0)) && p.charAt(1) == ':';
		boolean share = RPSDataStoreUtil.isRemotePath(p) && p.substring(2).replace('/', '\\').indexOf('\\') > 0;
		if (!drive && !share && !p.startsWith("/"))
			throw invalid(role + " path " + path);
	}

	/** A local path must be a folder where it exists; a share is checked by the engine with the credentials. */
	public void validteFileStorePathValid(String path, String user, String password, DataStoreRolePath role)
			throws ServiceException {
		validateFileStorePathBasic(path, role);
		if (!RPSDataStoreUtil.isRemotePath(path)) {
			File f = new File(path);
			// A path that does not exist yet passes. Only an existing path that is not a folder
			// fails, with the path as the message argument.
			if (f.exists() && !f.isDirectory())
				throw new ServiceException(FlashServiceErrorCode.ArchiveConfig_CannotAccessDestination, new Object[] { path });
		}
	}

	/**
	 * A setting is complete, its paths are valid and, on create, no data store has the ID yet. On
	 * modify the data store must exist ({@code old} is its status).
	 */
	public void validateRPSDataStore(DataStoreSettingInfo setting, DataStoreStatusListElem old,
			DataStoreOperation operation, ImportDataStoreParameter importParameter) throws ServiceException {
		validateSettingNull(setting, operation);
		validateUUID(setting.getDatastore_name());
		if (StringUtil.isEmptyOrNull(setting.getDisplayName()))
			throw invalid("data store name");
		validateFileStorePathBasic(setting.getDSCommSetting().getStorePath(), DataStoreRolePath.COMMONPATH);
		// The index, data and hash paths are checked only when dedupe is set to 1, matching
		// validateSettingNull.
		if (setting.getEnableGDD() == 1) {
			validateFileStorePathBasic(setting.getGDDSetting().getIndexStorePath(), DataStoreRolePath.INDEXPATH);
			validateFileStorePathBasic(setting.getGDDSetting().getDataStorePath(), DataStoreRolePath.DATAPATH);
			validateFileStorePathBasic(setting.getGDDSetting().getHashStorePath(), DataStoreRolePath.HASHPATH);
		}
		// CREATE asks the engine whether the ID is already taken, and MODIFY needs the existing
		// store's status. Other operations get no existence check here.
		if (operation == DataStoreOperation.CREATE) {
			DataStoreSettingInfo[] infos = RPSCommonService.getInstance().getRPSNativeFacade()
					.DataStoreGetInstance(setting.getDatastore_name());
			if (infos != null && infos.length > 0 && infos[0] != null)
				throw invalid("data store ID, it is in use: " + setting.getDatastore_name());
		} else if (operation == DataStoreOperation.MODIFY && (old == null || old.getDataStoreSetting() == null)) {
			throw new ServiceException(FlashServiceErrorCode.RPS_DATASTORE_INSTANCE_NOT_EXISTS, new Object[0]);
		}
	}
}
