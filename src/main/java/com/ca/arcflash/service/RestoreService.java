/*
 * Asks the engine for the recovery points of a destination between two dates, using the
 * connection's account, and copies each point into a RecoveryPoint. Both public methods go through
 * get and differ only in whether the engine adds session details.
 */
package com.ca.arcflash.service;

import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.jni.CommonNativeInstance;
import com.ca.arcflash.service.jni.model.JRestorePoint;
import com.ca.arcflash.service.jni.model.JRestorePointResult;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.ConnectionInfo;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Recovery points of a backup destination in a time range, as the engine lists them.
 */
public class RestoreService {
	private static final RestoreService instance = new RestoreService();

	public static RestoreService getInstance() {
		return instance;
	}

	public List<RecoveryPoint> getRecoveryPoints(ConnectionInfo conn, Date begin, Date end) throws ServiceException {
		return get(conn, begin, end, false);
	}

	/** Same, with the engine's session details, for archive to tape. */
	public List<RecoveryPoint> getRecoveryPoints4ASBU(ConnectionInfo conn, Date begin, Date end) throws ServiceException {
		return get(conn, begin, end, true);
	}

	private List<RecoveryPoint> get(ConnectionInfo conn, Date begin, Date end, boolean detail) throws ServiceException {
		JRestorePointResult result = CommonNativeInstance.getICommonNative().getRestorePoints(conn.getDestination(),
				conn.getDomain(), conn.getUserName(), conn.getPassword(), begin, end, detail);
		// A null result from the engine is an error, while a result with no points is not.
		if (result == null)
			throw new ServiceException(FlashServiceErrorCode.Common_ErrorOccursInService);
		JRestorePoint[] points = result.getRecoverypointArray();
		// Empty or missing points give null, not an empty list, so callers must check for null.
		if (points == null || points.length == 0)
			return null;
		List<RecoveryPoint> list = new ArrayList<RecoveryPoint>();
		for (JRestorePoint p : points) {
			RecoveryPoint rp = new RecoveryPoint();
			// Only these four fields are copied from each point.
			rp.setSessionID(p.getSessionID());
			rp.setBackupStatus(p.getBackupStatus());
			rp.setPeriodRetentionFlag(p.getPeriodRetentionFlag());
			// new Date takes milliseconds since the epoch, so the point's time must be in
			// milliseconds.
			rp.setTime(new Date(p.getTime()));
			list.add(rp);
		}
		return list;
	}
}
