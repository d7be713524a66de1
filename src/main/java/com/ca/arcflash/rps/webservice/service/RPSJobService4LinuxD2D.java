/*
 * Hands Linux agent jobs to the scheduler and talks to the Linux agent web service through
 * RPSLinuxWebServiceDelegate. The submit methods build a scheduler job for each argument, run it
 * in the caller's thread and return a fixed 0. The launch, cancel and status methods each get a
 * new delegate for the argument and turn web service errors into -1 or null.
 */
package com.ca.arcflash.rps.webservice.service;

import com.ca.arcflash.rps.common.RPSContext;
import com.ca.arcflash.rps.webservice.job.LinuxBackupJobArg;
import com.ca.arcflash.rps.webservice.job.LinuxBaseJobArg;
import com.ca.arcflash.rps.webservice.linux.RPSLinuxWebServiceDelegate;
import com.ca.arcflash.rps.webservice.scheduler.RPSArJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSLinuxBackupJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSLinuxBaseJob;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArgWithSourceInfo;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;

import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;

public class RPSJobService4LinuxD2D {
	private static final Logger logger = Logger.getLogger(RPSJobService4LinuxD2D.class);
	
	private static RPSJobService4LinuxD2D INSTANCE = new RPSJobService4LinuxD2D();
	
	private RPSJobService4LinuxD2D()
	{
		
	}
	
	public static RPSJobService4LinuxD2D getInstance()
	{
		return INSTANCE;
	}
	
	
	/**
	 * Runs the backups one after another in list order. A null list does nothing, and 0 is
	 * returned either way unless a job throws ServiceException.
	 */
	public long submitLinuxBackup(List<LinuxBackupJobArg> argList) throws ServiceException
	{
		if (argList != null)
		{
			for (LinuxBackupJobArg arg : argList)
			{
				RPSLinuxBackupJob job = new RPSLinuxBackupJob(arg);
				job.run();
			}
		}
		
		return 0L;
	}
	
	/**
	 * Each call gets a new delegate built from the argument; nothing is kept here between calls.
	 */
	private RPSLinuxWebServiceDelegate newLinuxDelegate(BaseJobArgWithSourceInfo arg) {
    	return RPSLinuxWebServiceDelegate.getNewDelegate(arg);
    }
	
	
	/**
	 * Returns the delegate's result, or -1 when the web service call throws.
	 */
	public long cancelLinuxJob(LinuxBaseJobArg arg, String jobuuid, int reason)
	{
		try{
			RPSLinuxWebServiceDelegate delegate = newLinuxDelegate(arg);
			return delegate.cancelJob(jobuuid, reason);
		}
		catch(WebServiceException e)
		{
			logger.error("Failed to cancel linux job", e);
			return -1;
		}
		
	}
	
	public long submitLinuxBaseJob(LinuxBaseJobArg arg)
	{
		// job type 28 is the Linux AR job
		if (arg.getJobType() == 28L)
		{
			logger.info("Start to schedule Linux AR job.");
			RPSArJob job = new RPSArJob(arg);
			job.run();
		}
		else
		{
			RPSLinuxBaseJob job = new RPSLinuxBaseJob(arg);
			job.run();
		}
		
		return 0L;
	}
	
	/**
	 * Serializes the argument to XML with a context built for its runtime class, so the context
	 * matches the concrete argument type, then submits that text. A serialization failure or a web
	 * service failure gives -1.
	 */
	public long luanchLinuxJob(LinuxBaseJobArg arg)
	{
		try{
			RPSLinuxWebServiceDelegate delegate = newLinuxDelegate(arg);
			RPSContext context = RPSContext.newInstance(arg.getClass());
			String linuxJobArgXml = context.serialize2String(arg);
			return delegate.submitJob(linuxJobArgXml);
			
		}
		catch(WebServiceException e)
		{
			logger.error("Failed to submit linux job, jobType="+arg.getJobType()+", jobUUID="+arg.getJobuuid(), e);
			return -1;
		}
		catch(JAXBException e1)
		{
			logger.error("Failed to serialize "+arg.getClass().getName()+" to string",e1);
			return -1;
		}
	}
	
	/**
	 * Returns null, not an empty array, when the web service call fails.
	 */
	public JobStatus[] getRunningJobStatusList(LinuxBaseJobArg arg)
	{
		try{
			RPSLinuxWebServiceDelegate delegate = newLinuxDelegate(arg);
			return delegate.getRunningJobStatusList();
		}
		catch(WebServiceException e)
		{
			logger.error("Failed to get running job status list", e);
			return null;
		}
	}

	
}
