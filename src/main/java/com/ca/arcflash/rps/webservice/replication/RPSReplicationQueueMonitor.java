package com.ca.arcflash.rps.webservice.replication;

import com.ca.arcflash.rps.common.JsonUtil;
import com.ca.arcflash.rps.jni.RPSNativeFacade;
import com.ca.arcflash.rps.jni.model.JRPSJobInfo;
import com.ca.arcflash.rps.json.model.RPSReplicationExtendsModel;
import com.ca.arcflash.rps.webservice.data.DisabledPlan;
import com.ca.arcflash.rps.webservice.job.RPSRepCommonValue;
import com.ca.arcflash.rps.webservice.scheduler.RPSReplicationInBoundJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSSeedingInBoundJob;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;

import org.apache.log4j.Logger;

/**
 * A single daemon thread that blocks on the native client job shared queue and starts one thread
 * for each inbound job that arrives.
 */
public class RPSReplicationQueueMonitor extends Thread {

	private static final Logger logger = Logger
			.getLogger(RPSReplicationQueueMonitor.class);
	private static RPSReplicationQueueMonitor instance = null;
	private long handle;

	@Override
	public void run() {
		RPSNativeFacade facade = RPSCommonService.getInstance()
				.getRPSNativeFacade();
		// The handle is created on this thread, so it stays 0 until the thread reaches this line.
		handle = facade.rpsCreateClientJobSharedQueue();
		while (true)
		{
			try
			{
				JRPSJobInfo jRpsJobInfo = new JRPSJobInfo();
				// Blocks until a client job arrives; jRpsJobInfo is passed in for the native call
				// to fill.
				boolean bResult = facade
						.rpsWaitForNewClientJobArrival(handle, jRpsJobInfo);
				//check plan is paused or node should not in the plan
				if(isPlanPaused(jRpsJobInfo))
				{
					logger.info("Replication in bound job failed because of plan is paused "+jRpsJobInfo.getJobId());
					// A paused plan or node makes the sender stop the job, and it is never started
					// here. Manual jobs are not treated as paused; see isPlanPaused.
					facade.rpsSendClientJobStopCmdOnJobArrival(jRpsJobInfo, RPSRepCommonValue.RPSRepStopReason_PLAN_IS_PAUSED);
					continue;
				}
				
				if (bResult)
				{
					logger.info("Replication in bound job start ID:" + jRpsJobInfo.getJobId());
					startRPSReplicationInBoundJob(jRpsJobInfo);
				}
			}
			catch(Throwable t)
			{
				// Any failure is logged and the loop goes back to waiting, so one bad job does not
				// end the monitor.
				logger.error(t.getMessage(), t);
			}
		}
	}

	/**
	 * Synchronized so repeated calls start at most one monitor; later calls only log.
	 */
	public static synchronized void startReplicationQueueMonitor() {
		if (instance != null) {
			logger.info("RPS Replication job shared queue monitor have already started");
		} else {
			instance = new RPSReplicationQueueMonitor();
			// Daemon, so the endless wait loop does not keep the JVM alive.
			instance.setDaemon(true);
			instance.start();
			logger.info("RPS Replication job shared queue monitor stated");
		}
	}

	/**
	 * Destroys the native queue only. The thread keeps running and instance is kept, so a later
	 * start call will not create a new monitor.
	 */
	public static synchronized void cleanReplicationQueue() {
		if (instance != null) {
			RPSCommonService.getInstance().getRPSNativeFacade().rpsDestroyClientJobSharedQueue(instance.handle);
		}
	}

	private void startRPSReplicationInBoundJob(JRPSJobInfo jRpsJobInfo) {
		RPSReplicationExtendsModel model = JsonUtil.getObjFromString(jRpsJobInfo.getExtendsInfo(),
				RPSReplicationExtendsModel.class);
		RPSReplicationInBoundJob inBoundJob = null;
		// A parsed model with a job type other than 22 gets a seeding job. A null model or type 22
		// gets a plain replication job.
		if (model != null && model.getJobType() != 22L){
			inBoundJob = new RPSSeedingInBoundJob(jRpsJobInfo,model);
		}else{
			inBoundJob = new RPSReplicationInBoundJob(jRpsJobInfo,model);	
		}
		// Each inbound job runs on its own thread, so the monitor returns to waiting at once.
		Thread t = new Thread(inBoundJob);
		t.start();
	}
	
	private boolean isPlanPaused(JRPSJobInfo jRpsJobInfo)
	{
		RPSReplicationExtendsModel model = JsonUtil.getObjFromString(jRpsJobInfo.getExtendsInfo(),
				RPSReplicationExtendsModel.class);
		if(isPlanPaused(model.getTargetPolicyUUID(), jRpsJobInfo.getD2duuid())&&!model.isManual())
			return true;
		return false;
	}
	
	/**
	 * Paused means the whole plan is disabled or this client is among its disabled nodes. A plan
	 * with no entry is not paused.
	 */
	private boolean isPlanPaused(String policyID, String clientUUID) {
		// has paused plan?
		if (DisabledPlan.getInstance().get(policyID) == null) {
			return false;
		}
		// whether plan is paused
		if (DisabledPlan.getInstance().get(policyID).isDisablePlan()) {
			return true;
		} else if (DisabledPlan.getInstance().get(policyID).getDisabledNodes() != null &&
				DisabledPlan.getInstance().get(policyID).getDisabledNodes()
				.contains(clientUUID)) {
			//whether node is paused
			return true;
		}
		return false;
	}

}
