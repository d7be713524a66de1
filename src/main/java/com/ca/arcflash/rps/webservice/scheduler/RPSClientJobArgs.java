/*
 * Converts a client job's argument to JAXB XML and back for its RPSJobContext, for the copy,
 * restore and Linux client jobs. read decrypts the saved clientJobArg, parses it with a JAXB
 * context for the given class, and otherwise hands back the caller's current argument. write only
 * serializes and does no encryption.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSContext;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArg;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArgWithSourceInfo;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

/**
 * Saves and reads back the argument of a client job in its RPSJobContext, as RPSBackupJob does for
 * backups: the argument as XML, encrypted as a whole.
 */
final class RPSClientJobArgs {
	private static final Logger logger = Logger.getLogger(RPSClientJobArgs.class);

	private RPSClientJobArgs() {
	}

	/**
	 * Returns old when nothing can be read. With sourceLogin the login UUID is taken from the
	 * context's job source, where it is kept encrypted for initializeClientJob to decrypt.
	 */
	static BaseJobArg read(RPSJobContext context, Class<? extends BaseJobArg> c, BaseJobArg old,
			boolean sourceLogin) {
		// Only JAXBException is caught; a failure in decryptStr or in the cast reaches the caller.
		try {
			Object o = RPSContext.newInstance(c).deserializeFromString(
					RPSCommonUtil.decryptStr(context.getClientJobArg()));
			if (o != null) {
				BaseJobArg arg = (BaseJobArg) o;
				// The UUID parsed from the XML is kept when the argument has no source info or the
				// context saved no job source.
				if (sourceLogin && arg instanceof BaseJobArgWithSourceInfo && context.getJobSource() != null) {
					((BaseJobArgWithSourceInfo) arg).setD2dLoginUUID(context.getJobSource().getD2dLoginUUID());
				}
				return arg;
			}
		} catch (JAXBException e) {
			logger.error("Failed to deserialize job argument", e);
		}
		// Also reached when parsing yields null.
		return old;
	}

	static String write(BaseJobArg arg, Class<? extends BaseJobArg> c) {
		try {
			return RPSContext.newInstance(c).serialize2String(arg);
		} catch (JAXBException e) {
			logger.error("Failed to serialize job argument", e);
			return null;
		}
	}
}
