/*
 * Wraps the delegate's native calls for job ids, job monitors, the activity log and network
 * connections, and turns engine return codes into log lines or into ServiceExceptions that carry
 * the engine's error text. Subclasses must set delegate before any method here is called, since it
 * is used without a null check. isASBUAgentInstalled and addRPSLogActivity call RPSWSJNI directly
 * instead of the delegate.
 */
package com.ca.arcflash.service;

import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.rps.jni.RPSWSJNI;
import com.ca.arcflash.service.exception.WSJNIServiceException;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.jni.ICommonWSJNIDelegate;
import com.ca.arcflash.service.jni.model.JActLogDetails;
import com.ca.arcflash.service.jni.model.JActivityLogResult;
import com.ca.arcflash.service.jni.model.JNetConnInfo;
import com.ca.arcflash.service.jni.model.JRWLong;
import com.ca.arcflash.webservice.FlashServiceErrorCode;

import org.apache.log4j.Logger;

/**
 * The native calls common to the servers, made through the delegates the server's facade sets.
 */
public abstract class BaseNativeFacadeImpl implements BaseNativeFacade {
	private static final Logger logger = Logger.getLogger(BaseNativeFacadeImpl.class);
	protected IBaseWSJNIDelegate delegate;
	protected ICommonWSJNIDelegate commonDelegate;

	@Override
	public long getJobID() {
		// The engine fills the holder; on failure a line is logged but the holder's value is still
		// returned, so callers get no exception.
		JRWLong id = new JRWLong();
		if (!delegate.getJobID(id))
			logger.error("The engine gave no job id");
		return id.getValue();
	}

	@Override
	public long createJobMonitor(long jobID) {
		return delegate.createJobMonitor(jobID);
	}

	@Override
	public JActivityLogResult getRPSJobActivityLogs(long jobid, String agentId, int start, int pageSize) {
		// Never null: on a nonzero engine code the result comes back as the engine left it, and
		// only a log line marks the failure.
		JActivityLogResult result = new JActivityLogResult();
		int ret = delegate.GetRPSJobLogActivity(jobid, agentId, start, pageSize, result);
		if (ret != 0)
			logger.error("Reading the activity log failed: " + ret);
		return result;
	}

	@Override
	public void disconnectRemotePath(String path, String domain, String user, String password, boolean force)
			throws ServiceException {
		JNetConnInfo conn = new JNetConnInfo();
		conn.setSzDir(path);
		conn.setSzDomain(domain);
		conn.setSzUsr(user);
		conn.setSzPwd(password);
		// Zero means success; any other code is turned into its engine message for the exception.
		long ret = delegate.AFCutConnection(conn, force);
		if (ret != 0) {
			logger.error("Disconnecting " + path + " failed: " + ret);
			throw new WSJNIServiceException(delegate.AFGetErrorMsg(ret), FlashServiceErrorCode.Common_ErrorOccursInService);
		}
	}

	/**
	 * Connects without a domain by passing an empty one.
	 */
	public long createConnection(String user, String password, String path) throws ServiceException {
		return createConnection("", user, password, path);
	}

	public long createConnection(String domain, String user, String password, String path)
			throws ServiceException {
		JNetConnInfo conn = new JNetConnInfo();
		conn.setSzDir(path);
		conn.setSzDomain(domain);
		conn.setSzUsr(user);
		conn.setSzPwd(password);
		long ret = delegate.AFCreateConnection(conn);
		if (ret != 0) {
			logger.error("Connecting " + path + " failed: " + ret);
			throw new WSJNIServiceException(delegate.AFGetErrorMsg(ret), FlashServiceErrorCode.Common_ErrorOccursInService);
		}
		// A nonzero code has already thrown, so the value returned here is always 0.
		return ret;
	}

	public boolean isASBUAgentInstalled() {
		return RPSWSJNI.IsASBUAgentInstalled();
	}

	public long getPathMaxLength() {
		return delegate.AFGetPathMaxLength();
	}

	/** Writes one activity log entry at the given level (0 information, 1 warning, 2 error). */
	public void addRPSLogActivity(long level, long jobId, long resourceId, String[] params, String agentId,
			MessageIDEnum messageId) {
		JActLogDetails detail = new JActLogDetails();
		detail.setDwJobID(jobId);
		// The level is narrowed to int and the job type is left unset; the message id's number
		// goes to the engine with the resource id and parameters.
		detail.setDwLogLevel((int) level);
		detail.setWszAgentNodeID(agentId);
		RPSWSJNI.RPSLogActivityDetail2WithMessageID(detail, resourceId, params, messageId.getValue());
	}
}
