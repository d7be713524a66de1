/*
 * Static helpers for replication jobs: they detect inbound replication jobs and build thread pool
 * contexts sized from the target data store's max node count. They also check whether a policy
 * carries MSP replication settings, fetch and decrypt the destination policy over the remote RPS
 * web service, and decide whether two RPS versions are compatible. Bad or missing input is logged
 * and returned as null, false or an error code. An unparsable version number is the exception: it
 * is not caught.
 */
package com.ca.arcflash.rps.webservice.replication;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.webservice.RPSWebServiceClientProxy;
import com.ca.arcflash.rps.webservice.data.RPSThreadPoolContext;
import com.ca.arcflash.rps.webservice.data.RPSVersionInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.data.policy.RPSReplicationSettings;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.job.RPSRepCommonValue;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.scheduler.AbstractRPSJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSReplicationInBoundJob;

import org.apache.log4j.Logger;

public class RPSReplicationUtil {
	
	private static final Logger logger = Logger.getLogger(RPSReplicationUtil.class);
	
	public static final int REPLICATION_STATUS_UNKNOW = 0;
	
	public static final int REPLICATION_STATUS_WAITING = 1;
	
	public static final int REPLICATION_STATUS_RUNNING = 2;
	
	/**
	 * Returns true only for RPSReplicationInBoundJob or its subclasses; null gives false.
	 */
	public static boolean isRPSReplicationInJob(AbstractRPSJob rpsJob){
		if(rpsJob == null){return false;}
		if(rpsJob instanceof RPSReplicationInBoundJob){
			return true;
		}
		return false;
	}

	/**
	 * Returns null when the policy, its RPS settings or its replication settings are missing.
	 * Otherwise the pool UUID is the data store name and the pool is fixed-size at the store's max
	 * node count, falling back to 10.
	 */
	public static RPSThreadPoolContext getRPSThreadPoolContext(RPSPolicy localPolicy){
		if(localPolicy == null || 
				localPolicy.getRpsSettings() == null ||
				localPolicy.getRpsSettings().getRpsReplicationSettings() == null){
			logger.error("RPSPolicy setting is not invalid. Policy, rpssetting or rpsreplicationsetting is null ");
			return null;
		}
		RPSThreadPoolContext context = new RPSThreadPoolContext();
		context.setUuid(getRPSThreadPoolUUID(localPolicy));
		// getRPSThreadPoolContextRevRep sets the same job type, so both kinds of context carry one
		// value.
		context.setJobType(22L);
		// default setting
		int localDataStoreMaxNodeCount = 0;
		// The policy is decrypted before the store lookup. A failure in either leaves the count at
		// 0, which setLocalDataStoreMaxCount turns into 10.
		try {
			RPSPolicyManager.decryptPolicy(localPolicy);
			localDataStoreMaxNodeCount = getLocalDataStoreMaxNodeCount(localPolicy);
			setLocalDataStoreMaxCount(context, localDataStoreMaxNodeCount);
		} catch (Exception e) {
			logger.error(e);
			setLocalDataStoreMaxCount(context, localDataStoreMaxNodeCount);
		}
		return context;
	}

	/**
	 * An empty ID yields null. Otherwise the policy ID itself is the pool UUID, and the pool is
	 * fixed at 50 threads with no data store lookup.
	 */
	public static RPSThreadPoolContext getRPSThreadPoolContextRevRep(String policyID){
		if(policyID.isEmpty()){
			logger.error("reverse rep policy ID is NULL.");
			return null;
		}
		RPSThreadPoolContext context = new RPSThreadPoolContext();
		context.setUuid(policyID);
		context.setJobType(22L);

		int localDataStoreMaxNodeCount = 50; //default is 50
		setLocalDataStoreMaxCount(context, localDataStoreMaxNodeCount);
		return context;
	}

	
	/**
	 * Core and maximum sizes are set equal, so the pool neither grows nor shrinks. A count below 1
	 * becomes 10: for example 0 gives 10, -3 gives 10, and 50 stays 50.
	 */
	private static void setLocalDataStoreMaxCount(RPSThreadPoolContext context, int localDataStoreMaxNodeCount){
		context.setRegular(false);
		if(localDataStoreMaxNodeCount < 1){
			localDataStoreMaxNodeCount = 10;
		}
		context.setCorePoolSize(localDataStoreMaxNodeCount);
		context.setMaximumPoolSize(localDataStoreMaxNodeCount);
	}
	
	/**
	 * Looks up the store by name and uses only the first returned entry. It returns 0 when no
	 * entry is found, and callers map that 0 to 10.
	 */
	public static int getLocalDataStoreMaxNodeCount(RPSPolicy localPolicy){
		String storeName = localPolicy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName();
		DataStoreSettingInfo[] infos = RPSDataStoreManager.getInstance().getDataStoreInstance(storeName);
		if(infos == null || infos.length == 0){
			logger.error("can't get data store. DataStoreUUID : " + storeName);
			return 0;
		}
		return infos[0].getMaxNodeCount();
	}
	
	/**
	 * Pools are keyed by data store name, so policies on the same store get contexts with the same
	 * UUID.
	 */
	public static String getRPSThreadPoolUUID(RPSPolicy localPolicy){
		return localPolicy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName();
	}
	
	/**
	 * True only when MSP replication settings are present; incomplete policies are logged and give
	 * false.
	 */
	public static boolean isMSPReplication(RPSPolicy localPolicy){
		if(localPolicy == null || 
				localPolicy.getRpsSettings() == null ||
				localPolicy.getRpsSettings().getRpsReplicationSettings() == null){
			logger.error("RPSPolicy setting is not invalid. Policy, rpssetting or rpsreplicationsetting is null ");
			return false;
		}
		if(localPolicy.getRpsSettings().getRpsReplicationSettings().getMspReplicationSettings() != null){
			return true;
		}
		return false;
	}
	
	/**
	 * It validates and decrypts the local policy, then connects using its replication settings. It
	 * then asks the remote RPS for the policy with the replication policy UUID and decrypts the
	 * first result. Any failure along the way returns null.
	 */
	public static RPSPolicy getRemoteRPSPolicy(RPSPolicy localPolicy){
		if(localPolicy == null || 
				localPolicy.getRpsSettings() == null ||
				localPolicy.getRpsSettings().getRpsReplicationSettings() == null){
			logger.error("RPSPolicy setting is not invalid. Policy, rpssetting or rpsreplicationsetting is null ");
			return null;
		}
		try {
			RPSPolicyManager.decryptPolicy(localPolicy);
			RPSReplicationSettings rpsReplicationSettings = localPolicy.getRpsSettings().getRpsReplicationSettings();
			RPSWebServiceClientProxy client = RPSCommonUtil.connectToRemoteRPSBySetting(rpsReplicationSettings);
			if (client == null) {
				logger.error("Replication job cannot connect to remote host: " + rpsReplicationSettings.getHostName());
				return null;
			}
			// GET DESTINATION RPS POLICY
			RPSPolicy[] destRPSPolicy = null;
			// A failed remote call is only logged here, so it falls into the empty-result check
			// below.
			try {
				destRPSPolicy = client.getServiceForRPS().getRPSPolicy(
						rpsReplicationSettings.getReplicationPolicySettings().getUuid());
			} catch (Exception e) {
				logger.error(e);
			}
			if (destRPSPolicy == null || destRPSPolicy.length == 0) { // can't get remote policy
				logger.error("remote rps policy is null. PolicyUUID : " + rpsReplicationSettings.getReplicationPolicySettings().getUuid());
				return null;
			}
			// decrypt policy
			RPSPolicy remotePolicy = destRPSPolicy[0];
			RPSPolicyManager.decryptPolicy(remotePolicy);
			return remotePolicy;
		} catch (Exception e) {
			logger.error(e);
			return null;
		}
	}
	
	// -1 means source rps version is higher than target rps version
	// 0 means source rps version equal or lower than target rps version
	// -2 means invalid rps version
	public static int checkRPSVersion(RPSVersionInfo sourceRPSVersion,
			RPSVersionInfo targetRPSVersion) {
		if (sourceRPSVersion==null || targetRPSVersion==null
				|| StringUtil.isEmptyOrNull(sourceRPSVersion.getMajorVersion())
				|| StringUtil.isEmptyOrNull(targetRPSVersion.getMajorVersion())
				|| StringUtil.isEmptyOrNull(sourceRPSVersion.getMinorVersion())
				|| StringUtil.isEmptyOrNull(targetRPSVersion.getMinorVersion())
				|| StringUtil.isEmptyOrNull(sourceRPSVersion.getBuildNumber())
				|| StringUtil.isEmptyOrNull(targetRPSVersion.getBuildNumber())) {
			return RPSRepCommonValue.RPSVERSION_ERROR;
		}
		
		// Integer.valueOf throws NumberFormatException on non-numeric text, and this method does
		// not catch it.
		int sourceMajorNum = Integer.valueOf(sourceRPSVersion.getMajorVersion());
		int targetMajorNum = Integer.valueOf(targetRPSVersion.getMajorVersion());
		// A newer target major version passes whatever the minor version, e.g. source 7.3 and
		// target 8.0.
		if (targetMajorNum > sourceMajorNum) {
			return RPSRepCommonValue.RPSVERSION_COMPARE_SUCCESS;
		} else if (targetMajorNum == sourceMajorNum) {
			int sourceMinorNum = Integer.valueOf(sourceRPSVersion.getMinorVersion());
			int targetMinorNum = Integer.valueOf(targetRPSVersion.getMinorVersion());
			if (targetMinorNum > sourceMinorNum) {
				return RPSRepCommonValue.RPSVERSION_COMPARE_SUCCESS;
			} else if (targetMinorNum == sourceMinorNum) {
				// same major and minor version: build number is not compared
				return RPSRepCommonValue.RPSVERSION_COMPARE_SUCCESS;
			}
		}else{
			// an older target major version is still accepted from 6.5 update 4 on
			int targetMinorNum = Integer.valueOf(targetRPSVersion.getMinorVersion());
			// The update number is parsed only on this branch. For example, source 7.0 with target
			// 6.5 update 4 passes, and with update 3 it fails.
			int targetUpdateNum = Integer.valueOf(targetRPSVersion.getUpdateNumber());
			if(targetMajorNum == 6 && targetMinorNum == 5 && targetUpdateNum >=4){
				return RPSRepCommonValue.RPSVERSION_COMPARE_SUCCESS;
			}
		}
		
		// Reached when the major versions match but the target minor is lower (source 7.1, target
		// 7.0), or when an older target major is not 6.5 update 4 or later.
		return RPSRepCommonValue.RPSVERSION_COMPARE_FAILED;
	}
	
}
