/*
 * Wraps an instant-VM request for the scheduler. The constructor copies the job type, ids, source
 * node and data store from the request's config. launchJob hands the whole request to the D2D job
 * service, and cancelJob asks the source server to stop the job by its instant-VM UUID.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.webservice.service.RPSJobService4D2D;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArg;
import com.ca.arcflash.webservice.data.job.rps.IVMJobArg;

import org.apache.log4j.Logger;

public class InstantVMJob extends RPSBaseClientJob {
	
	private static final Logger logger = Logger.getLogger(RPSBaseClientJob.class);
	private IVMJobArg ivmJobArg;
	public InstantVMJob(BaseJobArg jobArg) {
		super(jobArg);
		ivmJobArg = (IVMJobArg) jobArg;
		this.jobType = ((IVMJobArg)jobArg).getInstantVMConfig().getJobType();
		// Only the first node in the config supplies the source UUID, host name and data store, so
		// the node list must hold at least one entry.
		this.d2duuid = ((IVMJobArg)jobArg).getInstantVMConfig().getInstantVMNodes().get(0).getNodeUUID();
		this.d2dServerName = ((IVMJobArg)jobArg).getInstantVMConfig().getInstantVMNodes().get(0).getSessionInfo().getHostname();
		this.dataStoreID = ((IVMJobArg)jobArg).getInstantVMConfig().getInstantVMNodes().get(0).getSessionInfo().getRpsDatastoreUUID();
		this.jobID = ((IVMJobArg)jobArg).getInstantVMConfig().getJobID();
		// The config's job id is also stored as shrmemid.
		this.shrmemid = ((IVMJobArg)jobArg).getInstantVMConfig().getJobID();
		this.jobIdentity = ((IVMJobArg)jobArg).getInstantVMConfig().getIVMJobUUID();
	}

	@Override
	public long launchJob() {
		return RPSJobService4D2D.getInstance().launchInstantVM(ivmJobArg);
	}

	@Override
	public long cancelJob(int reason) {
		try {
			RPSD2DServerInfo d2dInfo = RPSCommonUtil.getD2DFromJob(this);
			RPSJobService4D2D.getInstance().cancelInstantVMJob(d2dInfo, reason,
					this.ivmJobArg.getInstantVMConfig().getIVMJobUUID());
		} catch (Exception e) {
			logger.error(e.getMessage());
			return -1;
		}
		
		return 0;
	}

}
