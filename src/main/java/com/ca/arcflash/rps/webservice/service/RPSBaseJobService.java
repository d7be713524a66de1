/*
 * Base class for RPS job services that turns each node's plan into Quartz schedules. Every public
 * entry point builds an RPSServiceParameter and funnels it into scheduleJobByParameter. The entry
 * points take a plan id, data store and node UUIDs, an RPSJobScheduler, a manual request, or a
 * restart. scheduleJobByParameter checks pause and enable state, then chooses a simple trigger or
 * an advance schedule, leaving the actual scheduler calls to subclass hooks. createJobDetail fills
 * each job's JobDataMap with the keys declared here, so the job class can read them back. Makeup
 * jobs take their own path, removing the old makeup schedule before creating a new one.
 */
package com.ca.arcflash.rps.webservice.service;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.common.RPSDataStoreInfo;
import com.ca.arcflash.rps.common.RPSSessionGroup;
import com.ca.arcflash.rps.jni.RPSNativeFacade;
import com.ca.arcflash.rps.webservice.data.DisabledPlan;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.scheduler.RPSJobScheduler;
import com.ca.arcflash.rps.webservice.scheduler.ScheduleUtils;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.backup.RetryPolicy;
import com.ca.arcflash.webservice.data.merge.MergeAPISource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.triggers.AbstractTrigger;
import org.quartz.impl.triggers.SimpleTriggerImpl;

/**
 * Subclasses supply the job class, the settings read from a plan, and the add and remove
 * operations on the scheduler; this class only decides which of those hooks to call and in what
 * order.
 */
public abstract class RPSBaseJobService implements Observer {
	private static final Logger logger = Logger
			.getLogger(RPSBaseJobService.class);
	/**
	 * Keys under which createJobDetail stores the plan id and the node, server and data store
	 * identity in each job's JobDataMap; the job class must read them back under exactly these
	 * names.
	 */
	public static final String RPS_POLICY_ID = "RPSPolicyId";
	public static final String D2D_SERVER_NAME = "D2DName";
	public static final String RPS_SERVER_NAME = "RPSName";
	public static final String D2D_SERVER_UUID = "ClientUUID";
	public static final String RPS_SERVER_UUID = "ServerUUID";
	public static final String RPS_DATA_STORE_UUID = "RPSDataStoreUUID";
	public static final String RPS_DATA_STORE_NAME = "RPSDataStoreName";
	public static final String POOL_THREAD_SIZE = "maximumPoolSize";
	public static final String RPS_MERGE_CUSTOMIZE = "RPS_MERGE_CUSTOMIZE";

	/**
	 * Stored as a Boolean, true only for jobs that came through scheduleManualJob.
	 */
	public static final String FLAG_ISMANUAL = "isManual";

	public static final String JOB_ID = "JobId";

	/**
	 * Holds the jobFlag long that the subclass passes to createJobDetail.
	 */
	public static final String JOB_FLAG = "JobFlag";

	public static final String TAG_BOOLEAN_IS_MIGRATE_FROM_SHARE = "isMigrateFromShare";
	public static final String TAG_STR_TARGET_DSUUID = "TargetDataStoreUUID";
	public static final String TAG_STR_SRC_SHARE_PATH = "SrcSharePath";
	public static final String TAG_STR_SRC_SHARE_USER = "SrcShareUser";
	public static final String TAG_STR_SRC_SHARE_PWD = "SrcSharePassword";
	public static final String TAG_OBJ_RPI = "RecoveryPointItem";


	/**
	 * Static, so it is fetched once when the class is initialised and shared by every subclass.
	 */
	protected static RPSNativeFacade facade = RPSCommonService.getInstance().getRPSNativeFacade();

	/**
	 * Shared by all subclasses; shutDownScheduler shuts down each scheduler held here, and nothing
	 * in this class adds to it.
	 */
	protected static List<Scheduler> schedulerList = new ArrayList<Scheduler>();

	/**
	 * A null return means no trigger: createTrigger then returns null and scheduleJobByParameter
	 * creates no schedule.
	 */
	protected abstract RPSJobScheduleSetting createJobScheduleSetting(
			RPSPolicy rpsPolicy);

	protected abstract boolean isJobEnable(RPSPolicy rpsPolicy);

	protected abstract boolean hasAdvanceSchedule(RPSPolicy rpsPolicy);

	/**
	 * Called before every regular reschedule that is not triggered by a job, so the old schedule
	 * does not stay alongside the new one.
	 */
	protected abstract void removeJobSchedule(RPSServiceParameter parameter);

	protected abstract void createSchedule(RPSServiceParameter parameter)
			throws SchedulerException;

	/**
	 * Used only for regular runs whose plan reports an advance schedule through
	 * hasAdvanceSchedule.
	 */
	protected abstract AdvanceSchedule getAdvanceSchedule(RPSPolicy rpsPolicy);

	protected abstract void createAdvanceSchedule(
			RPSServiceParameter parameter, final AdvanceSchedule advanceSchedule)
			throws SchedulerException;

	protected abstract void createMakeupJobSchedule(
			RPSServiceParameter parameter) throws Exception;

	protected abstract RetryPolicy getRetryPolicy(
			final RPSServiceParameter parameter);

	protected abstract SimpleTriggerImpl createMakeupTrigger(String triggerName,
			String triggerGroup, RPSServiceParameter parameter);

	protected abstract void removeMakeupJobSchedule(
			RPSServiceParameter parameter);

	protected abstract Class<? extends Job> getJobClass();

	/**
	 * Stops the default scheduler first, then each scheduler in schedulerList. shutdown(true)
	 * waits for running jobs to finish. A failure on one scheduler is logged and does not stop the
	 * others from shutting down.
	 */
	public static final void shutDownScheduler() {
		try {
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler.shutdown(true);
		} catch (SchedulerException e1) {
			e1.printStackTrace();
		}
		for (Scheduler s : schedulerList) {
			try {
				logger.info("shutdown scheduler " + s.getSchedulerName());
				s.shutdown(true);
			} catch (SchedulerException e) {
				logger.error(e);
			}
		}
	}

	/**
	 * Reschedules regular jobs for every node in every data store. An empty or null policy_id
	 * matches all nodes; otherwise the node's plan UUID must match, ignoring case. One parameter
	 * object is reused, with server, data store and node overwritten before each call.
	 */
	public void scheduleJobByPolicyId(String policy_id) {
		RPSServiceParameter parameter = new RPSServiceParameter();
		parameter.setPolicyId(policy_id);
		parameter.setTriggerByJob(false);
		parameter.setManual(false);
		parameter.setTryAfterRestart(false);
		parameter.setMergeAPISource(MergeAPISource.UNKNOWN);

		List<RPSDataStoreInfo> datastoreList = RPSCommonFunction.getInstance()
				.GetRPSRole().getDataStoreInfoList();
		if (datastoreList != null) {
			for (RPSDataStoreInfo datastore : datastoreList) {
				List<RPSD2DServerInfo> clientList = RPSCommonFunction
						.getInstance().GetRPSRole()
						.getD2DList(datastore.getDataStoreUUID());
				if (clientList != null) {
					for (RPSD2DServerInfo client : clientList) {
						if (!StringUtil.isEmptyOrNull(policy_id)
								&& !policy_id.equalsIgnoreCase(client
										.GetPolicyUUID()))
							continue;

						parameter.setServerInfo(RPSCommonFunction
								.getInstance().GetRPSRole().getLocalServerInfo());
						parameter.setDatastoreInfo(datastore);
						parameter.setClientInfo(client);
						scheduleJobByParameter(parameter);
					}
				}
			}
		}
	}

	/**
	 * Walks the nodes with the same matching rule as scheduleJobByPolicyId, but only removes their
	 * schedules and never creates new ones.
	 */
	public void removeJobByPolicyId(String policy_id) {
		RPSServiceParameter parameter = new RPSServiceParameter();
		parameter.setPolicyId(policy_id);
		parameter.setRemoved(true);

		List<RPSDataStoreInfo> datastoreList = RPSCommonFunction.getInstance()
				.GetRPSRole().getDataStoreInfoList();
		if (datastoreList != null) {
			for (RPSDataStoreInfo datastore : datastoreList) {
				List<RPSD2DServerInfo> clientList = RPSCommonFunction
						.getInstance().GetRPSRole()
						.getD2DList(datastore.getDataStoreUUID());
				if (clientList != null) {
					for (RPSD2DServerInfo client : clientList) {
						if (!StringUtil.isEmptyOrNull(policy_id)
								&& !policy_id.equalsIgnoreCase(client
										.GetPolicyUUID()))
							continue;

						parameter.setServerInfo(RPSCommonFunction
								.getInstance().GetRPSRole().getLocalServerInfo());
						parameter.setDatastoreInfo(datastore);
						parameter.setClientInfo(client);
						removeJobSchedule(parameter);
					}
				}
			}
		}
	}

	/**
	 * Resolves the data store and node from their UUIDs through the RPS role, then schedules a
	 * regular run for that single node.
	 */
	public void scheduleJob(String datastoreuuid, String clientuuid,
			boolean triggerByJob) {
		RPSDataStoreInfo datastoreInfo = RPSCommonFunction
				.getInstance().GetRPSRole()
				.getDataStoreInfoByUUID(datastoreuuid);
		RPSD2DServerInfo clientInfo = RPSCommonFunction.getInstance()
				.GetRPSRole()
				.getD2D(datastoreuuid, clientuuid);
		scheduleJob(datastoreInfo, clientInfo, triggerByJob);
	}

	public void scheduleJob(RPSDataStoreInfo datastoreInfo,
			RPSD2DServerInfo clientInfo, boolean triggerByJob) {
		RPSServiceParameter parameter = new RPSServiceParameter();
		parameter.setServerInfo(RPSCommonFunction.getInstance().GetRPSRole()
				.getLocalServerInfo());
		parameter.setDatastoreInfo(datastoreInfo);
		parameter.setClientInfo(clientInfo);
		parameter.setTriggerByJob(triggerByJob);
		parameter.setManual(false);
		parameter.setTryAfterRestart(false);
		scheduleJobByParameter(parameter);
	}

	/**
	 * Copies data store, node, trigger flag and delay from the RPSJobScheduler. The delay only
	 * takes effect when the schedule type is immediate (0) and the run is triggered by a job.
	 */
	public void scheduleJob(RPSJobScheduler jobScheduler) {
		RPSServiceParameter parameter = new RPSServiceParameter();
		parameter.setServerInfo(RPSCommonFunction.getInstance().GetRPSRole()
				.getLocalServerInfo());
		parameter.setDatastoreInfo(jobScheduler.GetDataStoreInfo());
		parameter.setClientInfo(jobScheduler.GetClientInfo());
		parameter.setTriggerByJob(jobScheduler.GetTriggerByJob());
		parameter.SetJobTriggerDelayInSeconds(jobScheduler.GetDelayInSeconds());
		parameter.setManual(false);
		parameter.setTryAfterRestart(false);
		scheduleJobByParameter(parameter);
	}

	/**
	 * Manual runs skip the removal, pause and enable checks and always go through createTrigger.
	 * The caller's map is merged into the JobDataMap, and a null map becomes empty.
	 */
	public void scheduleManualJob(RPSD2DServerInfo serverInfo,
			RPSDataStoreInfo datastoreInfo, RPSD2DServerInfo clientInfo,
			Map<String, Object> dataMap) {
		RPSServiceParameter parameter = new RPSServiceParameter();
		parameter.setServerInfo(serverInfo);
		parameter.setDatastoreInfo(datastoreInfo);
		parameter.setClientInfo(clientInfo);
		parameter.setManual(true);
		parameter.setTriggerByJob(true); // for immediate job
		parameter
				.setDataMap(dataMap == null ? new HashMap<String, Object>()
						: dataMap);
		scheduleJobByParameter(parameter);
	}

	/**
	 * The central decision point: every scheduling entry point ends here, and the subclass hooks
	 * are reached only from this method.
	 */
	protected void scheduleJobByParameter(RPSServiceParameter parameter) {
		try {
			RPSD2DServerInfo serverInfo = parameter.getServerInfo();
			RPSDataStoreInfo datastoreInfo = parameter.getDatastoreInfo();
			RPSD2DServerInfo clientInfo = parameter.getClientInfo();
			boolean isManual = parameter.isManual();
			boolean triggerByJob = parameter.isTriggerByJob();
			String type = isManual ? "manual " : "";

			logger.info("Begin to schedule " + type + "job. Server = "
					+ serverInfo.GetD2DName() + ", DataStore = "
					+ datastoreInfo.getDataStoreName() + ", Client = "
					+ clientInfo.getClientName() + ", Job : "
					+ getClass().getCanonicalName());
			RPSPolicy rpsPolicy = RPSPolicyManager.getInstance().getRPSPolicy(clientInfo.GetPolicyUUID());
			// For regular runs the old schedule is removed before the pause and enable checks. As
			// a result, a paused plan or a disabled job ends with no schedule at all. A run
			// triggered by a job leaves the existing schedule in place.
			if (!isManual) {
				// remove original schedule
				if (!triggerByJob) {
					removeJobSchedule(parameter);
				}

				if (isScheduleDisabled(rpsPolicy.getId(),
						clientInfo.getClientUUID())) {
					logger.info("Policy: " + rpsPolicy.getName()
							+ " is paused, no need to schedule this job");
					return;
				}

				if (!isJobEnable(rpsPolicy)) {
					logger.info("Job is disabled, no need to schedule it");
					return;
				}
			}

			// Manual and job-triggered runs always use the simple schedule settings; regular runs
			// use the advance schedule whenever the plan has one.
			if (isManual || triggerByJob || !hasAdvanceSchedule(rpsPolicy)) {
				RPSJobScheduleSetting schedulerSetting = createJobScheduleSetting(rpsPolicy);

				AbstractTrigger trigger = createTrigger(schedulerSetting,
						triggerByJob, parameter.GetJobTriggerDelayInSeconds());
				// A null trigger means nothing is scheduled. For example, an hourly setting, or a
				// daily or weekly setting on a job-triggered run, yields null.
				if (trigger != null) {
					parameter.setTrigger(trigger);
					createSchedule(parameter);
				}
			}else{
				AdvanceSchedule advanceSchedule = getAdvanceSchedule(rpsPolicy);
				createAdvanceSchedule(parameter, advanceSchedule);
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * Returns null when triggerByJob is false, so an immediate setting never fires for a regular
	 * run. Manual runs pass true.
	 */
	protected SimpleTriggerImpl createImmediateTrigger(boolean triggerByJob) {
		SimpleTriggerImpl trigger = null;

		if (triggerByJob) {
			trigger = ScheduleUtils.makeImmediateTrigger(0, 0);
		}
		return trigger;
	}

	/**
	 * Follows the same rule as createImmediateTrigger, but the one-off trigger fires after
	 * delayInSeconds instead of at once.
	 */
	protected SimpleTriggerImpl createDelayedTrigger(boolean triggerByJob,
			long delayInSeconds) {
		SimpleTriggerImpl trigger = null;

		if (triggerByJob) {
			trigger = ScheduleUtils.makeDelayedTrigger(0, 0,
					delayInSeconds);
		}
		return trigger;
	}

	/**
	 * Maps the schedule type to a trigger: 0 is immediate or delayed, 1 is hourly and gets no
	 * trigger, 2 is daily, 3 is weekly. Any other value yields null.
	 */
	private AbstractTrigger createTrigger(RPSJobScheduleSetting scheduleSetting,
			boolean triggerByJob, long delayInSeconds) {
		if (scheduleSetting == null) {
			return null;
		}

		AbstractTrigger trigger = null;
		switch (scheduleSetting.getScheduleType()) {
		case 0: // immediately
			// A positive delay, such as 30, gives a delayed trigger; zero or a negative value
			// gives an immediate one.
			if (delayInSeconds > 0) {
				trigger = createDelayedTrigger(triggerByJob, delayInSeconds);
			} else {
				trigger = createImmediateTrigger(triggerByJob);
			}
			break;
		case 1: // hourly, not supported here
			logger.info("trigger not support, don't create any trigger :"
					+ scheduleSetting.getScheduleType());
			break;
		case 2: // daily
			// Daily and weekly triggers are built only for regular runs. The hours and minutes are
			// read from the setting's Date; for example, 22:30 gives makeDailyTrigger(22, 30).
			if (!triggerByJob) {
				Date scheduleDate = scheduleSetting.getDate();
				if (scheduleDate != null) {
					trigger = ScheduleUtils.makeDailyTrigger(
							scheduleDate.getHours(), scheduleDate.getMinutes());
				}
			}
			break;
		case 3: // weekly
			if (!triggerByJob) {
				Date scheduleDate = scheduleSetting.getDate();
				if (scheduleDate != null) {
					// The stored start day is shifted by one before it is passed on, so a start
					// day of 0 is passed as 1.
					trigger = ScheduleUtils.makeWeeklyTrigger(
							scheduleSetting.getStartDayofWeek() + 1,
							scheduleDate.getHours(), scheduleDate.getMinutes());
				}
			}
			break;
		default:
			break;
		}

		logger.info("Create trigger : \n\tType: " + scheduleSetting.getScheduleType()
				+ "\n\t TriggerByJob: " + triggerByJob + "\n\t StartTime: "
				+ scheduleSetting.getStartTime() + "\n\t dayofweek: "
				+ scheduleSetting.getStartDayofWeek());
		return trigger;
	}

	/**
	 * Builds the job from the subclass's job class under the given name and group, then fills its
	 * data map from the parameter.
	 */
	protected JobDetail createJobDetail(String jobname, String jobGroup,
			RPSServiceParameter parameter, long jobFlag) {
		RPSD2DServerInfo serverInfo = parameter.getServerInfo();
		RPSDataStoreInfo datastoreInfo = parameter.getDatastoreInfo();
		RPSD2DServerInfo clientInfo = parameter.getClientInfo();

		JobDetail jobDetail = JobBuilder.newJob(getJobClass())
				.withIdentity(jobname, jobGroup).build();

		JobDataMap dataMap = jobDetail.getJobDataMap();
		dataMap.put(RPS_POLICY_ID, clientInfo.GetPolicyUUID());
		dataMap.put(D2D_SERVER_NAME, clientInfo.getClientName());
		dataMap.put(D2D_SERVER_UUID, clientInfo.getClientUUID());
		dataMap.put(RPS_SERVER_NAME, serverInfo.GetD2DName());
		dataMap.put(RPS_SERVER_UUID, serverInfo.getClientUUID());
		dataMap.put(RPS_DATA_STORE_UUID, datastoreInfo.getDataStoreUUID());
		dataMap.put(RPS_DATA_STORE_NAME, datastoreInfo.getDataStoreName());
		dataMap.put(JOB_FLAG, jobFlag);
		dataMap.put(FLAG_ISMANUAL, parameter.isManual());
		// Every job starts with a job id of -1L.
		dataMap.put(JOB_ID, -1L);

		// The manual map is merged last, so any entry in it with the same key overrides the
		// standard value set above.
		if (parameter.isManual() && parameter.getDataMap() != null)
			dataMap.putAll(parameter.getDataMap());

		return jobDetail;
	}

	/**
	 * Checks in order: no disabled entry for the plan returns false; a fully disabled plan returns
	 * true; otherwise the result is true only if the node UUID is in the plan's disabled node
	 * list.
	 */
	protected boolean isScheduleDisabled(String strPolicyID, String clientUUID) {
		if (DisabledPlan.getInstance().get(strPolicyID) == null)// return false
																// when no
																// disabled
																// plan
			return false;

		if (DisabledPlan.getInstance().get(strPolicyID).isDisablePlan())
			return true;

		if (DisabledPlan.getInstance().get(strPolicyID).getDisabledNodes() == null)
			return false;

		if (DisabledPlan.getInstance().get(strPolicyID).getDisabledNodes()
				.contains(clientUUID))
			return true;

		return false;
	}

	/**
	 * Returns null when the server or node UUID is empty, when no plan or basic settings exist for
	 * the node, or when reading the sessions throws.
	 */
	public RPSSessionGroup getRecoveryPointList(String serveruuid,
			String dsuuid, String clientuuid) {
		RPSSessionGroup result = null;
		if (StringUtil.isEmptyOrNull(serveruuid)
				|| StringUtil.isEmptyOrNull(clientuuid)) {
			logger.error("getReocveryPointList error: serveruuid or clientuuid is empty");
			return result;

		}
		RPSPolicy rpsPolicy = RPSPolicyManager.getInstance()
				.getRPSPolicyOfD2D(serveruuid, dsuuid, clientuuid);
		if (rpsPolicy == null || rpsPolicy.getRpsSettings() == null
				|| rpsPolicy.getRpsSettings().getRpsBasicSettings() == null)
			return result;
		try {
			DataStoreSettingInfo info = RPSPolicyManager
					.getDataStoreSettingInfo(rpsPolicy.getRpsSettings()
							.getRpsDataStoreSettings().getDataStoreName());
			// The data store's common settings supply the store path and the credentials used to
			// read sessions.
			String fileStorePath = info.getDSCommSetting().getStorePath();
			String fileStoreUserName = info.getDSCommSetting().getUser();
			String fileStorePassword = info.getDSCommSetting().getPassword();
			RPSD2DServerInfo clientInfo = RPSCommonFunction.getInstance()
					.GetRPSRole()
					.getD2D(dsuuid, clientuuid);
			// The destination combines the data store path with the node's backup destination,
			// through appendHostNameToDestination.
			String destination = RPSCommonUtil
					.appendHostNameToDestination(fileStorePath,
							clientInfo.getBackupDestination());
			// Deduplication is assumed only when EnableGDD is exactly 1; any other value reads the
			// sessions as non-deduplicated.
			boolean isDedupe = (info.getEnableGDD() == 1);
			result = RPSCommonUtil.getSessionGroup(destination,
					fileStoreUserName, fileStorePassword,
					clientInfo.getClientName(), isDedupe);
			return result;
		} catch (Exception e) {
			logger.error("failed to get sessions for d2d, error ", e);
		}
		return result;
	}

	/**
	 * Fills format with six arguments in a fixed order: server name, server UUID, data store name,
	 * data store UUID, node name, node UUID. For example, "%1$s-%5$s" with suffix "_m" gives
	 * "rps1-node1_m" for server rps1 and node node1.
	 */
	protected String getName(String format, RPSServiceParameter parameter,
			String suffix) {
		String serverName = parameter.getServerInfo().GetD2DName();
		String serverUUID = parameter.getServerInfo().getClientUUID();
		String datastoreName = parameter.getDatastoreInfo().getDataStoreName();
		String datastoreUUID = parameter.getDatastoreInfo().getDataStoreUUID();
		String clientName = parameter.getClientInfo().getClientName();
		String clientUUID = parameter.getClientInfo().getClientUUID();
		return String.format(format, serverName, serverUUID, datastoreName,
				datastoreUUID, clientName, clientUUID) + suffix;
	}

	/**
	 * Removes the regular schedule for one node; the parameter carries no plan id or removed flag.
	 */
	public void removeJobSchedule(RPSD2DServerInfo serverInfo,
			RPSDataStoreInfo datastoreInfo, RPSD2DServerInfo clientInfo) {
		RPSServiceParameter parameter = new RPSServiceParameter();
		parameter.setServerInfo(serverInfo);
		parameter.setDatastoreInfo(datastoreInfo);
		parameter.setClientInfo(clientInfo);
		removeJobSchedule(parameter);
	}

	/**
	 * Fetches the retry policy from the subclass and stores it on the parameter before removal and
	 * creation. The old makeup schedule is removed first, so at most one remains per node. A
	 * failed creation is logged with the node details.
	 */
	public void scheduleMakeupJob(String datastoreuuid, String clientuuid) {
		RPSD2DServerInfo serverInfo = RPSCommonFunction.getInstance()
				.GetRPSRole()
				.getLocalServerInfo();
		RPSDataStoreInfo datastoreInfo = RPSCommonFunction.getInstance()
				.GetRPSRole()
				.getDataStoreInfoByUUID(datastoreuuid);
		RPSD2DServerInfo clientInfo = RPSCommonFunction.getInstance()
				.GetRPSRole()
				.getD2D(datastoreuuid, clientuuid);

		logger.info("Begin to schedule makeup job. Server = "
				+ serverInfo.GetD2DName() + ", DataStore = "
				+ datastoreInfo.getDataStoreName() + ", Client = "
				+ clientInfo.getClientName() + ", Job : "
				+ getClass().getCanonicalName());

		RPSServiceParameter parameter = new RPSServiceParameter();
		parameter.setServerInfo(serverInfo);
		parameter.setDatastoreInfo(datastoreInfo);
		parameter.setClientInfo(clientInfo);

		RetryPolicy retryPolicy = getRetryPolicy(parameter);
		parameter.setRetryPolicy(retryPolicy);

		removeMakeupJobSchedule(parameter);

		try {
			createMakeupJobSchedule(parameter);
		} catch (Exception e) {
			logger.error("Failed to schedule makeup job. Server = "
					+ serverInfo.GetD2DName() + ", DataStore = "
					+ datastoreInfo.getDataStoreName() + ", Client = "
					+ clientInfo.getClientName() + ", Job : "
					+ getClass().getCanonicalName(), e);
		}
	}

	/**
	 * Removes only the makeup schedule for the node identified by data store and node UUIDs;
	 * regular schedules stay.
	 */
	public void removeMakeupJobSchedule(String datastoreuuid, String clientuuid) {
		RPSD2DServerInfo serverInfo = RPSCommonFunction.getInstance()
				.GetRPSRole()
				.getLocalServerInfo();
		RPSDataStoreInfo datastoreInfo = RPSCommonFunction.getInstance()
				.GetRPSRole()
				.getDataStoreInfoByUUID(datastoreuuid);
		RPSD2DServerInfo clientInfo = RPSCommonFunction.getInstance()
				.GetRPSRole()
				.getD2D(datastoreuuid, clientuuid);

		RPSServiceParameter parameter = new RPSServiceParameter();
		parameter.setServerInfo(serverInfo);
		parameter.setDatastoreInfo(datastoreInfo);
		parameter.setClientInfo(clientInfo);

		removeMakeupJobSchedule(parameter);
	}

	/**
	 * Submit to schedule for each node
	 */
	public void trySubmitAfterStart() {
		trySubmitAfterStart(null);
	}

	/**
	 * Sets triggerByJob and tryAfterRestart to true, so existing schedules are not removed and
	 * each matching node gets a one-off simple trigger. A null policy_id matches every node.
	 * Unlike scheduleJobByPolicyId, an empty string here is compared against the node's plan UUID.
	 */
	public void trySubmitAfterStart(String policy_id) {
		try {
			RPSServiceParameter parameter = new RPSServiceParameter();
			parameter.setTriggerByJob(true);
			parameter.setManual(false);
			parameter.setTryAfterRestart(true);

			List<RPSDataStoreInfo> datastoreList = RPSCommonFunction
					.getInstance().GetRPSRole().getDataStoreInfoList();
			if (datastoreList != null) {
				for (RPSDataStoreInfo datastore : datastoreList) {
					List<RPSD2DServerInfo> clientList = RPSCommonFunction
							.getInstance().GetRPSRole()
							.getD2DList(datastore.getDataStoreUUID());
					if (clientList != null) {
						for (RPSD2DServerInfo client : clientList) {
							// A node whose plan UUID is null never matches a non-null policy_id,
							// because equalsIgnoreCase returns false for null.
							if (policy_id != null
									&& !policy_id.equalsIgnoreCase(client
											.GetPolicyUUID()))
								continue;

							parameter.setServerInfo(RPSCommonFunction
									.getInstance().GetRPSRole()
									.getLocalServerInfo());
							parameter.setDatastoreInfo(datastore);
							parameter.setClientInfo(client);
							scheduleJobByParameter(parameter);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}
}
