/*
 * Tests whether a path can be reached: a local path by its existence, a network path by opening a
 * connection through the engine with the account.
 */
package com.ca.arcflash.service;

import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.jni.model.JNetConnInfo;
import com.ca.arcflash.rps.jni.RPSWSJNI;
import com.ca.arcflash.webservice.FlashServiceErrorCode;

import java.io.File;

/**
 * Checks that a folder can be reached with an account.
 */
public class BrowserService {
	private static final BrowserService instance = new BrowserService();

	public static BrowserService getInstance() {
		return instance;
	}

	/**
	 * A network path ("\\server\share") is connected with the account (and, unless keep is set,
	 * disconnected again); a local path must exist.
	 */
	public void verifyConnection(String path, String user, String password, boolean keep) throws ServiceException {
		if (path == null || path.isEmpty())
			throw new ServiceException(FlashServiceErrorCode.Common_ErrorOccursInService);
		// Any path that does not start with two backslashes counts as local and needs no account.
		if (!path.startsWith("\\\\")) {
			if (!new File(path).exists())
				throw new ServiceException(FlashServiceErrorCode.Common_ErrorOccursInService, new Object[] { path });
			return;
		}
		JNetConnInfo conn = new JNetConnInfo();
		conn.setSzDir(path);
		String domain = "";
		String usr = user == null ? "" : user;
		int i = usr.indexOf('\\');
		if (i > 0) {
			domain = usr.substring(0, i);
			usr = usr.substring(i + 1);
		}
		conn.setSzDomain(domain);
		conn.setSzUsr(usr);
		conn.setSzPwd(password);
		long ret = RPSWSJNI.AFCreateConnection(conn);
		if (ret != 0)
			throw new ServiceException(FlashServiceErrorCode.Common_ErrorOccursInService, new Object[] { path, ret });
		// The test connection is dropped without force, and the result of dropping it is not
		// checked.
		if (!keep)
			RPSWSJNI.AFCutConnection(conn, false);
	}
}
