/*
 * Submits seeding jobs for a policy's clients, each as an immediately fired Quartz job running
 * RPSSeedingOutBoundJob on a scheduler owned by this singleton. The public submitSeedingJob first
 * checks the source and replication-target data store states. When seeding from a share, it also
 * rejects password-protected sessions going into an unencrypted target. It then records every
 * client UUID under the policy in a job queue and schedules one job per item, dropping from the
 * queue any item whose scheduling fails. removeJob takes entries out again and isAllJobDone
 * reports when a policy has none left, while getRecoveryPointList separately resolves a client's
 * backup in a data store and reads its session group.
 */
package com.ca.arcflash.rps.webservice.service;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.common.RPSRole;
import com.ca.arcflash.rps.common.RPSSessionGroup;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreUtil;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.replication.MigrationRPItem;
import com.ca.arcflash.rps.webservice.replication.SeedingItem;
import com.ca.arcflash.rps.webservice.replication.SeedingJobParameter;
import com.ca.arcflash.rps.webservice.scheduler.RPSSeedingOutBoundJob;
import com.ca.arcflash.rps.webservice.scheduler.ScheduleUtils;
import com.ca.arcflash.service.common.FlashSwitch;
import com.ca.arcflash.service.common.FlashSwitchDefine;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.restore.BackupD2D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.triggers.SimpleTriggerImpl;

public class RPSSeedingService {
	/**
	 * Built when the class loads, so the scheduler is created and started at that point.
	 */
	private static final RPSSeedingService instance = new RPSSeedingService();

	private static final String RPS_SEEDING_JOB_PREFIX = "RPSSeeding";
	private static final String RPS_SEEDING_IMMEDIATELY_SUFFIX = "immediately";
	private static final String RPS_SEEDING_JOB_GROUP = "SeedingJobGroup";
	private static final Logger logger = Logger
			.getLogger(RPSSeedingService.class);

	/**
	 * Stays null if the constructor's scheduler setup throws; that exception is only printed.
	 */
	private Scheduler scheduler = null;
	

	/**
	 * hashmap should be policyUUID, List<d2duuid>
	 */
	private HashMap<String, List<String>> rpsSeedingJobQueue;

	private RPSSeedingService() {
		rpsSeedingJobQueue  = new HashMap<String, List<String>>();
		try {
			Properties properties = getProperties();
			scheduler = new StdSchedulerFactory(properties).getScheduler();
			scheduler.start();
			
			// Adds the started scheduler to RPSBaseJobService.schedulerList, the static list
			// shared with the other job services.
			RPSBaseJobService.schedulerList.add(scheduler);
		} catch (SchedulerException e) {
			e.printStackTrace();
		}
	}

	private static Properties getProperties() {
		// The Quartz properties come from a shared template keyed by this scheduler's name.
		return RPSCommonUtil.getJobPropertiesTemplate("RPSSeedingQuartzScheduler");
	}
	
	public static RPSSeedingService getInstance() {
		return instance;
	}

	/**
	 * Returns -1 only for a null parameter and 0 otherwise, even when some items fail to schedule.
	 * A null item list does nothing and returns 0. A failed data store or encryption check
	 * surfaces as a ServiceException before anything is queued.
	 */
	public long submitSeedingJob(SeedingJobParameter param)
			throws ServiceException {
		if (param == null)
			return -1;
		List<SeedingItem> seedingItems = param.getItems();
		if (seedingItems != null) {

			DataStoreSettingInfo dsInfo = RPSPolicyManager.getInstance()
					.getDataStore4Policy(param.getPolicyUUID());

			//check the datastore status
			detectDataStoreStatus(param.getPolicyUUID(),
					seedingItems.isEmpty() ? false : seedingItems.get(0)
							.isbSeedingFromShare());

			//if seeding from file share into a non encrypted datastore, reject sessions that have a password.
			if (!seedingItems.isEmpty() && seedingItems.get(0).isbSeedingFromShare()) {

				
				// Uses the same target lookup as job submission; it yields an empty string if the
				// policy or its target data store can't be found.
				String targetDsID = getTargetDataStoreUUIDFromMigration(param.getPolicyUUID()); 
				DataStoreSettingInfo[] dsInfos = RPSDataStoreManager.getInstance().getDataStoreInstance(targetDsID);
				// When the first instance's encryption flag is 0, every item's recovery points are
				// checked, and a single non-empty session password rejects the whole request.
				if(dsInfos != null && dsInfos[0].getEnableEncryption()==0)
				{
					for(SeedingItem item: seedingItems)
					{
						for(MigrationRPItem rpItem : item.getMigrationRPInfo())
						{
							if(!StringUtil.isEmptyOrNull(rpItem.getSessionPwd()))
							{
								throw new ServiceException(FlashServiceErrorCode.RPS_SEEDING_TARGET_NON_ENCRYPT, 
										new Object[]{dsInfos[0].getDisplayName(), item.getClientName()});
							}
						}
					}
				}
			}

			// The whole list is queued before any job is scheduled, and each failed submission is
			// then taken back out with removeJob.
			addToJobQueue(param.getPolicyUUID(), seedingItems);

			for (SeedingItem item : seedingItems) {
				// dsInfo comes from getDataStore4Policy above. The pool size falls back to the
				// registry default when getMaxRunningNodes() is 0 or less.
				long ret = submitSeedingJob(param.getPolicyUUID(),
						dsInfo.getDatastore_name(),
						getSeedingPoolSize(param.getMaxRunningNodes()), item);

				if (ret != 0) {
					// submit failed, remove it from job queue.
					removeJob(param.getPolicyUUID(), item.getClientUUID());
				}
			}

		}

		return 0;
	}

	/**
	 * Resolves the replication target policy from the source policy's replication settings. It
	 * then checks the source data store with job type 43, skipped when seeding from a share, and
	 * the target data store with job type 44. Either check throws on a blocking status.
	 */
	private void detectDataStoreStatus(String policyUUID, boolean isSeedingFromShare) throws ServiceException
			 {
		RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(
				policyUUID);
		String targetPolicyUUID = policy.getRpsSettings()
				.getRpsReplicationSettings().getReplicationPolicySettings()
				.getUuid();
		RPSPolicy targetPolicy = RPSPolicyManager.getInstance().getRPSPolicy(
				targetPolicyUUID);

		String srcDsUUID = policy.getRpsSettings().getRpsDataStoreSettings()
				.getDataStoreName();
		String targetDsUUID = targetPolicy.getRpsSettings()
				.getRpsDataStoreSettings().getDataStoreName();

		if (!isSeedingFromShare) {
			generateDataStoreStatusException(srcDsUUID, 43L);
		}
		generateDataStoreStatusException(targetDsUUID, 44L);
	}

	/**
	 * Returns normally only when a status is found and RPSCommonUtil.isJobCanRunByDataStoreStatus
	 * accepts its overall status for jobType; only the first status element is read. Otherwise it
	 * throws RPS_SEEDING_DATA_STORE_STOP with the data store's display name and status text. If no
	 * status came back, it uses the raw UUID and an empty status instead.
	 */
	private void generateDataStoreStatusException(String dsUUID, long jobType)
			throws ServiceException {
		DataStoreStatusListElem[] elems = RPSDataStoreManager.getInstance()
				.getDataStoreStatus(dsUUID);
		if (elems != null
				&& RPSCommonUtil.isJobCanRunByDataStoreStatus(elems[0]
						.getDataStoreStatus().getOverallStatus(), jobType))
			return;

		else {
			String dsName = dsUUID;
			if (elems != null)
				dsName = elems[0].getDataStoreSetting().getDisplayName();
			throw new ServiceException(
					FlashServiceErrorCode.RPS_SEEDING_DATA_STORE_STOP,
					new Object[] {
							dsName,
							elems != null ? RPSDataStoreUtil
									.convertDataStoreStatus2String(elems[0]
											.getDataStoreStatus()
											.getOverallStatus()) : "" });
		}
	}

	/**
	 * Example: 0 or -1 reads the JumpStartConCurrencyCount switch, which defaults to 4, while 6 is
	 * returned as 6.
	 */
	private int getSeedingPoolSize(int maxPoolSize) {
		if (maxPoolSize <= 0) {
			int defaultValue = 4;
			return FlashSwitch.getSwitchIntFromReg("JumpStartConCurrencyCount",
					defaultValue,
					FlashSwitchDefine.RPSJumpStartModule.SWT_RPS_JUMP_START_MODULE);
		}

		return maxPoolSize;
	}

	/**
	 * The trigger fires immediately, and the trigger and job share one name and group. The name is
	 * built from the client and local server names and UUIDs, so submitting again for the same
	 * pair reuses it. Quartz then rejects it with a SchedulerException, which is printed, and -1
	 * is returned. -1 also comes back for non-share seeding when the policy has no data store.
	 */
	private long submitSeedingJob(String policyUUID, String dataStoreUUID,
			int poolSize, SeedingItem item) {
		SimpleTriggerImpl trigger = ScheduleUtils.makeImmediateTrigger(0, 0L);
		RPSRole role = RPSCommonFunction.getInstance().GetRPSRole();
		RPSD2DServerInfo info = role.getLocalServerInfo();

		String clientUUID = item.getClientUUID();
		// A share-based item may lack a client UUID; one is then derived from the share folder
		// path so that the job name and data map still get a UUID.
		if(item.isbSeedingFromShare() && clientUUID ==null)
		{
			clientUUID = RPSCommonUtil.getUUIDfromString(item.getSrcShareFolderPath());
		}

		String jobName = RPSCommonUtil.getJobName(RPS_SEEDING_JOB_PREFIX,
				item.getClientName(), clientUUID, info.getClientName(),
				info.getClientUUID(), RPS_SEEDING_IMMEDIATELY_SUFFIX);
		trigger.setGroup(RPS_SEEDING_JOB_GROUP);
		trigger.setName(jobName);
		JobDetail jobDetail = new JobDetailImpl(jobName, RPS_SEEDING_JOB_GROUP,
				RPSSeedingOutBoundJob.class);

		JobDataMap dataMap = jobDetail.getJobDataMap();
		// These entries travel with the JobDetail and reach RPSSeedingOutBoundJob through the job
		// execution context.
		dataMap.put(RPSBaseJobService.JOB_ID, new Long(-1));
		dataMap.put(RPSBaseJobService.RPS_POLICY_ID, policyUUID);
		dataMap.put(RPSBaseJobService.D2D_SERVER_NAME, item.getClientName());
		dataMap.put(RPSBaseJobService.D2D_SERVER_UUID, clientUUID);
		dataMap.put(RPSBaseJobService.RPS_SERVER_NAME, info.getClientName());
		dataMap.put(RPSBaseJobService.RPS_SERVER_UUID, info.getClientUUID());
		dataMap.put(RPSBaseJobService.POOL_THREAD_SIZE, poolSize);
		if (item.isbSeedingFromShare()) {
			dataMap.put(RPSBaseJobService.TAG_BOOLEAN_IS_MIGRATE_FROM_SHARE, true);
			dataMap.put(RPSBaseJobService.TAG_STR_SRC_SHARE_PATH, item.getSrcShareFolderPath());
			dataMap.put(RPSBaseJobService.TAG_STR_SRC_SHARE_USER, item.getShareFolderUserName());
			dataMap.put(RPSBaseJobService.TAG_STR_SRC_SHARE_PWD, item.getShareFolderPassword());
			dataMap.put(RPSBaseJobService.TAG_OBJ_RPI, item.getMigrationRPInfo());
			// Looked up again for each item; an empty string is stored when the target policy or
			// its data store can't be resolved.
			dataMap.put(RPSBaseJobService.TAG_STR_TARGET_DSUUID,getTargetDataStoreUUIDFromMigration( policyUUID));
		} else {
			dataMap.put(RPSBaseJobService.TAG_BOOLEAN_IS_MIGRATE_FROM_SHARE, false);

			// For non-share seeding, the source data store's UUID and display name go into the
			// map; without a data store the job is not scheduled.
			DataStoreSettingInfo dsInfo = RPSPolicyManager.getInstance()
					.getDataStore4Policy(policyUUID);
			if (dsInfo == null) {
				logger.error("can't get data store with policy : " + policyUUID);
				return -1;
			}

			dataMap.put(RPSBaseJobService.RPS_DATA_STORE_UUID, dsInfo.getDatastore_name());
			dataMap.put(RPSBaseJobService.RPS_DATA_STORE_NAME, dsInfo.getDisplayName());
		}

		dataMap.put(RPSBaseJobService.JOB_FLAG, 1L);

		try {
			scheduler.scheduleJob(jobDetail, trigger);
		} catch (SchedulerException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * Follows the source policy's replication settings to the target policy and returns its data
	 * store's name field, which callers use as the target data store UUID. After logging, it
	 * returns an empty string when the policy lookup fails, the policy has no replication
	 * settings, or the target has no data store.
	 */
	private String getTargetDataStoreUUIDFromMigration(String policyUUID) {
		RPSPolicy policy = null;
		try {
			policy = RPSPolicyManager.getInstance().getRPSPolicy(policyUUID);
		} catch (ServiceException e) {
			logger.error("get policy error :  " + policyUUID, e);
		}
		
		if (policy==null || policy.getRpsSettings().getRpsReplicationSettings() == null) {
			logger.error("Source policy is incorrect");
			return "";
		}
		
		DataStoreSettingInfo targetDS = RPSPolicyManager.getInstance()
				.getDataStore4Policy(
						policy.getRpsSettings().getRpsReplicationSettings()
								.getReplicationPolicySettings().getUuid());
		if (targetDS == null) {
			logger.error("targetDS is null");
			return "";
		}
		return targetDS.getDatastore_name();
	}

	/**
	 * shutdown(true) returns only after executing jobs complete. The loop walks trigger group
	 * names but looks up job keys by job group, and these match here because each seeding trigger
	 * and its job share SeedingJobGroup. Any Throwable is logged, not rethrown.
	 */
	public void stopJobScheduler() {
		if (scheduler != null) {
			try {
			  logger.info("Shutdown rps Seeding Service scheduler");
              scheduler.shutdown(true);
              for (String group: scheduler.getTriggerGroupNames()) {
                  for(final JobKey jobKey : scheduler.getJobKeys(GroupMatcher.<JobKey>jobGroupEquals(group))) {
                      scheduler.interrupt(jobKey);
                  }
              }
            }
			catch (Throwable e) {
	              logger.error("Failed to shutdown rps Seeding Service scheduler", e);
	            }
		}
	}

	/**
	 * Returns null when it can't find the data store instance, its registered client list, or a
	 * client whose UUID matches d2duuid ignoring case. The session group is read from the data
	 * store's store path with the backup's host destination appended, using the stored user and
	 * the decrypted password. It is treated as deduplicated when getEnableGDD() is 1.
	 */
	public RPSSessionGroup getRecoveryPointList(String dataStoreID,
			String d2duuid, String d2dName) {
		DataStoreSettingInfo[] dsInfos = RPSDataStoreManager.getInstance()
				.getDataStoreInstance(dataStoreID);
		if (dsInfos == null) {
			logger.error("can't get data store instance by data store "
					+ dataStoreID);
			return null;
		}

		List<BackupD2D> d2ds = null;
		try {
			d2ds = RPSCommonService.getInstance().getRegistedClientList(
					dataStoreID);
		} catch (ServiceException e) {
			logger.error(e);
		}

		if (d2ds == null) {
			logger.error("Can't get d2d list from data store : " + dataStoreID);
			return null;
		}

		List<BackupD2D> findD2Ds = new ArrayList<BackupD2D>();

		BackupD2D d2d = null;
		for (BackupD2D d : d2ds) {
			if (d.getClientUUID().equalsIgnoreCase(d2duuid))
				findD2Ds.add(d);
		}

		if (findD2Ds.isEmpty()) {
			logger.error("Can't find backup d2d " + d2duuid + " in data store : " + dataStoreID);
			return null;
		}

		// Example: two entries for UUID abc with host names srv1 and srv2, and a d2dName of SRV2,
		// give the srv2 entry, since the host name match ignores case.
		if (findD2Ds.size() > 1) {
			logger.info("Find multiple backup d2d. try filter it with d2dname "
					+ d2dName);
			d2d = findBackupD2Ds(findD2Ds, d2dName);
		} else
			d2d = findD2Ds.get(0);

		String destination = RPSCommonUtil.appendHostNameToDestination(
				dsInfos[0].getDSCommSetting().getStorePath(),
				d2d.getFullBackupDestination());
		boolean isDedupe = dsInfos[0].getEnableGDD() == 1;
		return RPSCommonUtil.getSessionGroup(destination, dsInfos[0].getDSCommSetting().getUser(),
				RPSCommonUtil.decryptStr(dsInfos[0].getDSCommSetting().getPassword()), d2dName, isDedupe);

	}

	/**
	 * Falls back to the first candidate when no host name matches, so a non-empty list always
	 * yields a backup.
	 */
	private BackupD2D findBackupD2Ds(List<BackupD2D> findD2Ds, String d2dName) {
		for (BackupD2D d2d : findD2Ds) {
			if (d2d.getHostname().equalsIgnoreCase(d2dName)) {
				// find the backup d2d
				logger.info("Find backup d2d with d2d name " + d2dName);
				return d2d;
			}
		}

		// we still can not find backup d2d with d2dname, return first one
		logger.info("Can not find backup d2d with d2d name and return the first one.");
		return findD2Ds.get(0);
	}

	/**
	 * Replaces the queued entries of this policy. Duplicate and null client UUIDs are kept as given.
	 */
	public void addToJobQueue(String policyUUID, List<SeedingItem> seedingItems) {
		List<String> d2dList = new ArrayList<String>();
		for (SeedingItem item: seedingItems) {
			d2dList.add(item.getClientUUID());
		}
		
		
		// put replaces any earlier list for this policy, so clients still pending from a previous
		// submission are no longer tracked.
		rpsSeedingJobQueue.put(policyUUID, d2dList);
	}
	
	/**
	 * True both when the policy was never queued and when removeJob has emptied its list.
	 */
	public boolean isAllJobDone(String policyUUID) {
		List<String> d2dList = rpsSeedingJobQueue.get(policyUUID);
		if (d2dList == null || d2dList.isEmpty()) {
			return true;
		} else
			return false;
	}
	
	/**
	 * List.remove drops only the first matching entry. So if a UUID was queued twice, one removal
	 * leaves one copy behind and the policy is not done. Emptying the list also removes the policy
	 * key, and unknown policies are ignored.
	 */
	public void removeJob(String policyUUID, String d2dUUID) {
		List<String> d2dList = rpsSeedingJobQueue.get(policyUUID);
		if (d2dList != null) {
			d2dList.remove(d2dUUID);
			if (d2dList.isEmpty())
				rpsSeedingJobQueue.remove(policyUUID);
		}
	}
}
