/*
 * Runs a merge job for one protected node and data store on the recovery point server, started by
 * Quartz or on request. execute screens the request: paused plan, job lock, merge time window and
 * data store availability. It then hands over to the inherited run, while launchJob builds a
 * MergeJobScript from either the manual merge item or the node's policy and passes it to
 * RPSMergeService. While the job runs, getJobMonitor polls the native merge monitor into the
 * MergeStatus kept by RPSMergeService, and cleanup sets the final state. Manually paused jobs are
 * written to disk so static helpers can reload, query or delete them.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSContext;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.data.policy.RpsEmailAlertSettings;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.job.RPSSimpleJobLock;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.replication.ManualMergeItem;
import com.ca.arcflash.rps.webservice.service.RPSBaseJobService;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.service.RPSMergeService;
import com.ca.arcflash.rps.webservice.util.RPSActivityLogUtil;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.jni.model.JMergeActiveJob;
import com.ca.arcflash.service.jni.model.MergeJobScript;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.archive2tape.ArchiveConfig;
import com.ca.arcflash.webservice.data.archive2tape.ArchiveSourceItem;
import com.ca.arcflash.webservice.data.merge.MergeAPISource;
import com.ca.arcflash.webservice.data.merge.MergeJobMonitor;
import com.ca.arcflash.webservice.data.merge.MergeJobPhase;
import com.ca.arcflash.webservice.data.merge.MergeJobStatus;
import com.ca.arcflash.webservice.data.merge.MergeMethod;
import com.ca.arcflash.webservice.data.merge.MergeOption;
import com.ca.arcflash.webservice.data.merge.MergeStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class RPSMergeJob extends AbstractRPSJob {
    private static final Logger logger = Logger.getLogger(RPSMergeJob.class);

    /**
     * Shared by every instance and returned from getObservers, so the merge service is the single
     * observer for all merge jobs.
     */
    static final Observer[] observers = new Observer[] { RPSMergeService.getInstance() };

    /**
     * Session type written into the job script for a physical agent node; the node's D2D ID goes
     * with it.
     */
    public static final int SESSIONTYPE_D2D = 1;

    /**
     * Session type written into the job script for a virtual machine node; the VM GUID goes with
     * it instead of the D2D ID.
     */
    public static final int SESSIONTYPE_VSPHERE = 2;

    /**
     * Read from the job data map in execute; launchJob does not copy it into the script.
     */
    protected MergeMethod method;

    /**
     * Read from the job data map in execute; when non-null its value becomes the script's merge
     * option, otherwise the script keeps its default.
     */
    protected MergeOption option;

    private static final int EMF_NO_FLAGS = 0;// Not handle d2d to d2d

    /**
     * Chosen when the policy has replication enabled; both script builders use it in place of
     * EMF_NO_FLAGS.
     */
    private static final int EMF_ONLY_MERGE_REPLICATED_SESS = 1;

    /**
     * Volatile because it is read in launchJob, possibly on a different thread from the one that
     * sets it; when true, a fully built script is not launched and -2 is returned.
     */
    protected volatile boolean stopJob = false;

    /**
     * Set by pauseMergeJob before the native job stops; cleanup only keeps the job resumable when
     * this is MANUALLY.
     */
    private MergeAPISource pauseSource;

    /**
     * Volatile flag set in jobExit and polled by waitEnd while it holds jobLock.
     */
    private volatile boolean mergeDone = false;

    /*
     * For manual paused merge job
     */
    private static String folder4PausedJob = "BIN\\JobQueue\\RPS\\ManualPausedMergeJob\\";

    /**
     * When equal to MANUALLY, launchJob treats a manual job like a scheduled one and builds its
     * script from the node's policy.
     */
    private MergeAPISource resumeSource;

	/**
	 * Manual merge settings taken from the data map; null for scheduled runs. getRPSJobContext
	 * stores it in the context so it survives a manual pause.
	 */
	private ManualMergeItem manualMergeParameter = null;

    public RPSMergeJob() {
        super();
    }

    /**
     * Builds a job for a merge that is already active in the native layer. A non-empty D2D ID
     * identifies an agent node; otherwise the VM instance UUID is used and the job is marked as a
     * VM.
     */
    public RPSMergeJob(JMergeActiveJob merge) {
        jobID = merge.getJobId();
        if (!StringUtil.isEmptyOrNull(merge.getD2dID())) {
            d2duuid = merge.getD2dID();
        } else {
            d2duuid = merge.getVmInstanceUUID();
            isVM = true;
        }
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // The base class runs first; the checks below read fields such as isManual, policyID and
        // d2duuid after it returns.
        super.execute(context);
        JobDataMap dataMap = context.getJobDetail().getJobDataMap();
		// Null for scheduled runs; generateMergeJobScript and launchJob only use it on the manual
		// path.
		manualMergeParameter = (ManualMergeItem) dataMap
				.get(RPSBaseJobService.RPS_MERGE_CUSTOMIZE);
        //1. Check whether the job is paused or not.
        if (!isManual && RPSMergeService.getInstance().isPlanPaused(policyID, d2duuid)) {
            logger.info("The plan [" + planID + "] is paused - return");
            return;
        }

        //2. Get the job lock!
        if (!getJobLock()) {
            // Another merge already holds the lock for this node and data store, so this run is
            // logged as a warning and dropped; no lock was taken, so none is released.
            String msg = WebServiceMessages.getResource("jobAlreadyRunning", new Object[] {
                    RPSCommonUtil.jobType2String(jobType), d2dServerName });
            RPSActivityLogUtil.writeWarnALog(msg, MessageIDEnum.MsgID_jobalreadyrunning, d2duuid, jobType);
            return;
        }

        //3. Check whether in merge job time range
        if (!isManual && !isInMergeTimeRange()) {
            String msg = WebServiceMessages.getResource("mergeJobNotInTimeRange", d2dServerName);
            RPSActivityLogUtil.writeInfoALog(msg, MessageIDEnum.MsgID_mergejobnotintimerange, d2duuid, jobType);
            // From here on the lock is held, so every early return must release it or later merges
            // for this node would be refused.
            releaseJobLock();
            return;
        }

        //4. Get job parameters!
        method = (MergeMethod) dataMap.get("mergetMethod");
        option = (MergeOption) dataMap.get("mergetOption");

        if (dataMap.get("resumeSource") != null) {
            resumeSource = (MergeAPISource) dataMap.get("resumeSource");
        }

        // Manual jobs skip the availability check. For a scheduled job that is not available, the
        // lock is released and no status is changed.
        if (!isManual && !RPSMergeService.getInstance().isMergeJobAvaiable(dataStoreID, d2duuid)) {
            releaseJobLock();
        } else {
            // Marks the shared status as about to run before run starts, so status readers see the
            // transition before the native job reports progress.
            updateMergeStatus(MergeStatus.Status.TORUNN);
            run();
        }
    }

    /**
     * Resumes a job after the web service restarts. It skips the pause, time window and
     * availability checks in execute and only needs the lock; if the lock is busy it returns and
     * nothing runs.
     */
    public void runAfterRestartWebService() {
        if (!getJobLock()) {
            return;
        }
        run();
    }

    @Override
    protected FlashJobMonitor getJobMonitor(long jobMonitorHandle) {
        // Returns null, without touching the native monitor, when the service has no status entry
        // for this node and data store.
        MergeStatus status = RPSMergeService.getInstance().getMergeStatus(d2duuid, dataStoreID);
        if (status != null) {
            MergeJobMonitor jobMonitor = new MergeJobMonitor();
            // A new monitor object is filled on each poll, so updateProgress's percentage scaling
            // applies once per fetch.
            jobMonitor = RPSCommonService.getInstance().getRPSNativeFacade()
                    .getMergeJobMonitor(jobMonitor, jobMonitorHandle);
            if (jobMonitor != null) {
                status.setJobId(jobID);
                status.setJobPhase(jobMonitor.getDwMergePhase());
                status.setJobStatus(jobMonitor.getJobStatus());
                status.setProgress(jobMonitor.getfMergePercentage());
                status.setStartTime(jobMonitor.getUllStartTime());
                status.setElapsedTime(jobMonitor.getUllElapsedTime());
                status.setRemainTime(jobMonitor.getTimeRemain());
                // Must run before setJobMonitor so the attached monitor carries the scaled
                // percentage, elapsed time and remaining time.
                updateProgress(jobMonitor);
                status.setJobMonitor(jobMonitor);
            }
            status.setPlanUUID(planID);
            status.setStatus(MergeStatus.Status.RUNNING);
            status.setFinished(false);
            status.setJobUUID(jobIdentity);
            // An agent name already in the status is kept; the local server name only fills an
            // empty value.
            if (StringUtil.isEmptyOrNull(status.getAgentNodeName())) {
                status.setAgentNodeName(d2dServerName);
            }
            status.setServerNodeName(rpsServerName);
            RPSMergeService.getInstance().updateMergeStatus(d2duuid, status, dataStoreID);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Merge status is " + status);
        }
        return status;
    }

    @Override
    protected long getJobMonitorHandle(long id) {
        return RPSCommonService.getInstance().getRPSNativeFacade().createMergeJobMonitor(id);
    }

    @Override
    protected void releaseJobMonitor() {
        // The handle is zeroed after release, so a second call does nothing rather than releasing
        // the same native monitor twice.
        if (jobMonitorHandle > 0) {
            RPSCommonService.getInstance().getRPSNativeFacade().releaseMergeJobMonitor(jobMonitorHandle);
            jobMonitorHandle = 0;
        }

    }

    @Override
    protected boolean isJobDone(long jobPhase, long jobStatus) {
        if (logger.isDebugEnabled()) {
            logger.debug("Current job phase is " + jobPhase + " jobStatus is " + jobStatus + " the end phase should be "
                    + MergeJobPhase.EJP_PROC_EXIT);
        }
        // Only the phase decides completion: the end-of-job and process-exit phases both count as
        // done, and jobStatus is only logged.
        if (jobPhase == MergeJobPhase.EJP_END_OF_JOB.ordinal() || jobPhase == MergeJobPhase.EJP_PROC_EXIT.ordinal()) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * Update merge status in server memory
     */
    private void updateMergeStatus(MergeStatus.Status jobStatus) {
        // Requires an existing status entry for this node and data store; only the status field is
        // changed and the whole entry is written back.
        MergeStatus status = RPSMergeService.getInstance().getMergeStatus(d2duuid, dataStoreID);
        status.setStatus(jobStatus);
        RPSMergeService.getInstance().updateMergeStatus(d2duuid, status, dataStoreID);
    }

    @Override
    public void cleanup(FlashJobMonitor jJM) {
        super.cleanup(jJM);
        // Three outcomes: stopped after a manual pause gives PAUSED_MANUALLY, resumable and saved
        // to disk; stopped for any other reason gives PAUSED; any other final state, including a
        // null monitor, gives NOTRUNNING. The last two are marked finished and not resumable.
        MergeStatus status = RPSMergeService.getInstance().getMergeStatus(d2duuid, dataStoreID);
        if (jJM != null && jJM.getJobStatus() == MergeJobStatus.EJS_JOB_STOPPED.getValue()) {
            if (pauseSource == MergeAPISource.MANUALLY) {
                status.setStatus(MergeStatus.Status.PAUSED_MANUALLY);
                status.setCanResume(true);
                status.setFinished(false);
                status.setJobMonitor(null);
                // The RPS UUID is stored so getServerUUIDFromDisk can later report which server
                // owns the paused job.
                status.setRpsuuid(rpsuuid);
                RPSMergeService.getInstance().updateMergeStatus(d2duuid, status, dataStoreID);
                // Runs after the status update so the saved _mergeStatus file holds
                // PAUSED_MANUALLY; the early return keeps the finished flags below from
                // overwriting it.
                flushManualPausedJobToDisk();
                return;
            } else {
                status.setStatus(MergeStatus.Status.PAUSED);
            }
        } else {
            status.setStatus(MergeStatus.Status.NOTRUNNING);
        }
        status.setCanResume(false);
        status.setFinished(true);
        status.setJobMonitor(null);
        RPSMergeService.getInstance().updateMergeStatus(d2duuid, status, dataStoreID);
    }

    /**
     * Builds the script for the manual path in launchJob. When the manual item does not use the
     * policy, retention counts, destination and credentials come from the item; otherwise they
     * come from the policy and data store, and a null policy returns null.
     */
    private MergeJobScript generateMergeJobScript(RPSD2DServerInfo server, DataStoreSettingInfo datastore,
            RPSPolicy policy) {

        logger.info(String.format("Generating job script for MergeJob.[isManually=%s,policy=%s]",
                String.valueOf(isManual), (policy == null ? "null" : policy.toString())));

        if ((manualMergeParameter != null) && isManual) {
            logger.info(String
                    .format("Generating job script for Manully MergeJob.[usepolicy=%s,RetentionCount=%d,dailyCount=%d,weeklyCount=%d,monthlyCount=%d,isPeriodEnabled=%s]",
                            String.valueOf(manualMergeParameter.isUsingpolicyconfig()),
                            manualMergeParameter.getRetentionCount(), manualMergeParameter.getDailyCount(),
                            manualMergeParameter.getWeeklyCount(), manualMergeParameter.getMonthlyCount(),
                            String.valueOf(manualMergeParameter.isPeriodEnabled())));
        }

        String destination = "";
        String username = "";
        String password = "";
        // The replication flag depends only on the policy, so it is also applied when the manual
        // item supplies its own retention values.
        int flag = EMF_NO_FLAGS;

        int RetentionCount = 0;
        int dailyCount = 0;
        int weeklyCount = 0;
        int monthlyCount = 0;
        boolean isPeriodEnabled = false;
        ArchiveConfig archiveTotape = policy == null ? null : policy.getArchiveTotape();
        if ((policy != null) && (policy.getRpsSettings().getRpsReplicationSettings() != null)
                && (policy.getRpsSettings().getRpsReplicationSettings().isEnableReplication())) {
            flag = EMF_ONLY_MERGE_REPLICATED_SESS;
        }
        if (isManual && (manualMergeParameter != null) && !manualMergeParameter.isUsingpolicyconfig()) {
            RetentionCount = manualMergeParameter.getRetentionCount();
            dailyCount = manualMergeParameter.getDailyCount();
            weeklyCount = manualMergeParameter.getWeeklyCount();
            monthlyCount = manualMergeParameter.getMonthlyCount();
            isPeriodEnabled = manualMergeParameter.isPeriodEnabled();
            destination = RPSCommonUtil.getFullBackupDestinationPath(manualMergeParameter.getDestinationFullPath(),
                    datastore);
            username = manualMergeParameter.getDestinationUserName();
            password = manualMergeParameter.getDestinationPassWord();
        } else {
            if (policy == null) {
                logger.info("Failed to generate JobScript for Merge job.The policy is null.");
                return null;
            }

            RetentionCount = policy.getRpsSettings().getRpsRetentionSettings().getRetentionCount();
            // A period count is used only when its schedule is enabled; a disabled daily, weekly
            // or monthly schedule contributes 0.
            dailyCount = (policy.getAdvanceSchedule().getPeriodSchedule().getDaySchedule().isEnabled()) ? policy
                    .getAdvanceSchedule().getPeriodSchedule().getDaySchedule().getRetentionCount() : 0;
            weeklyCount = (policy.getAdvanceSchedule().getPeriodSchedule().getWeekSchedule().isEnabled()) ? policy
                    .getAdvanceSchedule().getPeriodSchedule().getWeekSchedule().getRetentionCount() : 0;
            monthlyCount = (policy.getAdvanceSchedule().getPeriodSchedule().getMonthSchedule().isEnabled()) ? policy
                    .getAdvanceSchedule().getPeriodSchedule().getMonthSchedule().getRetentionCount() : 0;
            isPeriodEnabled = policy.getAdvanceSchedule().isPeriodEnabled();
            destination = RPSCommonUtil.getFullBackupDestinationPath(server.getBackupDestination(), datastore);
            username = datastore.getDSCommSetting().getUser();
            password = datastore.getDSCommSetting().getPassword();
        }

        MergeJobScript mergeScript = generateMergeJobScript(destination, username, password, RetentionCount,
                dailyCount, weeklyCount, monthlyCount, isPeriodEnabled, flag, archiveTotape);

        // When the manual item carries a non-empty session bucket, it is attached along with this
        // node's ID and the D2D session type, replacing whatever session type the builder chose.
        if (manualMergeParameter.getrrSessionBucket() != null && !manualMergeParameter.getrrSessionBucket().isEmpty()) {
            mergeScript.setExpiredRevRepSess(manualMergeParameter.getrrSessionBucket());
            mergeScript.setD2dID(d2duuid);
            mergeScript.setDwSessionType(SESSIONTYPE_D2D);
        }

        return mergeScript;
    }

    /**
     * Fills a MergeJobScript from explicit values plus this job's IDs, the local server's client
     * name and the data store. The session type is taken from the node registered for this data
     * store; if no node is found, neither session type nor node ID is set.
     */
    private MergeJobScript generateMergeJobScript(String destination, String userName, String password,
            int retentionCount, int dailyCount, int weeklyCount, int monthlyCount, boolean isPeriodEnabled, int flag,
            ArchiveConfig cfg) {
        RPSD2DServerInfo serverInfo = RPSCommonFunction.getInstance().GetRemoteRPSRole().getLocalServerInfo();
        MergeJobScript jobScript = new MergeJobScript();
        jobScript.setDwJobID(jobID);
        // The domain is always empty; only the folder path, user name and password describe the
        // destination.
        jobScript.setWsDomainName("");
        jobScript.setWsFolderPath(destination);
        jobScript.setWsUserName(userName);
        jobScript.setWsUserPWD(password);
        jobScript.setRpsSvrName(serverInfo.getClientName());
        jobScript.setRpsSvrGUID(rpsuuid);
        jobScript.setDsDisplayName(dataStoreName);
        jobScript.setDsGUID(dataStoreID);
        if (option != null) {
            jobScript.setDwMergeOpt(option.getValue());
        }
        jobScript.setDwMergeMethod(MergeMethod.EMM_INC_2_FUL.getValue());
        jobScript.setDwMergeMethod(MergeMethod.EMM_SESS_RANGES.getValue());
        // Negative or zero counts are passed through unchanged; no range check is made here.
        jobScript.setDwRetentionCnt(retentionCount);
        jobScript.setDwDailyCnt(dailyCount);
        jobScript.setDwWeeklyCnt(weeklyCount);
        jobScript.setDwMonthlyCnt(monthlyCount);
        RPSD2DServerInfo info = RPSCommonFunction.getInstance().GetRPSRole().getD2D(dataStoreID, d2duuid);
        if (info != null) {
            if (info.isVM()) {
                jobScript.setDwSessionType(SESSIONTYPE_VSPHERE);
                jobScript.setWsVMGUID(d2duuid);
            } else {
                jobScript.setD2dID(d2duuid);
                jobScript.setDwSessionType(SESSIONTYPE_D2D);
            }
        }
        // The archive-to-tape settings are optional; without them the script's archive time and
        // selection keep their defaults.
        if (cfg != null) {
            long[] archivToTapeForMerge = getArchivToTapeForMerge(cfg);
            jobScript.setArchiveConfigTime(archivToTapeForMerge[0]);
            jobScript.setArchiveSourceSelection(archivToTapeForMerge[1]);
        }
        jobScript.setWsD2DAgentName(d2dServerName);
        jobScript.setMergeFlag(flag);
        jobScript.setProductType(3);
        return jobScript;
    }

    /**
     * Only the first source item is read. Its config time is returned with a bit mask in which
     * daily is bit 0, weekly bit 1 and monthly bit 2; for example, daily plus monthly enabled
     * gives 1 | 4 = 5. No items or a null config gives {0, 0}.
     */
    private long[] getArchivToTapeForMerge(ArchiveConfig config) {

        long archiveConfigTime = 0L;
        long archiveSourceSelection = 0L;

        if ((config != null) && (config.getSource() != null) && (config.getSource().getSourceItems() != null)
                && (config.getSource().getSourceItems().size() > 0)) {
            ArchiveSourceItem item = config.getSource().getSourceItems().get(0);
            archiveConfigTime = item.getConfigTime();

            // Selection bits: daily, weekly, monthly
            if ((item.getDailyItem() != null) && (item.getDailyItem().isEnabled())) {
                archiveSourceSelection |= 1;
            }

            if ((item.getWeeklyItem() != null) && (item.getWeeklyItem().isEnabled())) {
                archiveSourceSelection |= 1 << 1;
            }

            if ((item.getMonthlyItem() != null) && (item.getMonthlyItem().isEnabled())) {
                archiveSourceSelection |= 1 << 2;
            }
        }

        return new long[] { archiveConfigTime, archiveSourceSelection };
    }

    @Override
    protected boolean getJobLock() {
        logger.info("Try get Merge job lock!");
        // The lock is keyed by node, data store and this job's UUID, so merges for the same node
        // on different data stores do not block each other.
        boolean canGetKey = RPSSimpleJobLock.requestMergeJobLock(d2duuid, dataStoreID, jobUUID);
        if (!canGetKey) {
            logger.warn("Merge job is running for " + d2duuid + " will launch again");
        }
        return canGetKey;
    }

    @Override
    protected void releaseJobLock() {
        // Uses the same key as getJobLock; a lock held by another job UUID is not released, and
        // the info line appears only when the release succeeds.
        if (RPSSimpleJobLock.releaseMergeJobLock(d2duuid, jobUUID, dataStoreID)) {
            logger.info("Release Merge job Lock!");
        }
    }

    /**
     * Only records who asked for the pause; the stop itself happens elsewhere, and cleanup reads
     * this value once the native job reports stopped.
     */
    public void pauseMergeJob(MergeAPISource source) {
        pauseSource = source;
    }

    /**
     * Returns the value from RPSMergeService on launch, or an error code: -1 for missing settings
     * or script, -2 when stopJob is set, -3 when another job is running, -4 outside the merge
     * window, and the read/write lock code when that lock is busy. afterLaunchFailed turns these
     * into activity log messages.
     */
    @Override
    public long launchJob() {
        if (!tryRWLockBetweenDNJobAndOtherJobs()) {
            return ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS;
        }
        MergeJobScript jobScript = null;
        RPSD2DServerInfo server = null;
        RPSPolicy policy = null;
        // The job history uses job type 32, the value getJobType returns, and is written whether
        // or not a script is built later.
        JJobHistory jobHistory = RPSCommonUtil.generateJobHistory(jobID, 32L,
                RPSConfiguration.getRPSNodeID(), d2duuid, d2dServerName, null, null, dataStoreID,
                getDataStoreVersion(dataStoreID), null, 0L, "", null);

        // A fresh manual job takes this branch. A manual job being resumed from a manual pause
        // uses the policy branch below, like a scheduled run.
        if (isManual && (resumeSource != MergeAPISource.MANUALLY)) {
            if (manualMergeParameter == null) {
                logger.error("Failed to get ManualMerge parameters,cannot launch Manually merge job.");
                return -1;
            }
            try {
                if (manualMergeParameter.isUsingpolicyconfig()) {
                    server = RPSCommonFunction.getInstance().GetRPSRole().getD2D(dataStoreID, d2duuid);
                    if (server == null) {
                        logger.error("Failed to get server info. rpsuuid:" + rpsuuid + " d2duuid:" + d2duuid);
                    }
                    // A null policy UUID in the manual item is replaced by an empty string before
                    // lookup; a failed lookup leaves policy null and is rejected just below.
                    policy = RPSPolicyManager.getInstance().getRPSPolicy(
                            manualMergeParameter.getPolicyuuid() == null ? "" : manualMergeParameter.getPolicyuuid());
                }
            } catch (ServiceException e) {
                e.printStackTrace();
            }
            if (manualMergeParameter.isUsingpolicyconfig() && policy == null) {
                logger.error("Failed to get Policy infomation, cannot launch merge job");
                return -1;
            }

            // The plan UUID is left empty when the manual item supplies its own settings.
            jobHistory
                    .setPlanUUID((policy == null || !manualMergeParameter.isUsingpolicyconfig()) ? "" : policy
                            .getPlanUUID());

        } else {
            server = RPSCommonFunction.getInstance().GetRPSRole().getD2D(dataStoreID, d2duuid);
            if (server == null) {
                logger.error("Failed to get server info, cannot launch merge job. " + "rpsuuid:" + rpsuuid
                        + " d2duuid:" + d2duuid);
                return -1;
            }

            try {
                policy = RPSPolicyManager.getInstance().getRPSPolicy(server.GetPolicyUUID());
            } catch (ServiceException e) {
                e.printStackTrace();
            }
            if (policy == null) {
                logger.error("No rps policy for this server, cannot launch merge job");
                return -1;
            }
            jobHistory.setPlanUUID(policy.getPlanUUID());
        }

        // Checked after the settings are resolved but before the monitor handle is created, so a
        // -3 return leaves no native monitor to release.
        if (RPSMergeService.getInstance().isOtherJobsRunning(d2duuid, false, dataStoreID)) {
            logger.error("There is other job running, merge job cannot run");
            return -3;
        }

        if (isManual && (resumeSource != MergeAPISource.MANUALLY)) {
            if (manualMergeParameter != null) {
                if (manualMergeParameter.isResumeJob()) {
                    RPSActivityLogUtil.writeWarnALog(jobID, MessageIDEnum.MsgID_resumepreviousmergejob,
                            WebServiceMessages.getResource("resumePreviousMergeJob", getD2dServerName()));
                } else {
                    RPSActivityLogUtil.writeInfoALog(jobID, MessageIDEnum.MsgID_manualmerge,
                            WebServiceMessages.getResource("manualMerge"));
                }
            }
            // The monitor handle is created before the script is built; if building fails, the
            // handle remains set in jobMonitorHandle.
            jobMonitorHandle = getJobMonitorHandle(jobID);

            try {
                DataStoreSettingInfo datastore = null;
                String dataStoreUUID = "";
                // With the manual item's own settings, its data store UUID is used; with policy
                // settings, the policy's data store name is used. Either way, an empty value
                // returns -1.
                if (!manualMergeParameter.isUsingpolicyconfig()) {
                    dataStoreUUID = manualMergeParameter == null ? "" : manualMergeParameter.getDatastoreuuid();
                } else
                    dataStoreUUID = policy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName();

                if (dataStoreUUID.length() == 0) {
                    logger.error("No available datastore for this server, cannot launch merge job");
                    return -1;
                }
                DataStoreSettingInfo[] datastores = RPSDataStoreManager.getInstance().getDataStoreInstance(dataStoreUUID);
                if (datastores == null || datastores.length == 0) {
                    logger.error("No available datastore for this server, cannot launch merge job");
                    return -1;
                }
                // Only the first data store returned for the UUID is used.
                datastore = datastores[0];
                if (datastore == null) {
                    logger.error("No available datastore for this server, cannot launch merge job");
                    return -1;
                }
                jobScript = generateMergeJobScript(server, datastore, policy);
            } catch (Throwable t) {
                logger.error("Failed to get datastore information, cannot launch merge job", t);
            }
        } else {
            // The time window is checked in launchJob as well as in execute, so a job started near
            // the end of its window is refused with -4.
            if (!RPSMergeService.getInstance().isInMergeTimeRange(policy.getAdvanceSchedule())) {
                logger.info("Merge job is not allowed to start now");
                return -4;
            }

            jobMonitorHandle = getJobMonitorHandle(jobID);

            try {

                DataStoreSettingInfo datastore = RPSPolicyManager.getDataStoreSettingInfo(policy.getRpsSettings()
                        .getRpsDataStoreSettings().getDataStoreName());
                String destination = RPSCommonUtil.getFullBackupDestinationPath(server.getBackupDestination(),
                        datastore);
                int flag = EMF_NO_FLAGS;// Not handle d2d to d2d
                if ((policy.getRpsSettings().getRpsReplicationSettings() != null)
                        && (policy.getRpsSettings().getRpsReplicationSettings().isEnableReplication())) {
                    flag = EMF_ONLY_MERGE_REPLICATED_SESS; // here d2d can send
                    // session to d2d
                }

                // Passes the same policy values that the policy branch of generateMergeJobScript
                // reads, without the manual item's session bucket.
                jobScript = generateMergeJobScript(destination, datastore.getDSCommSetting().getUser(), datastore
                        .getDSCommSetting().getPassword(), // password
                        policy.getRpsSettings().getRpsRetentionSettings().getRetentionCount(), // retention
                        // count
                        (policy.getAdvanceSchedule().getPeriodSchedule().getDaySchedule().isEnabled()) ? policy
                                .getAdvanceSchedule().getPeriodSchedule().getDaySchedule().getRetentionCount() : 0, // daily
                        (policy.getAdvanceSchedule().getPeriodSchedule().getWeekSchedule().isEnabled()) ? policy
                                .getAdvanceSchedule().getPeriodSchedule().getWeekSchedule().getRetentionCount() : 0, // weekly
                        (policy.getAdvanceSchedule().getPeriodSchedule().getMonthSchedule().isEnabled()) ? policy
                                .getAdvanceSchedule().getPeriodSchedule().getMonthSchedule().getRetentionCount() : 0, // monthly
                        policy.getAdvanceSchedule().isPeriodEnabled(), // isPeriodScheduleEnabled,
                        flag, policy.getArchiveTotape());
            } catch (Throwable t) {
                logger.error("Failed to get datastore information, cannot launch merge job", t);
            }
        }
        // The replication destination ID is recorded in the job history only when the policy has
        // replication settings.
        if (policy != null && policy.getRpsSettings() != null
                && policy.getRpsSettings().getRpsReplicationSettings() != null) {
            jobHistory.setDestinationId(policy.getRpsSettings().getRpsReplicationSettings().getDestinationId());
        }
        RPSCommonService.getInstance().getRPSNativeFacade().updateRPSJobHistory(jobHistory);

        if (jobScript != null) {
            logger.info("Launch merge job for " + getD2dServerName());
            // A stop requested while the script was being built prevents the launch, and -2 is
            // reported as the other-job-will-run case.
            if (!stopJob) {
                return RPSMergeService.getInstance().launchMergeJob(d2duuid, jobScript, resumeSource, dataStoreID);
            } else {
                logger.warn("Job is stopped, will not launch for " + getD2dServerName());
                return -2;// WillRun
            }
        }

        else {
            logger.info("No job script, will not launch merge job for " + getD2dServerName());
            return -1;
        }
    }

    @Override
    public void afterLaunchFailed(long errorCode) {

        // Codes -2, -3 and -4 produce specific warnings; any other code goes to the base class. An
        // email is then considered on every path, as a missed job.
        if (errorCode == -2) {
            String msg = WebServiceMessages.getResource("actMergeJobOtherJobWillRun", getD2dServerName());
            RPSActivityLogUtil.writeWarnALog(shrmemid, msg, MessageIDEnum.MsgID_actmergejobotherjobwillrun, d2duuid,
                    jobType);
        } else if (errorCode == -3) {
            String msg = WebServiceMessages.getResource("actMergeJobOtherJobRunning", getD2dServerName());
            RPSActivityLogUtil.writeWarnALog(shrmemid, msg, MessageIDEnum.MsgID_actmergejobotherjobrunning, d2duuid,
                    jobType);
        } else if (errorCode == -4) {
            String msg = WebServiceMessages.getResource("mergeJobNotInTimeRange", getD2dServerName());
            RPSActivityLogUtil.writeWarnALog(shrmemid, msg, MessageIDEnum.MsgID_mergejobnotintimerange, d2duuid,
                    jobType);
        } else {
            super.afterLaunchFailed(errorCode);
        }

        sendEmail(null, true);
    }

    @Override
    protected void afterComplete(FlashJobMonitor monitor) {
        try {
            // The lock is released before the completion email, and the finally block sends the
            // email even if releasing the lock throws.
            releaseJobLock();
        } catch (Exception e) {
            logger.error(e);
        } finally {
            sendEmail(monitor, false);
        }

    }

    @Override
    protected void jobExit() {
        // Set before the base exit runs, so a thread woken in waitEnd sees the flag as true.
        mergeDone = true;
        super.jobExit();
    }

    @Override
    protected Observer[] getObservers() {
        return observers;
    }

    /**
     * Elapsed time is now minus start time, and the native percentage is divided by 100. For
     * example, 40 becomes 0.4; with 60000 ms elapsed, remaining is (1 - 0.4) * 60000 / 0.4 = 90000
     * ms. No estimate is made when bytes merged, elapsed time or percentage is zero.
     */
    private void updateProgress(MergeJobMonitor jJM) {
        if (jJM.getUllStartTime() > 0) {
            jJM.setUllElapsedTime((new java.util.Date()).getTime() - jJM.getUllStartTime());
            if (jJM.getfMergePercentage() > 0) {
                jJM.setfMergePercentage(jJM.getfMergePercentage() / 100);
            }
        }
        if (jJM.getUllTotalBytesMerged() > 0 && jJM.getUllElapsedTime() > 0 && jJM.getfMergePercentage() > 0) {
            long reMainTime = (long) (((1 - jJM.getfMergePercentage()) * jJM.getUllElapsedTime()) / jJM
                    .getfMergePercentage());
            jJM.setTimeRemain(reMainTime);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(jJM);
        }

    }

    @Override
    public long getJobType() {
        return 32L;
    }

    /**
     * Blocks until jobExit sets mergeDone. The loop checks the flag again after every wake-up, so
     * an interrupt or spurious wake-up is logged and the wait continues.
     */
    public void waitEnd() {
        synchronized (jobLock) {
            while (!mergeDone) {
                try {
                    logger.info("Wait for merge job end of " + d2dServerName);
                    jobLock.wait();
                } catch (InterruptedException e) {
                    logger.error("Interrupt merge job wait", e);
                }
            }
        }
        logger.info("Merge job end");
    }

    @Override
    protected int addToWaitingQueue() {
        // merge job only save one in the queue
        if (RPSJobQueue.isJobWaiting(getD2duuid(), getJobType(), getDataStoreUUID())) {
            // A second waiting merge for the same node, job type and data store is refused; only
            // one merge can wait in the queue.
            return RPSJobQueueErrorCode.jobQueueDuplicate;
        }
        return super.addToWaitingQueue();
    }

    @Override
    protected boolean enableEmailAlert(RpsEmailAlertSettings emailAlertSetting, FlashJobMonitor monitor, boolean missed) {
        // A missed job uses the missed-job setting. Otherwise, a finished status uses the success
        // setting and any other status uses the failure setting.
        boolean send = false;
        if (missed) {
            if (emailAlertSetting.isEnableEmailOnMissedJob()) {
                send = true;
            }
        } else {
            if ((emailAlertSetting.isEnableEmailOnMergeFailure() && (monitor.getJobStatus() != MergeJobStatus.EJS_JOB_FINISH
                    .getValue()))
                    || (emailAlertSetting.isEnableEmailOnMergeSuccess() && (monitor.getJobStatus() == MergeJobStatus.EJS_JOB_FINISH
                            .getValue()))) {
                send = true;
            }
        }
        return send;
    }

    /**
     * Writes two files keyed by node UUID plus data store ID: the job context, and the same name
     * with _mergeStatus holding the serialized MergeStatus. Each write fails separately and only
     * logs, so one file may exist without the other.
     */
    private void flushManualPausedJobToDisk() {
        String path = RPSConfiguration.getRPSInstallPath() + folder4PausedJob;
        String fileName = this.d2duuid + this.dataStoreID;

        try {
            RPSContext context = RPSContext.newInstance(RPSJobContext.class);
            context.serializedToDisk(getRPSJobContext(), path + fileName);
        } catch (Throwable t) {
            logger.error("Failed to serialize the job context to disk");
        }

        try {
            // Flush merge status to disk
            FileOutputStream fos = new FileOutputStream(path + fileName + "_mergeStatus");
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // The status is read after cleanup stored PAUSED_MANUALLY, so that is the value
            // written to disk.
            MergeStatus status = RPSMergeService.getInstance().getMergeStatus(this.d2duuid, this.dataStoreID);
            oos.writeObject(status);
            oos.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The uuid must be the same node-plus-data-store key used by flushManualPausedJobToDisk; both
     * files are removed, and a file that is missing is not an error.
     */
    public static void deleteManualPausedJobOnDisk(String uuid) {
        String path = RPSConfiguration.getRPSInstallPath() + folder4PausedJob;
        File file = new File(path + uuid);
        if (file.exists()) {
            if (!file.delete()) {
                logger.error("Failed to remove file " + path + uuid);
            }
        }

        File mergeStatusfile = new File(path + uuid + "_mergeStatus");
        if (mergeStatusfile.exists()) {
            if (!mergeStatusfile.delete()) {
                logger.error("Failed to remove file " + path + uuid + "_mergeStatus");
            }
        }
    }

    /**
     * Reloads every saved context in the folder, skipping the _mergeStatus files, which are read
     * alongside their context. A missing folder gives a null listing and nothing is loaded.
     */
    public static void initAllManualPausedJobFromDisk() {

        File path = new File(RPSConfiguration.getRPSInstallPath() + folder4PausedJob);

        File[] files = path.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getAbsolutePath().endsWith("_mergeStatus")) {
                continue;
            }
            initManualPausedJobFromDisk(file.getAbsolutePath());
        }
    }

    /**
     * Returns the RPS UUID stored in the saved status for the given key, or an empty string when
     * the file is missing or cannot be read.
     */
    public static String getServerUUIDFromDisk(String clientUUID) {

        String result = "";
        String path = RPSConfiguration.getRPSInstallPath() + folder4PausedJob;
        File mergeStatusfile = new File(path + clientUUID + "_mergeStatus");

        if (mergeStatusfile.exists()) {
            FileInputStream fis;
            try {
                fis = new FileInputStream(path + clientUUID + "_mergeStatus");
                ObjectInputStream ois = new ObjectInputStream(fis);
                MergeStatus status = (MergeStatus) ois.readObject();
                result = status.getRpsuuid();
                ois.close();
            } catch (Exception e) {
                logger.error("Failed to get server uuid from disk", e);
            }
        }

        return result;
    }

    /**
     * Returns the saved context for the key, or null when the file is missing or cannot be
     * deserialized.
     */
    public static RPSJobContext getPausedMergeJobContextFromDisk(String clientUUID) {

        String path = RPSConfiguration.getRPSInstallPath() + folder4PausedJob;
        File file = new File(path + clientUUID);
        if (file.exists()) {
            try {
                RPSContext context = RPSContext.newInstance(RPSJobContext.class);
                return (RPSJobContext) context.deserializedFromDisk(path + clientUUID);
            } catch (Exception e) {
                logger.error("Failed to get paused merge job context from disk", e);
                return null;
            }
        }
        return null;

    }

    private static void initManualPausedJobFromDisk(String fileName) {

        try {
            RPSContext context = RPSContext.newInstance(RPSJobContext.class);
            // The saved node UUID is decrypted unconditionally, and the login UUID only when
            // present, before they are used as keys.
            RPSJobContext jobContext = (RPSJobContext) context.deserializedFromDisk(fileName);

            // Decrypt the node uuid and the login uuid stored in the context.
            jobContext.setD2duuid(RPSCommonUtil.decryptStr(jobContext.getD2duuid()));
            if (jobContext.getJobSource() != null
                    && !StringUtil.isEmptyOrNull(jobContext.getJobSource().getD2dLoginUUID())) {
                jobContext.getJobSource().setD2dLoginUUID(
                        RPSCommonUtil.decryptStr(jobContext.getJobSource().getD2dLoginUUID()));
            }

            // The status file is found by adding _mergeStatus to the context file name; if it is
            // missing, the exception is logged and no status is restored for this job.
            FileInputStream fis = new FileInputStream(fileName + "_mergeStatus");
            ObjectInputStream ois = new ObjectInputStream(fis);
            MergeStatus status = (MergeStatus) ois.readObject();
            ois.close();
            RPSMergeService rpsMergeService = RPSMergeService.getInstance();
            rpsMergeService.updateMergeStatus(jobContext.getD2duuid(), status, jobContext.getDataStoreID());

        } catch (Exception e) {
            logger.error("Failed to get job from disk", e);
        }
    }

    /**
     * Cancel running merge job
     */
    @Override
    public long cancelJob(int reason) {
        // A positive reason is treated as a data store request and any other value as unknown; the
        // reason is stored on the source before it is passed to the service's pause, which returns
        // -1 if it throws.
        MergeAPISource source = (reason > 0) ? MergeAPISource.DATA_STORE : MergeAPISource.UNKNOWN;
        source.setMinorDiff(reason);
        long ret = -1;
        try {
            ret = RPSMergeService.getInstance().pauseMerge(source, d2duuid, dataStoreID);
            printLogForCancelReason(reason);

        } catch (ServiceException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * A missing policy counts as outside the time window, so execute logs the not-in-time-range
     * message and releases the lock.
     */
    private boolean isInMergeTimeRange() {
        boolean ret = true;
        RPSPolicy policy = null;
        try {
            policy = RPSPolicyManager.getInstance().getRPSPolicy(policyID);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        if (policy == null) {
            logger.error("No rps policy for this server, cannot launch merge job");
            return false;
        }

        if (!RPSMergeService.getInstance().isInMergeTimeRange(policy.getAdvanceSchedule())) {
            ret = false;
        }
        return ret;
    }

	@Override
	protected RPSJobContext getRPSJobContext() {
        // The manual item is attached only for manual jobs, so a saved manual pause keeps the
        // settings it was started with.
        RPSJobContext context = super.getRPSJobContext();
        if (isManual){
	        context.setManualMergeItem(manualMergeParameter);
        }
		return context;
	}

	@Override
    protected FlashJobMonitor getJobMonitor(FlashJobMonitor jJM,long jobMonitorHandle){
		// Adds the data store name to monitors of type JobMonitor; other monitor types are
		// returned unchanged.
		FlashJobMonitor monitor=super.getJobMonitor(jJM, jobMonitorHandle);
		if (monitor!=null && (monitor instanceof JobMonitor)){
			((JobMonitor) monitor).setRpsDataStoreName(dataStoreName);
		}
		return monitor;
	}
}
