/*
 * Reports the server's version from its configuration and checks a login against the administrator
 * account held in the configuration, throwing a login failure on any mismatch.
 */
package com.ca.arcflash.service.common;

import com.ca.arcflash.common.CommonRegistryKey;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.webservice.data.RPSVersionInfo;
import com.ca.arcflash.service.data.VersionInfo;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.jni.CommonNativeInstance;
import com.ca.arcflash.webservice.FlashServiceErrorCode;

/**
 * Server-wide services: version and the check of the administrator account.
 */
public class CommonService {
	/**
	 * The install path value under the product's registry root.
	 */
	public static final String REGISTRY_INSTALLPATH = CommonRegistryKey.getRPSRegistryRoot() + "\\InstallPath";
	private static final CommonService instance = new CommonService();

	public static CommonService getInstance() {
		return instance;
	}

	public VersionInfo getVersionInfo() {
		RPSVersionInfo v = RPSConfiguration.getRPSVersionInfo();
		VersionInfo info = new VersionInfo();
		info.setMajorVersion(v.getMajorVersion());
		info.setMinorVersion(v.getMinorVersion());
		info.setBuildNumber(v.getBuildNumber());
		info.setUpdateNumber(v.getUpdateNumber());
		return info;
	}

	/**
	 * Checks the account against the server's administrator account (user name with or without
	 * its domain, case-insensitive; the stored password may be encrypted).
	 */
	public void validateUser(String user, String password, String domain) throws ServiceException {
		String adminUser = RPSConfiguration.getAdminUser();
		String stored = RPSConfiguration.getAdminPassword();
		if (adminUser == null || adminUser.isEmpty() || user == null || stored == null)
			throw new ServiceException(FlashServiceErrorCode.Common_LoginFailed);
		// With admin "DOM\admin", user "admin" in domain "DOM" matches by the full name, and in
		// domain "" or "." by the plain name; in domain "OTHER" it fails.
		String full = domain == null || domain.isEmpty() ? user : domain + "\\" + user;
		String plain = adminUser.contains("\\") ? adminUser.substring(adminUser.indexOf('\\') + 1) : adminUser;
		boolean userOk = adminUser.equalsIgnoreCase(full) || adminUser.equalsIgnoreCase(user)
				|| (plain.equalsIgnoreCase(user) && (domain == null || domain.isEmpty() || domain.equals(".")));
		// A null password is refused before any decryption is tried.
		if (!userOk || password == null)
			throw new ServiceException(FlashServiceErrorCode.Common_LoginFailed);
		String decrypted = null;
		try {
			// When decryption throws or gives null, the stored value itself is compared, so a
			// password kept unencrypted still matches.
			decrypted = CommonNativeInstance.getICommonNative().decrypt(stored);
		} catch (Throwable t) {
		}
		String expected = decrypted != null ? decrypted : stored;
		// The password comparison is exact and case-sensitive, unlike the user name.
		if (!password.equals(expected))
			throw new ServiceException(FlashServiceErrorCode.Common_LoginFailed);
	}
}
