/*
 * Builds one native replication job script for a single session group and hands it to the native
 * facade, after pre-checks decide whether the job may run at all. launchJob first picks the mode.
 * Normal replication reads the local plan, reaches the target server either in-process or through
 * a web service client, and checks the target plan, version and data store. Reverse replication
 * takes its cloud-side details from ReverseReplicationManager or from a debug XML file and only
 * checks the local receiving data store. Every step writes into the shared jobScript and
 * proxyList, so the steps must run in the order launchJob uses.
 */
package com.ca.arcflash.rps.webservice.replication;

import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.common.JsonUtil;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.common.RPSSessionGroup;
import com.ca.arcflash.rps.jni.RPSWSJNI;
import com.ca.arcflash.rps.jni.model.JReplicationJobScript;
import com.ca.arcflash.rps.jni.model.JReverseReplicationInfo;
import com.ca.arcflash.rps.jni.model.RPSRepEncCmpAttribute;
import com.ca.arcflash.rps.jni.model.RPSRepProxy;
import com.ca.arcflash.rps.json.model.RPSReplicationExtendsModel;
import com.ca.arcflash.rps.spog.RPSSpogUtil;
import com.ca.arcflash.rps.webservice.RPSWebServiceClientProxy;
import com.ca.arcflash.rps.webservice.data.DisabledPlan;
import com.ca.arcflash.rps.webservice.data.RPSVersionInfo;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreFileServer;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.policy.MspReplicationSettings;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.data.policy.RPSReplicationSettings;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreUtil;
import com.ca.arcflash.rps.webservice.job.RPSRepCommonValue;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.scheduler.AbstractRPSJob;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.util.RPSActivityLogUtil;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;
import com.ca.arcflash.service.exception.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Holds the state for one launch. The fields start empty and are filled step by step by the
 * pre-check, the local and remote setting methods and the reverse-replication helpers. proxyList
 * only grows, so the state built for one launchJob call carries over into any later call on the
 * same instance.
 */
public class BaseRepJobLauncher {

    /**
     * Written into the script as its job type string by submitRepJob, in both normal and reverse
     * mode.
     */
    protected final static String AF_JOBTYPE_REPLICATION_STRING = "Replication Job";

    /**
     * Source of the job, node, plan and data store identifiers that every step reads, and the
     * target of setReplicateToArcserveCloud, setHybridStoreName and setTargetPlanUUID.
     */
    protected AbstractRPSJob job;
    /**
     * Supplies the session root path and credentials. In normal mode they become the source
     * destination fields, and the path also gives the host folder that is appended to the remote
     * root path.
     */
    protected RPSSessionGroup group;
    /**
     * Single script object that every setter in this class mutates. submitRepJob passes it to the
     * native replicate call, so anything set after that call has no effect on the job.
     */
    protected JReplicationJobScript jobScript = new JReplicationJobScript();

    /**
     * localPolicy is loaded and decrypted by doPreDetect. remotePolicy is the first element of the
     * destination policy array. Both stay null in reverse mode, because doPreDetect does not run
     * there.
     */
    protected RPSPolicy localPolicy = null;
    protected RPSPolicy remotePolicy = null;
    /**
     * Set to the remote server's ID or to this node's ID. It stays null if the remote ID lookup
     * throws, and it is then passed as-is to the job history and to setRemoteRPSID.
     */
    protected String targetRpsUUID = null;

    /**
     * localDsInfo is filled in setLocalSettingInfo and remoteDsInfo in doPreDetect.
     * rpsReplicationSettings is assigned only by doPreDetect, so it is null on the reverse path
     * unless set elsewhere.
     */
    protected DataStoreSettingInfo localDsInfo = null;
    protected DataStoreSettingInfo remoteDsInfo = null;
    protected RPSReplicationSettings rpsReplicationSettings = null;
    /**
     * The MSP plan name when MSP replication settings exist, otherwise the local policy name. For
     * example, a local plan "PlanA" with no MSP settings gives "PlanA".
     */
    protected String targetPlanName;
    
    /**
     * Both are recreated on every call to getReverseReplicationDebugScriptSetting. They stay null
     * if JAXB context creation fails.
     */
    private JAXBContext jaxbContext;
    private Unmarshaller reverseRepDebugScriptUnmashaller;  
    /**
     * Filled by generateDebugReverseRepInfo or generateSPOGReverseRepInfo. Each later reverse step
     * uses reverseRepDebugEnabled to choose which of the two it reads.
     */
    JReverseReplicationInfo debugReverseRepInfo;
    JReverseReplicationInfo spogReverseRepInfo;

    /**
     * Result of unmarshalling the debug XML file. generateDebugReverseRepInfo reads it right after
     * the parse.
     */
    private ReverseReplicationDebugScript reverseRepDebugScript;
    
    /**
     * Both start false and can be changed with the public setters. checkReverseRepStatus assigns
     * both on every path, so launchJob replaces whatever the setters stored.
     */
    private boolean reverseRepDebugEnabled;
    private boolean reverseRepEnabled;
    
    /**
     * Appended directly to RPSConfiguration.getConfigurationPath(), with no separator added. The
     * file's existence alone switches on debug reverse replication when no cloud RPS name is set
     * for the agent.
     */
    private static final String ReverseReplicationDebugScriptFile = "ReverseReplicationDebugScript.xml";    
    
    /**
     * In normal mode it may hold an optional configured proxy, added by setLocalSettingInfo,
     * followed by the entry for the target server, added by setRemoteSettingInfo. In reverse mode
     * nothing is added, so launchJob skips setProxyList.
     */
    List<RPSRepProxy> proxyList = new ArrayList<RPSRepProxy>();
    
    /**
     * Fixed transport mode, stream count, throttling value and makeup retry count that
     * setRemoteSettingInfoRevRep writes in place of the per-plan replication settings used in
     * normal mode.
     */
    private static final String REP_REMOTE_TRANSPORT_MODE = "socket";
    private static final long REP_STREAM_NUMBER = 1;
    private static final long REP_BAND_WIDTH_THROTTING = 0;
    private static final long REP_MAX_MACKUP_RETRY_TIMES = 3;

    private static Logger logger = Logger.getLogger(BaseRepJobLauncher.class);

    /**
     * Only stores the job and session group and clears both reverse flags. All lookups happen
     * later, in launchJob.
     */
    public BaseRepJobLauncher(AbstractRPSJob job, RPSSessionGroup sessionGroup) {
        this.job = job;
        group = sessionGroup;
        this.reverseRepEnabled = false;
        this.reverseRepDebugEnabled = false;
    }

    /**
     * Normal-mode pre-check. It loads and decrypts the local plan and decides whether the target
     * is this server or a remote one. It then checks the target's version, plan enabled state and
     * data store running state, and prepares remote data store info and the remote port. Each
     * failure writes an activity log entry and a job history record with whatever target values
     * are known, then returns a distinct RPSRepCommonValue error code. Success writes a full
     * history record and returns repLaunchSuccessful.
     */
    private int doPreDetect() {
        //check rps policy
        String policyUUID = job.getRPSPolicyUUID();
        logger.info("Replication script: start get rps policy : " + policyUUID);
        // A ServiceException here is only logged. localPolicy then stays null, and the method
        // returns repLaunchErrorNoPolicy at the end.
        try {
            localPolicy = RPSPolicyManager.getInstance().getRPSPolicy(policyUUID);
        } catch (ServiceException e) {
            logger.error(e);
        }
        if (localPolicy != null) {
            // Decrypted before any settings are read, because credentials and encryption settings
            // from this policy are later copied into the script.
            RPSPolicyManager.decryptPolicy(localPolicy);
            if (localPolicy.getRpsSettings() != null && localPolicy.getRpsSettings().getRpsReplicationSettings() != null) {
                rpsReplicationSettings = localPolicy.getRpsSettings().getRpsReplicationSettings();
                // Only the plan name inside the MSP settings is used here. Without MSP settings,
                // the local plan's own name becomes the target plan name.
                MspReplicationSettings repMspSettings = rpsReplicationSettings.getMspReplicationSettings();
                if (repMspSettings != null) {
                    targetPlanName = repMspSettings.getMspPlanSettings().getMspPlanName();
                } else {
                    targetPlanName = localPolicy.getName();
                }
                //check this replication is local replication of remote replication
                boolean isLocalReplication = job.getRpsuuid().equalsIgnoreCase(rpsReplicationSettings.getUuid()) ? true : false;
                RPSWebServiceClientProxy client = null;
                if (!isLocalReplication) {
                    // connect to the remote server
                    logger.info("Replication script: connect to remote rps server.");
                    // A null client stops the job before any remote call. The history record then
                    // carries an empty target ID, an empty target data store and version 0.
                    client = RPSCommonUtil.connectToRemoteRPSBySetting(rpsReplicationSettings);
                    if (client == null) {
                        String debugLog = RPSSpogUtil.logActivityCannotConnectTarget(rpsReplicationSettings,
                                job.getD2dServerName(), job.getD2duuid(), job.getJobType(), job.getJobID());
                        logger.error(debugLog);
                        updateJobHistory("", job.getDataStoreUUID(), job.getDataStoreVersion(job.getDataStoreUUID()),
                                "", 0L, job.getPlanID(), "");
                        return RPSRepCommonValue.repLaunchErrorCannotConnectRemote;
                    }
                    logger.info("Replication script: get destination server uuid.");
                    // get rps server uuid
                    try {
                        targetRpsUUID = client.getServiceForRPS().getRPSServerID();
                    } catch (Exception e) {
                        logger.error("failed to get rps UUID", e);
                    }
                    logger.info("Replication script: get destination server version.");
                    // check version
                    RPSVersionInfo sourceRPSVersion = RPSConfiguration.getRPSVersionInfo();
                    RPSVersionInfo targetRPSVersion = null;
                    try {
                        targetRPSVersion = client.getServiceForRPS().getVersionInfo();
                        int checkVersionRet = RPSReplicationUtil.checkRPSVersion(sourceRPSVersion, targetRPSVersion);
                        if (checkVersionRet != RPSRepCommonValue.RPSVERSION_COMPARE_SUCCESS) {
                            // Stays an empty message with the uninitialised key if the compare
                            // result is neither FAILED nor ERROR. The job is still stopped in that
                            // case.
                            String message = "";
                            MessageIDEnum msgIDEnum = MessageIDEnum.MsgID_UninitResKey;
                            if (checkVersionRet == RPSRepCommonValue.RPSVERSION_COMPARE_FAILED) {
                                message = WebServiceMessages.getResource("RPSReplicationSkipJobBecauseVersion", job.getD2dServerName(),
                                        rpsReplicationSettings.getHostName(), job.getRpsServerName());
                                msgIDEnum = MessageIDEnum.MsgID_rpsreplicationskipjobbecauseversion;
                            } else if (checkVersionRet == RPSRepCommonValue.RPSVERSION_ERROR) {
                                message = WebServiceMessages.getResource("RPSReplicationSkipJobBecauseNullVersion", job.getD2dServerName(),
                                        job.getRpsServerName(), rpsReplicationSettings.getHostName());
                                msgIDEnum = MessageIDEnum.MsgID_rpsreplicationskipjobbecauseversion;
                            }
                            // Write Alog: Failed to start the replication job
                            RPSActivityLogUtil.writeErrALog(job.getJobID(), message, msgIDEnum, job.getD2duuid(), job.getJobType());
                            logger.error(message);
                            // add job history
                            updateJobHistory(targetRpsUUID, job.getDataStoreUUID(),
                                    job.getDataStoreVersion(job.getDataStoreUUID()), "", 0, job.getPlanID(), "");
                            return RPSRepCommonValue.repLaunchErrorVersion;
                        } else {
                            // warn when replicating to Arcserve cloud on a target older than major version 7
                            int targetMajorNum = Integer.valueOf(targetRPSVersion.getMajorVersion());
                            if (targetMajorNum < 7 && RPSSpogUtil.isToArcserveCloud(rpsReplicationSettings)) {
                                // get the source node type, if it's oneDrive node, log warning message 
                                int type = RPSCommonFunction.getInstance().GetRPSRole().getD2D(job.getDataStoreUUID(),
                                        job.getD2duuid()).getProtectType();
                                String message = "";
                                MessageIDEnum msgIDEnum = MessageIDEnum.MsgID_UninitResKey;
                                // This branch only writes a warning. Unlike the version mismatch
                                // above, it never stops the job.
                                if (type == 6) {
                                    message = WebServiceMessages.getResource("RPSReplicationOneDriveSessionBecauseVersion",
                                            job.getD2dServerName(), rpsReplicationSettings.getHostName(), job.getRpsServerName());
                                    msgIDEnum = MessageIDEnum.MsgID_replication_onedrive_session_to_lower_rps;
                                    // Write Alog: warning
                                    RPSActivityLogUtil.writeWarnALog(job.getJobID(), message, msgIDEnum, job.getD2duuid(), job.getJobType());
                                    logger.warn(message);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Catches failures of the version lookup, the compare, the parse and the
                        // warning lookups alike. None of these stops the job.
                        logger.error("failed to get targetRPSVersion", e);
                    }
                } else {
                    logger.info("Replication script: connect to local rps server.");
                    // For a local target, this node's own ID is the destination server ID.
                    targetRpsUUID = RPSConfiguration.getRPSNodeID();
                }

                // check policy
                logger.info("Replication script: get destination policy");
                RPSPolicy[] destRPSPolicy = null;
                // The destination plan is looked up by the UUID in the replication policy
                // settings, locally or through the client depending on isLocalReplication. An
                // exception leaves destRPSPolicy null, which the check below turns into a stop.
                try {
                    if (isLocalReplication) {
                        destRPSPolicy =
                                RPSPolicyManager.getInstance().getRPSPolicyArray(
                                        rpsReplicationSettings.getReplicationPolicySettings().getUuid());
                    } else {
                        destRPSPolicy =
                                client.getServiceForRPS().getRPSPolicy(
                                        rpsReplicationSettings.getReplicationPolicySettings().getUuid());
                    }
                } catch (Exception e) {
                    logger.error(e);
                }
                // A null or empty result stops the job here, and only the first policy returned is
                // used.
                if (destRPSPolicy == null || destRPSPolicy.length == 0) {
                    logger.error("destination rps policy is null. PolicyUUID : "
                            + rpsReplicationSettings.getReplicationPolicySettings().getUuid());
                    String message = WebServiceMessages.getResource("RPSReplicationSkipJobBecauseCannotGetPolicy",
                            job.getD2dServerName(), rpsReplicationSettings.getReplicationPolicySettings().getName(),
                            rpsReplicationSettings.getHostName());
                    // Write Alog: Failed to start the replication job
                    RPSActivityLogUtil.writeErrALog(job.getJobID(), message,
                            MessageIDEnum.MsgID_rpsreplicationskipjobbecausecannotgetpolicy, job.getD2duuid(), job.getJobType());
                    logger.error("RPS Replication Job cannot get destination policy"
                            + rpsReplicationSettings.getReplicationPolicySettings().getUuid());
                    updateJobHistory("", job.getDataStoreUUID(), job.getDataStoreVersion(job.getDataStoreUUID()), "",
                            0, job.getPlanID(), "");
                    return RPSRepCommonValue.repLaunchErrorCannotConnectRemote;
                }
                // Decrypted for the same reason as the local plan: its data store name and plan
                // UUID feed the script and the history.
                remotePolicy = destRPSPolicy[0];
                RPSPolicyManager.decryptPolicy(remotePolicy);
                // check the plan status
                boolean planEnabled = false;
                // planEnabled is the negation of isPlanDisabled locally, or is taken directly from
                // the remote service. A disabled plan stops only scheduled jobs; manual jobs go
                // on. If the lookup throws, the check is skipped and the job continues.
                try {
                    if (isLocalReplication) {
                        planEnabled = !(DisabledPlan.getInstance().isPlanDisabled(remotePolicy.getId()));
                    } else {
                        planEnabled = client.getServiceForRPS().isRPSPolicyEnabled(remotePolicy.getId());
                    }
                    if (!planEnabled && !job.isManual()) {
                        String message = WebServiceMessages.getResource("RPSReplicationSkipJobBecauseTargetPaused",
                                job.getD2dServerName(), rpsReplicationSettings.getReplicationPolicySettings().getName(),
                                rpsReplicationSettings.getHostName());
                        // Write Alog: Failed to start the replication job
                        RPSActivityLogUtil.writeErrALog(job.getJobID(), message,
                                MessageIDEnum.MsgID_rpsreplicationskipjobbecausetargetpaused, job.getD2duuid(), job.getJobType());
                        logger.error("Remote RPS Plan is paused.");
                        // add job history
                        updateJobHistory(targetRpsUUID, job.getDataStoreUUID(),
                                job.getDataStoreVersion(job.getDataStoreUUID()), "", 0,
                                job.getPlanID(), remotePolicy.getPlanUUID());
                        return RPSRepCommonValue.repLaunchErrorPlanDisabled;
                    }
                } catch (Exception e) {
                    logger.error(e);
                }
                // for Arcserve cloud targets, fall back to the policy id when the plan UUID is empty
                if (RPSSpogUtil.isToArcserveCloud(rpsReplicationSettings)
                        && (remotePolicy.getPlanUUID() == null || remotePolicy.getPlanUUID().isEmpty())) {
                    remotePolicy.setPlanUUID(remotePolicy.getId());
                }
                // check destination data store
                String dataStoreUUID = remotePolicy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName();
                logger.info("Replication script: get destination data store status");
                DataStoreStatusListElem[] elements = null;
                // An exception leaves elements null. Only null is checked before elements[0] is
                // read below.
                try {
                    if (isLocalReplication) {
                        elements = RPSDataStoreManager.getInstance().getDataStoreStatus(dataStoreUUID);
                    } else {
                        elements = client.getServiceForRPS().getDataStoreStatus(dataStoreUUID);
                    }
                } catch (Exception e) {
                    logger.error(e);
                }
                if (elements == null) {
                    logger.error("Can't get datastore elements list : "
                            + remotePolicy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName());
                    String message = WebServiceMessages.getResource("RPSReplicationSkipJobBecauseCannotGetDataStore",
                            job.getD2dServerName(), remotePolicy.getRpsSettings().getRpsDataStoreSettings().getDataStoreDisplayName(),
                            rpsReplicationSettings.getHostName());
                    // Write Alog: Failed to start the replication job
                    RPSActivityLogUtil.writeErrALog(job.getJobID(), message,
                            MessageIDEnum.MsgID_rpsreplicationskipjobbecausecannotgetdatastore, job.getD2duuid(), job.getJobType());
                    logger.error("RPS Replication Job cannot get destination data store:" + dataStoreUUID);
                    updateJobHistory(targetRpsUUID, job.getDataStoreUUID(),
                            job.getDataStoreVersion(job.getDataStoreUUID()), "", 0, job.getPlanID(), remotePolicy.getPlanUUID());
                    return RPSRepCommonValue.repLaunchErrorCannotConnectRemote;
                }
                // Only the first status element is checked. Any overall status other than RUNNING,
                // for example a stopped store, stops the job, and the history record then includes
                // the target store's display name and version.
                long overAllStatus = elements[0].getDataStoreStatus().getOverallStatus();
                if (overAllStatus != DataStoreRunningState.RUNNING.getValue()) {
                    String jobType = RPSCommonUtil.jobType2String(job.getJobType());
                    String message = WebServiceMessages.getResource("jobNotRunStoppedDataStore", elements[0]
                            .getDataStoreSetting().getDisplayName(), rpsReplicationSettings.getHostName(),
                            RPSDataStoreUtil.convertDataStoreStatus2String(overAllStatus), jobType, job.getD2dServerName());
                    // Write Alog: data store not running
                    RPSActivityLogUtil.writeErrALog(job.getJobID(), message,
                            MessageIDEnum.MsgID_jobnotrunstoppeddatastore, job.getD2duuid(), job.getJobType());
                    // add job history
                    updateJobHistory(targetRpsUUID, job.getDataStoreUUID(),
                            job.getDataStoreVersion(job.getDataStoreUUID()),
                            elements[0].getDataStoreSetting().getDisplayName(),
                            elements[0].getDataStoreSetting().getVersion(),
                            job.getPlanID(), remotePolicy.getPlanUUID());
                    logger.error("Destination data store is not in running status : " + overAllStatus);
                    return RPSRepCommonValue.repLaunchErrorCannotConnectRemote;
                }
                // prepare destination data store information
                if (isLocalReplication) {
                    remoteDsInfo = RPSDataStoreManager.getInstance().getDataStoreInstance(dataStoreUUID)[0];
                    jobScript.setRemotePort(RPSCommonFunction.getInstance().getRpelicationTransportPort());
                } else {
                    remoteDsInfo = client.getServiceForRPS().getDataStoreInstance(dataStoreUUID)[0];
                    jobScript.setRemotePort(client.getServiceForRPS().getRpelicationTransportPort());
                }
                // record on the job whether it replicates to Arcserve cloud
                if (localPolicy != null) {
                    // The job's cloud flag is set only when MSP settings exist. The hybrid store
                    // name is set only when that flag is true and cloud info is present.
                    RPSReplicationSettings rpsRepSettings = localPolicy.getRpsSettings().getRpsReplicationSettings();
                    if (rpsRepSettings != null && rpsRepSettings.getMspReplicationSettings() != null) {
                        boolean isReplicateToArcserveCloud = rpsRepSettings.getMspReplicationSettings().getIsReplicateToArcserveCloud();
                        job.setReplicateToArcserveCloud(isReplicateToArcserveCloud);
                        if (isReplicateToArcserveCloud && rpsRepSettings.getMspReplicationSettings().getArcserveCloudInfo() != null) {
                            String hybridStoreName = rpsRepSettings.getMspReplicationSettings().getArcserveCloudInfo().getCloudHybridStoreName();
                            job.setHybridStoreName(hybridStoreName);
                        }
                    }
                }
                logger.info("Finish prechecking add job history");
                // add job history
                updateJobHistory(targetRpsUUID, job.getDataStoreUUID(),
                        job.getDataStoreVersion(job.getDataStoreUUID()),
                        remoteDsInfo.getDatastore_name(),
                        remoteDsInfo.getVersion(),
                        job.getPlanID(), remotePolicy.getPlanUUID());
                return RPSRepCommonValue.repLaunchSuccessful;
            } else {
                logger.error("Policy setting is not correct rpssetting or rpsreplicationsetting is null ");
                return RPSRepCommonValue.repLaunchErrorPolicySetting;
            }
        } else {
            logger.error("Cann't get rps policy by policyId : " + policyUUID);
            return RPSRepCommonValue.repLaunchErrorNoPolicy;
        }
    }


    /**
     * Reverse-mode pre-check. It only checks that the local receiving data store, chosen from the
     * debug or the spog reverse info, is running. It makes no remote call and does not consult the
     * plan settings checked in normal mode. It sets the remote port to this server's transport
     * port and writes a history record before returning.
     */
    private int doPreDetectRevRep() {
        logger.info("Check receive data store status, whether it is running?");
        String receiveDSID = reverseRepDebugEnabled ? debugReverseRepInfo.getLocalRepDestDSID() : spogReverseRepInfo.getLocalRepDestDSID();
        DataStoreStatusListElem[] dsStatus = null;
        
        dsStatus = RPSDataStoreManager.getInstance().getDataStoreStatus(receiveDSID);
         
        // The activity log calls on this path use the overload without a job ID. Only null is
        // checked before dsStatus[0] is read below.
        if (dsStatus == null)
        {
            logger.error("Can't get datastore status with the DSID: " + receiveDSID);
            String message = WebServiceMessages.getResource("RPSReplicationSkipJobBecauseCannotGetDataStore",
                     job.getD2dServerName(),
                    reverseRepDebugEnabled ? debugReverseRepInfo.getLocalRepDestDSName() : spogReverseRepInfo.getLocalRepDestDSName(),
                     job.getRpsServerName());
             
            // Write Alog: Failed to start the replication job
            RPSActivityLogUtil.writeErrALog(message, MessageIDEnum.MsgID_rpsreplicationskipjobbecausecannotgetdatastore,
                 job.getD2duuid(), job.getJobType());
             
            return RPSRepCommonValue.repLaunchErrorCannotConnectRemote;
        }
        // As in normal mode, only the first element's overall status is compared with RUNNING.
        long overAllStatus = dsStatus[0].getDataStoreStatus().getOverallStatus();
        logger.info("Local receive DS status: " + overAllStatus + " DSID:" + receiveDSID);
        if (overAllStatus != DataStoreRunningState.RUNNING.getValue()) {
            String jobType = RPSCommonUtil.jobType2String(job.getJobType());
            String message = WebServiceMessages.getResource("jobNotRunStoppedDataStore", dsStatus[0]
                    .getDataStoreSetting().getDisplayName(), job.getRpsServerName(),
                    RPSDataStoreUtil.convertDataStoreStatus2String(overAllStatus), jobType, job.getD2dServerName());
            // Write Alog: data store not running
            RPSActivityLogUtil.writeErrALog(message, MessageIDEnum.MsgID_jobnotrunstoppeddatastore,
                    job.getD2duuid(), job.getJobType());
            logger.error("eceive data store is not in running status : " + overAllStatus + ", DS:" + receiveDSID);
            return RPSRepCommonValue.repLaunchErrorCannotConnectRemote;
        }
        logger.info("Set remote transport: " + RPSCommonFunction.getInstance().getRpelicationTransportPort());
        // In reverse mode this server is the receiver, so its own replication transport port
        // becomes the script's remote port.
        jobScript.setRemotePort(RPSCommonFunction.getInstance().getRpelicationTransportPort());

        logger.info("Finish prechecking, add job history");
        // The history record lists the cloud data store as the source and the local receiving
        // store as the target, with both versions 0, an empty destination server ID and a literal
        // pseudo target plan ID.
        updateJobHistory("",
                reverseRepDebugEnabled ? debugReverseRepInfo.getCloudDSID() : spogReverseRepInfo.getCloudDSID(),
                0,
                reverseRepDebugEnabled ? debugReverseRepInfo.getLocalRepDestDSID() : spogReverseRepInfo.getLocalRepDestDSID(),
                0,
                job.getPlanID(), "RevRep_Out_Pseudo_PlanID");
        
        return RPSRepCommonValue.repLaunchSuccessful;
        
    }
    
    /**
     * Returns the client name from the local server info held by the remote RPS role. It is the
     * source node name in normal mode and the remote server name in reverse mode.
     */
    protected String getSourceRPSNodeName(){
    	RPSD2DServerInfo info = RPSCommonFunction.getInstance().GetRemoteRPSRole().getLocalServerInfo();
    	return info.getClientName();
    }

    /**
     * Fills the source side of the script. It must run after the matching pre-check, which
     * provides localPolicy or the reverse info it reads. The session range is fixed at 1 to 1 with
     * end flag 1. Reverse mode takes the destination path, credentials and encryption attributes
     * from the cloud data store. Normal mode takes them from the session group and the local
     * plan's data store. The optional proxy is added only in normal mode.
     */
    protected void setLocalSettingInfo() throws ServiceException {
        jobScript.setJobName("");
        jobScript.setJobID(job.getJobID());
        jobScript.setD2DNodeName(job.getD2dServerName());
        jobScript.setD2DNodeGUID(job.getD2duuid());
        jobScript.setPolicyGUID(job.getRPSPolicyUUID());
        jobScript.setBeginSession(1L);
        jobScript.setEndSession(1L);	
        jobScript.setJobEndFlag(1L);
        
        if (reverseRepEnabled)
        {
            // Sets the destination root path and credentials from the cloud data store before the
            // source attributes are built.
            SetReverseRepCloudDestInf(reverseRepDebugEnabled ? debugReverseRepInfo : spogReverseRepInfo);         	
            
            jobScript.setSourceEncCmpAttribute(createSourceDsInfoReverseRep());
            jobScript.setRPSNodeName(reverseRepDebugEnabled ? debugReverseRepInfo.getCloudRPSName() : spogReverseRepInfo.getCloudRPSName());
            // The RPS node ID is this node's ID in both branches. Only the node name differs.
            jobScript.setRpsNodeID(RPSConfiguration.getRPSNodeID());
        }
        else
        {
            jobScript.setRPSNodeName(getSourceRPSNodeName());
            jobScript.setRpsNodeID(RPSConfiguration.getRPSNodeID());
            jobScript.setDestinationRootPath(group.getSessionRootPath());
            jobScript.setDestinationUserName(group.getUserName());
            jobScript.setDestinationPassword(group.getPassword());
            // localDsInfo must be loaded from the local plan's data store before
            // createSourceDsInfo runs, because that method reads only this field.
            localDsInfo = RPSPolicyManager.getDataStoreSettingInfo(
                    localPolicy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName());
            jobScript.setPolicyName(localPolicy.getName());
            jobScript.setSrcPlanUUID(localPolicy.getPlanUUID());
            jobScript.setSourceEncCmpAttribute(createSourceDsInfo());
        }
        // Checked only outside reverse mode, where rpsReplicationSettings has been set by
        // doPreDetect. The configured proxy is added before the target entry from
        // setRemoteSettingInfo. It uses no SSL and no socket sharing.
        if (!reverseRepEnabled && rpsReplicationSettings.isEnableProxy()) {
            RPSRepProxy proxy = new RPSRepProxy();
            proxy.setPassword(rpsReplicationSettings.getProxyPassword());
            proxy.setServerName(rpsReplicationSettings.getProxyHostname());
            proxy.setServerPort(rpsReplicationSettings.getProxyPort());
            proxy.setUsername(rpsReplicationSettings.getProxyUsername());
            proxy.setUseSSL(false);
            proxy.setShareSocket(false);            
            proxyList.add(proxy);
        }
        
    }

    /**
     * Copies encryption, compression and deduplication flags, algorithms, the data password and
     * the store name and display name from localDsInfo. It needs setLocalSettingInfo to have
     * loaded localDsInfo first.
     */
    protected RPSRepEncCmpAttribute createSourceDsInfo() {
        RPSRepEncCmpAttribute sourceAttribute = new RPSRepEncCmpAttribute();
        sourceAttribute.setEnableEncrypt(localDsInfo.getEnableEncryption());
        sourceAttribute.setEncyptAlg(localDsInfo.getEncryptionMethod());
        sourceAttribute.setDataPassword(localDsInfo.getEncryptionPwd());
        sourceAttribute.setEnableCmprs(localDsInfo.getEnableCompression());
        sourceAttribute.setCmprsAlg(localDsInfo.getCompressionMethod());
        sourceAttribute.setEnableGDD(localDsInfo.getEnableGDD());
        sourceAttribute.setDSName(localDsInfo.getDatastore_name());
        sourceAttribute.setDSDisplayName(localDsInfo.getDisplayName());
        return sourceAttribute;
    }

    /**
     * In reverse replication the cloud data store is the source, so its encryption, compression
     * and deduplication settings, password, ID and name form the source attribute. The same fields
     * come from whichever reverse info reverseRepDebugEnabled selects.
     */
    protected RPSRepEncCmpAttribute createSourceDsInfoReverseRep()
    {
        RPSRepEncCmpAttribute sourceAttribute = new RPSRepEncCmpAttribute();

        if (reverseRepDebugEnabled)
        {
            sourceAttribute.setEnableGDD(debugReverseRepInfo.getCloudDSEnableGDD());
            sourceAttribute.setEnableEncrypt(debugReverseRepInfo.getCloudDSEnableEncrypt());
            sourceAttribute.setEnableCmprs(debugReverseRepInfo.getCloudDSEnableCompress());
            sourceAttribute.setEncyptAlg(debugReverseRepInfo.getCloudDSEncryptAlg());
            sourceAttribute.setCmprsAlg(debugReverseRepInfo.getCloudDSCompressAlg());
            sourceAttribute.setDataPassword(debugReverseRepInfo.getCloudDSPsw());
            sourceAttribute.setDSName(debugReverseRepInfo.getCloudDSID());
            sourceAttribute.setDSDisplayName(debugReverseRepInfo.getCloudDSName());
        }
        else
        {
            sourceAttribute.setEnableGDD(spogReverseRepInfo.getCloudDSEnableGDD());
            sourceAttribute.setEnableEncrypt(spogReverseRepInfo.getCloudDSEnableEncrypt());
            sourceAttribute.setEnableCmprs(spogReverseRepInfo.getCloudDSEnableCompress());
            sourceAttribute.setEncyptAlg(spogReverseRepInfo.getCloudDSEncryptAlg());
            sourceAttribute.setCmprsAlg(spogReverseRepInfo.getCloudDSCompressAlg());
            sourceAttribute.setDataPassword(spogReverseRepInfo.getCloudDSPsw());
            sourceAttribute.setDSName(spogReverseRepInfo.getCloudDSID());
            sourceAttribute.setDSDisplayName(spogReverseRepInfo.getCloudDSName());
        }
        return sourceAttribute;
    }

    /**
     * Builds the destination root path as the cloud data store path, one backslash, then the agent
     * name followed by the agent ID in square brackets. For example, path "D:\\store", agent
     * "node1" and ID "a1" give "D:\\store\\node1[a1]". A path already ending in a backslash gets
     * no second one.
     */
    private void  SetReverseRepCloudDestInf(JReverseReplicationInfo revRepInfo)
    {
    	String  pathWithClient = revRepInfo.getCloudDSPath();
    	
    	if (!pathWithClient.endsWith("\\"))
    	{
    		pathWithClient += "\\";
    	}
    	
    	pathWithClient += revRepInfo.getRepAgentName();
    	pathWithClient += "[";
    	pathWithClient += revRepInfo.getRepAgentID();
    	pathWithClient += "]";
    	
    	jobScript.setDestinationRootPath(pathWithClient);
        jobScript.setDestinationUserName(revRepInfo.getCloudDSPathUser());
        jobScript.setDestinationPassword(revRepInfo.getCloudDSPathPsw());
    }
    
    /**
     * Fills the target side of the script in normal mode from remotePolicy, remoteDsInfo,
     * rpsReplicationSettings and targetRpsUUID. It must run after doPreDetect has set all four. It
     * also adds the target server's proxy entry and always returns repLaunchSuccessful.
     */
    private int setRemoteSettingInfo() {
        jobScript.setRemotePolicyName(remotePolicy.getName());
        jobScript.setTargetPlanUUID(remotePolicy.getPlanUUID());
        job.setTargetPlanUUID(remotePolicy.getPlanUUID());
        // The remote root path is the target store path plus the host folder derived from the
        // session root path. For example, store "E:\\ds" gives "E:\\ds\\" followed by that folder.
        String destPath = remoteDsInfo.getDSCommSetting().getStorePath();
        if (!destPath.endsWith("\\")) {
            destPath += "\\";
        }
        jobScript.setRemoteDestinationRootPath(
                destPath + RPSCommonUtil.getHostFolderFromDestinationPath(group.getSessionRootPath()));
        jobScript.setRemoteDestinationUserName(remoteDsInfo.getDSCommSetting().getUser());
        // The target store password is decrypted here before being placed in the script. The user
        // name is copied as stored.
        jobScript.setRemoteDestinationPassword(
                RPSCommonUtil.decryptStr(remoteDsInfo.getDSCommSetting().getPassword()));
        RPSRepEncCmpAttribute destAttribute = new RPSRepEncCmpAttribute();
        destAttribute.setEnableEncrypt(remoteDsInfo.getEnableEncryption());
        destAttribute.setEncyptAlg(remoteDsInfo.getEncryptionMethod());
        destAttribute.setDataPassword(remoteDsInfo.getEncryptionPwd());
        destAttribute.setEnableCmprs(remoteDsInfo.getEnableCompression());
        destAttribute.setCmprsAlg(remoteDsInfo.getCompressionMethod());
        destAttribute.setEnableGDD(remoteDsInfo.getEnableGDD());
        destAttribute.setDSName(remoteDsInfo.getDatastore_name());
        destAttribute.setDSDisplayName(remoteDsInfo.getDisplayName());
        jobScript.setDestEncCmpAttribute(destAttribute);

        // The MSP user flag is true exactly when MSP replication settings exist.
        jobScript.setMspUser(rpsReplicationSettings.getMspReplicationSettings() != null ? true
                : false);

        jobScript.setUserName(rpsReplicationSettings.getUserName());
        jobScript.setPassword(rpsReplicationSettings.getPassword());

        if (rpsReplicationSettings.getMspReplicationSettings() != null) {
            MspReplicationSettings mspSetting =
                    rpsReplicationSettings.getMspReplicationSettings();
            // Cloud info is copied only when it exists and has a non-empty organization ID.
            if (mspSetting.getArcserveCloudInfo() != null
                    && !StringUtil.isEmptyOrNull(mspSetting.getArcserveCloudInfo()
                            .getOrganizationId())) {
                jobScript.setArcserveCloudInfo(rpsReplicationSettings.getMspReplicationSettings()
                        .getArcserveCloudInfo());
            }
        }

        // This entry describes the target server itself: the replication login, the host from
        // getRemoteProxyNameBySetting, the configured port, and SSL when the protocol value is 1.
        RPSRepProxy proxy = new RPSRepProxy();
        proxy.setPassword(rpsReplicationSettings.getPassword());
        proxy.setServerName(RPSCommonUtil.getRemoteProxyNameBySetting(rpsReplicationSettings));
        proxy.setServerPort(rpsReplicationSettings.getPort());
        proxy.setUsername(rpsReplicationSettings.getUserName());
        proxy.setUseSSL(rpsReplicationSettings.getProtocol() == 1 ? true : false);
        proxy.setShareSocket(false);
        proxyList.add(proxy);
        jobScript.setRemoteRPSID(targetRpsUUID);
        // A transport mode of 0 maps to "socket". Every other value maps to "http".
        jobScript.setRemoteTransportMode(
                rpsReplicationSettings.getTransportMode() == 0 ? "socket"
                        : "http");
        jobScript.setRemoteServer(rpsReplicationSettings.getHostName());

        // The stream count, throttling and makeup retry count come from the plan, unlike the fixed
        // constants used in reverse mode.
        jobScript.setStreamNumber(rpsReplicationSettings.getStreamNumber());
        jobScript.setBandWidthThrotting(rpsReplicationSettings.getBandwidthThrotting());
        jobScript.setMaxMackupRetryTimes(rpsReplicationSettings.getMakeupRetryTimes());
        jobScript.setRemotePolicyGUID(rpsReplicationSettings.getReplicationPolicySettings().getUuid());
        jobScript.setTargetPlanName(targetPlanName);
        return RPSRepCommonValue.repLaunchSuccessful;
    }

    /**
     * Fills the target side of the script in reverse mode. This server becomes the remote server.
     * Pseudo policy and plan names and IDs stand in for a target plan, and fixed transport
     * constants replace plan settings. The destination store is the local receiving data store
     * whose GUID is passed in. The method always returns repLaunchSuccessful unless a call throws.
     */
    private int setRemoteSettingInfoRevRep(String destLocalDSGUID) throws ServiceException {

        jobScript.setRemoteRPSID(RPSConfiguration.getRPSNodeID());
        jobScript.setRemotePolicyName("RevRep_In_Pseudo_PolicyName");
        jobScript.setRemotePolicyGUID("RevRep_In_Pseudo_PolicyID");
        jobScript.setTargetPlanUUID("RevRep_In_Pseudo_PlanID");
        jobScript.setTargetPlanName("RevRep_In_Pseudo_PlanName");
        // The job also records the pseudo plan ID, matching the target plan UUID written into the
        // script.
        job.setTargetPlanUUID("RevRep_In_Pseudo_PlanID");
        
        logger.info("RemotePolicyName: " + jobScript.getRemotePolicyName() + ", RemotePolicyGUID: " + jobScript.getRemotePolicyGUID());
        logger.info("TargetPlanUUID: " + jobScript.getTargetPlanUUID() + ", TargetPlanName: " + jobScript.getTargetPlanName());        
        logger.info("RemoteRPSID: " + jobScript.getRemoteRPSID());
        
        // The remote server is this node's own client name, and the port and transport mode are
        // fixed for a receiver on this server.
        jobScript.setRemoteServer(getSourceRPSNodeName());
        jobScript.setRemotePort(RPSCommonFunction.getInstance().getRpelicationTransportPort());
        jobScript.setRemoteTransportMode(REP_REMOTE_TRANSPORT_MODE);
        jobScript.setStreamNumber(REP_STREAM_NUMBER);
        jobScript.setBandWidthThrotting(REP_BAND_WIDTH_THROTTING);
        jobScript.setMaxMackupRetryTimes(REP_MAX_MACKUP_RETRY_TIMES);
        
        logger.info("RemoteServer: " + jobScript.getRemoteServer() + ", RemotePort: " + jobScript.getRemotePort() + ", StreamNumber: " + jobScript.getStreamNumber()
                + ", BandWidthThrotting: " + jobScript.getBandWidthThrotting() + ", MaxMackupRetryTimes: " + jobScript.getMaxMackupRetryTimes() + ", BandWidthThrotting: " + jobScript.getBandWidthThrotting());

        // Settings of the local receiving data store. Its path, credentials and encryption
        // attributes fill the script's remote destination fields.
        DataStoreSettingInfo reverseLocalDsInfo = RPSPolicyManager.getDataStoreSettingInfo(destLocalDSGUID);
        
        String destPath = reverseLocalDsInfo.getDSCommSetting().getStorePath();
        if (!destPath.endsWith("\\")) 
        {
            destPath += "\\";
        }
                
        // The per-agent folder name under the receiving store path comes from the native
        // RPSGetRevRepNodeFolder call with the agent name and ID.
        destPath += RPSWSJNI.RPSGetRevRepNodeFolder(
        		reverseRepDebugEnabled ? debugReverseRepInfo.getRepAgentName() : spogReverseRepInfo.getRepAgentName(),
        		reverseRepDebugEnabled ? debugReverseRepInfo.getRepAgentID() : spogReverseRepInfo.getRepAgentID());
        
        jobScript.setRemoteDestinationRootPath(destPath);
        jobScript.setRemoteDestinationUserName(reverseLocalDsInfo.getDSCommSetting().getUser());
        // The store password is decrypted before use, as in normal mode.
        jobScript.setRemoteDestinationPassword(RPSCommonUtil.decryptStr(reverseLocalDsInfo.getDSCommSetting().getPassword()));
        
        logger.info("RemoteDestinationRootPath: " + jobScript.getRemoteDestinationRootPath());
        logger.info("RemoteDestinationUserName: " + jobScript.getRemoteDestinationUserName());
        
        RPSRepEncCmpAttribute destDSAttribute = new RPSRepEncCmpAttribute ();
        
        destDSAttribute.setDSName(reverseLocalDsInfo.getDatastore_name());
        destDSAttribute.setDSDisplayName(reverseLocalDsInfo.getDisplayName());
        destDSAttribute.setEnableEncrypt(reverseLocalDsInfo.getEnableEncryption());
        destDSAttribute.setEncyptAlg(reverseLocalDsInfo.getEncryptionMethod());
        destDSAttribute.setDataPassword(reverseLocalDsInfo.getEncryptionPwd());
        destDSAttribute.setEnableCmprs(reverseLocalDsInfo.getEnableCompression());
        destDSAttribute.setCmprsAlg(reverseLocalDsInfo.getCompressionMethod());
        destDSAttribute.setEnableGDD(reverseLocalDsInfo.getEnableGDD());
        
        jobScript.setDestEncCmpAttribute(destDSAttribute);

        logger.info("ReceiveDS GUID: " + destDSAttribute.getDSName());
        logger.info("ReceiveDS Name: " + destDSAttribute.getDSDisplayName());
        logger.info("ReceiveDS EnableEncrypt: " + destDSAttribute.getEnableEncrypt() + ", EncyptAlg: " + destDSAttribute.getEncyptAlg() + ", EnableCmprs: " + destDSAttribute.getEnableCmprs() + ", CmprsAlg: " + destDSAttribute.getCmprsAlg() + ", EnableGDD: " + destDSAttribute.getEnableGDD());
        
        // Reverse replication is never flagged as an MSP user.
        jobScript.setMspUser(false); 

        logger.info("MspUser: " + jobScript.isMspUser());

        // The null check matters on this path: launchJob skips doPreDetect, the only method in
        // this class that assigns rpsReplicationSettings.
        if (rpsReplicationSettings != null && rpsReplicationSettings.getMspReplicationSettings() != null) {
            MspReplicationSettings mspSetting =
                    rpsReplicationSettings.getMspReplicationSettings();
            if (mspSetting.getArcserveCloudInfo() != null
                    && !StringUtil.isEmptyOrNull(mspSetting.getArcserveCloudInfo()
                            .getOrganizationId())) {
                jobScript.setArcserveCloudInfo(rpsReplicationSettings.getMspReplicationSettings()
                        .getArcserveCloudInfo());
            }
        }

        return RPSRepCommonValue.repLaunchSuccessful;
    }


     /**
      * Parses the debug XML file into reverseRepDebugScript with a fresh JAXB context and
      * unmarshaller. A failure in either step is only logged, and reverseRepDebugScript keeps its
      * earlier value, which is null on the first call.
      */
     protected void getReverseReplicationDebugScriptSetting(File debugScriptFile) 
     {
        try 
        {
            jaxbContext = JAXBContext.newInstance(ReverseReplicationDebugScript.class);
            reverseRepDebugScriptUnmashaller = jaxbContext.createUnmarshaller();            
        } 
        catch (JAXBException e) {
            logger.error("Failed to create reverse rep debug script unmarshaller\r\n" + e.getMessage());
            e.printStackTrace();
        }
        
        try 
        {
            // parse without DTDs or external entities
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // The try-with-resources block closes the file stream whether or not unmarshalling
            // succeeds.
            try (InputStream input = new FileInputStream(debugScriptFile))
            {
                XMLStreamReader reader = inputFactory.createXMLStreamReader(input);
                reverseRepDebugScript = (ReverseReplicationDebugScript)reverseRepDebugScriptUnmashaller.unmarshal(reader);
            }
        } 
        catch (JAXBException e) 
        {
            logger.error("Failed to unmashalle reverse rep debug script for JAXBException:\r\n" + e.getMessage());
        }
         catch (Exception e)
         {
             logger.error("Failed to unmashalle reverse rep debug script for Exception:\r\n" + e.getMessage());
         }
    }
    
    /**
     * Builds debugReverseRepInfo from the debug XML file in the configuration directory. If the
     * file is missing, the info stays a new, empty object. The port value 8014 is replaced by the
     * file's port sharing port whenever the file is read.
     */
    protected void generateDebugReverseRepInfo(String agentID)
    {
        long testPortSharingPort = 8014;
        
        DataStoreFileServer testCloudFileServerInfo = new DataStoreFileServer();
        ReverseReplicationType testReverseReplicationTypeInfo = new ReverseReplicationType();
        
        debugReverseRepInfo = new JReverseReplicationInfo ();
        
        String fileName = RPSConfiguration.getConfigurationPath() + ReverseReplicationDebugScriptFile;
        
        File debugScriptFile = new File(fileName);
        if (debugScriptFile.exists()) 
        {
            logger.info("generateDebugReverseRepInfo -- get debug info from file:" + fileName);
            
            // The file is parsed again on each call, and the fields below read the freshly
            // unmarshalled script.
            getReverseReplicationDebugScriptSetting(debugScriptFile);
            
            String testCloudRPSName = reverseRepDebugScript.getCloudRPSName();
            String testCloudRPSID = reverseRepDebugScript.getCloudRPSID();
            
            testPortSharingPort = reverseRepDebugScript.getCloudPortSharingPort();
            
            // The cloud data store's ID, name, path, credentials, parameters, encryption,
            // compression, deduplication and file server port are grouped into one file server
            // object on the reverse info.
            testCloudFileServerInfo.setDSID(reverseRepDebugScript.getCloudDataStoreID());
            testCloudFileServerInfo.setDSName(reverseRepDebugScript.getCloudDataStoreName());
            testCloudFileServerInfo.setCommonPath(reverseRepDebugScript.getCloudDataStorePath());
            testCloudFileServerInfo.setPathUsername(reverseRepDebugScript.getCloudDataStorePathUser());
            testCloudFileServerInfo.setPathPsw(reverseRepDebugScript.getCloudDataStorePathPsw());
            testCloudFileServerInfo.setDSParams(reverseRepDebugScript.getCloudDataStoreParams());
            testCloudFileServerInfo.setEnableGDD(reverseRepDebugScript.getDSEnableGDD());
            testCloudFileServerInfo.setEnableEncrypt(reverseRepDebugScript.getDSEnableEncrypt());
            testCloudFileServerInfo.setEnableCmprs(reverseRepDebugScript.getDSEnableCompress());
            testCloudFileServerInfo.setEncryptAlg(reverseRepDebugScript.getDSEncryptAlg());
            testCloudFileServerInfo.setCmprsAlg(reverseRepDebugScript.getDSCompressAlg());
            testCloudFileServerInfo.setDSPsw(reverseRepDebugScript.getCloudDataStorePsw());
            testCloudFileServerInfo.setFileServerPort(reverseRepDebugScript.getCloudFileServerPort());
            
            // The session type, recovery point list, retention type and keep days are grouped into
            // the reverse replication type info.
            testReverseReplicationTypeInfo.setSessionType(reverseRepDebugScript.getReverseRepType());
            testReverseReplicationTypeInfo.setRecoveryPointIDStr(reverseRepDebugScript.getRecoveryPointList());
            testReverseReplicationTypeInfo.setRetentionType(reverseRepDebugScript.getRetentionType());
            testReverseReplicationTypeInfo.setKeepDays(reverseRepDebugScript.getKeepDays());
            
            String testRepAgentName = reverseRepDebugScript.getRecoveryAgentName();
            String testRepAgentID = reverseRepDebugScript.getRecoveryAgentID();
            
            String testRepDestLocalDSName = reverseRepDebugScript.getLocalDataStoreName();
            String testRepDestLocalDSID = reverseRepDebugScript.getLocalDataStoreID();
            
            logger.info("Generate debug file cloud RPS testing information complete.");
            
            // The cloud RPS fields, the two grouped objects, the agent identity and the local
            // receiving store identity are set together on the new debugReverseRepInfo.
            debugReverseRepInfo.setCloudRPSName(testCloudRPSName);
            debugReverseRepInfo.setCloudRPSID(testCloudRPSID);
            debugReverseRepInfo.setCloudPortSharingPort(testPortSharingPort);
            debugReverseRepInfo.setDataStoreFileServerInfo(testCloudFileServerInfo);
            debugReverseRepInfo.setReverseReplicationTypeInfo(testReverseReplicationTypeInfo);
            
            debugReverseRepInfo.setRepAgentName(testRepAgentName);
            debugReverseRepInfo.setRepAgentID(testRepAgentID);
            debugReverseRepInfo.setLocalRepDestDSName(testRepDestLocalDSName);
            debugReverseRepInfo.setLocalRepDestDSID(testRepDestLocalDSID);
        }
    }

    /**
     * Builds spogReverseRepInfo from values that ReverseReplicationManager holds for the agent ID.
     * Each field is a separate lookup by that ID, and the agent ID itself is stored as the
     * replication agent ID.
     */
    protected void generateSPOGReverseRepInfo(String agentID)
    {
        spogReverseRepInfo = new JReverseReplicationInfo();
        
        logger.info("generate reverse replication information from SPOG calling.");
        
        spogReverseRepInfo.setCloudRPSName(ReverseReplicationManager.getInstance().getCloudRPSName(agentID));
        spogReverseRepInfo.setCloudRPSID(ReverseReplicationManager.getInstance().getCloudRPSID(agentID));
        spogReverseRepInfo.setCloudPortSharingPort(ReverseReplicationManager.getInstance().getCloudPortSharingPort(agentID));
        spogReverseRepInfo.setDataStoreFileServerInfo(ReverseReplicationManager.getInstance().getCloudFileServerInfo(agentID));
        spogReverseRepInfo.setReverseReplicationTypeInfo(ReverseReplicationManager.getInstance().getReverseReplicationTypeInfo(agentID));
        
        spogReverseRepInfo.setRepAgentID(agentID);
        spogReverseRepInfo.setRepAgentName(ReverseReplicationManager.getInstance().getRecoveryAgentName(agentID));
        spogReverseRepInfo.setLocalRepDestDSID(ReverseReplicationManager.getInstance().getRepReceiveDSID(agentID));
        spogReverseRepInfo.setLocalRepDestDSName(ReverseReplicationManager.getInstance().getRepReceiveDSName(agentID));
        
    }
    
    /**
     * Logs the cloud RPS, cloud data store, session type, retention and agent fields of the given
     * info. No passwords are written. It expects getReverseReplicationTypeInfo to return a
     * non-null object.
     */
    protected void outputReverseRepInfo(JReverseReplicationInfo rRepInfo)
    {
        logger.info("cloud RPS information: ------");
        logger.info("Cloud RPS name:" + rRepInfo.getCloudRPSName());
        logger.info("Cloud RPS ID:" + rRepInfo.getCloudRPSID());
        logger.info("Cloud RPS PortSharing port:" + rRepInfo.getCloudPortSharingPort());
         
        logger.info("Cloud data store name:" + rRepInfo.getCloudDSName());
        logger.info("Cloud data store GUID:" + rRepInfo.getCloudDSID());
        logger.info("Cloud data store path:" + rRepInfo.getCloudDSPath());
        logger.info("Cloud data store user:" + rRepInfo.getCloudDSPathUser());
        logger.info("Cloud data store enable GDD:" + rRepInfo.getCloudDSEnableGDD());
        logger.info("Cloud data store enable Encrypt:" + rRepInfo.getCloudDSEnableEncrypt());
        logger.info("Cloud data store enable Compress:" + rRepInfo.getCloudDSEnableCompress());
        logger.info("Cloud data store encrypt alg:" + rRepInfo.getCloudDSEncryptAlg());
        logger.info("Cloud data store compress alg:" + rRepInfo.getCloudDSCompressAlg());
        logger.info("Cloud file server port:" + rRepInfo.getCloudDSFileServerPort());
        
        logger.info("Reverse Replication session Type:" + rRepInfo.getReverseReplicationTypeInfo().getSessionType());
        logger.info("Reocvery point list:" + rRepInfo.getReverseReplicationTypeInfo().getRecoveryPointIDStr());
        logger.info("Retention Type:" + rRepInfo.getReverseReplicationTypeInfo().getRetentionType());
        logger.info("Retention keep days:" + rRepInfo.getReverseReplicationTypeInfo().getKeepDays());
        
        logger.info("Replication agent name:" + rRepInfo.getRepAgentName());
        logger.info("Replication agent GUID:" + rRepInfo.getRepAgentID());
        logger.info("Rep dest local data store name:" + rRepInfo.getLocalRepDestDSName());
        logger.info("Rep dest local data store GUID:" + rRepInfo.getLocalRepDestDSID());
        
        logger.info("cloud RPS information end.------");
    }

    /**
     * Collects the job type, target policy GUID and manual flag for the script's JSON extension
     * field. In normal mode the log line also reads remotePolicy, so this must run after
     * doPreDetect.
     */
    protected RPSReplicationExtendsModel getExtendsField(){
    	RPSReplicationExtendsModel model = new RPSReplicationExtendsModel();
    	model.setJobType(job.getJobType());
    	model.setTargetPolicyUUID(jobScript.getRemotePolicyGUID());
    	if (this.reverseRepEnabled) {
    		logger.info("getExtendsField. ReceivePolicyID:"+jobScript.getRemotePolicyGUID());
    	} else {
    		logger.info("getExtendsField. OriginalPolicyID:"+this.remotePolicy.getId()+"; NewPolicyID:"+jobScript.getRemotePolicyGUID());
    	}
    	model.setManual(job.isManual());
    	return model;
    }
    
    /**
     * Runs after the remote setting step, because the extension model reads the remote policy GUID
     * that step writes into the script.
     */
    private void addReplicationExtendField(){
    	jobScript.setJsonExtendsInfo(JsonUtil.getStringFromObj(getExtendsField()));
    }
    
    /**
     * Runs the whole launch. It first settles the reverse flags and reverse info, then runs the
     * pre-check matching the mode. Next it fills the local and remote settings, attaches the proxy
     * list and extension field, and submits. A pre-check or remote-setting failure returns that
     * step's code. Any exception, or a non-zero submit result, returns repLaunchErrorCommon.
     */
    public long launchJob() {
        logger.info("jobid : " + job.getJobID() + "server : " + job.getRpsServerName() 
                + "d2dserver : " + job.getD2dServerName());

        long result = RPSRepCommonValue.repLaunchErrorCommon;
        try {
            logger.info("Replication script: Start create replication job script");

            // Replaces any values given earlier through setReverseRepEnabled and
            // setReverseRepDebugEnabled. The boolean result is not used here.
            checkReverseRepStatus(job.getD2duuid());            
            setReverseRepJobInfo();

            // prepare job data and precheck
            if (reverseRepEnabled)
            {
                result = doPreDetectRevRep();
            }
            else
            {
                result = doPreDetect();
            }

            
            if (result != RPSRepCommonValue.repLaunchSuccessful) {
                logger.error("Replication pre-detect failed. Not trigger the job. ");
                return result;
            }

            // Both branches below rely on setLocalSettingInfo having run. In normal mode it also
            // adds the optional proxy ahead of the target entry.
            setLocalSettingInfo();
            if (reverseRepEnabled)
            {
                result = setRemoteSettingInfoRevRep(
                        reverseRepDebugEnabled ? debugReverseRepInfo.getLocalRepDestDSID() : spogReverseRepInfo.getLocalRepDestDSID());
            }
            else
            {
                result = setRemoteSettingInfo();
            }
            if (result != RPSRepCommonValue.repLaunchSuccessful) {
                return result;
            }
            //Add proxy list to jobscript
            if (proxyList.size() > 0) {
                jobScript.setProxyList(proxyList);
            }
            addReplicationExtendField();
            logger.info("Replication script: submit replication job ");
            long ret = submitRepJob();
            // The native call reports success as 0. Any other value is logged in the activity log
            // with the returned code, and the method returns repLaunchErrorCommon.
            if (ret == 0) {
                result = RPSRepCommonValue.repLaunchSuccessful;
            } else {
                String message =
                        WebServiceMessages.getResource("RPSReplicationSubmitJobFailed", job.getD2dServerName(), (new Long(ret)).toString());
                RPSActivityLogUtil.writeErrALog(job.getJobID(), MessageIDEnum.MsgID_rpsreplicationsubmitjobfailed, message);
                logger.error("Failed to launch replication utility. ret = " + ret);
            }
        } catch (Exception e) {
            logger.error("Failed to assemble replication job script and launch replication utility.", e);
        }
        logger.info("submit replication job finished. Result : " + result);
        return result;
    }

    /**
     * Sets the script version to 1 and the job type: 45 in reverse mode, otherwise the job's own
     * type. The target job type is 24 when the job type is 22 and 44 for every other type. After
     * the native replicate call, the reverse info for the node GUID is cleared whatever the call
     * returned.
     */
    public long submitRepJob() {
        long result = -1;
        if (jobScript != null) {
            jobScript.setVersion(1L);

            if (reverseRepEnabled)
            {
                jobScript.setJobType(45L);
            }
            else
            {
                jobScript.setJobType(job.getJobType());
            }
            jobScript.setTargetJobType(job.getJobType() == 22L ? 24L : 44L);
            jobScript.setJobTypeString(AF_JOBTYPE_REPLICATION_STRING);

            result = RPSCommonService.getInstance().getRPSNativeFacade().replicate(jobScript);

            ReverseReplicationManager.getInstance().clearRepInfo(jobScript.getD2DNodeGUID());
        }
        return result;
    }

    /**
     * Builds a history record in which both the source node and the RPS node are this server's ID,
     * then stores it through the native facade. Every call in this class ignores the returned
     * value.
     */
    private long updateJobHistory(String repDstUUID, String datastoreUUID, long dataStoreVersion,
            String targetDatastoreUUID, long targetDataStoreVersion, String planUUID, String targetPlanUUID) {
        JJobHistory jobHistory =
                RPSCommonUtil.generateJobHistory(job.getJobID(), job.getJobType(),
                        RPSConfiguration.getRPSNodeID(), job.getD2duuid(), job.getD2dServerName(),
                        RPSConfiguration.getRPSNodeID(), repDstUUID, datastoreUUID, dataStoreVersion, targetDatastoreUUID,
                        targetDataStoreVersion, planUUID, targetPlanUUID);
        return RPSCommonService
                .getInstance()
                .getRPSNativeFacade()
                .updateRPSJobHistory(jobHistory);
    }


    /**
     * launchJob recomputes this flag in checkReverseRepStatus, so a value set here lasts only
     * until launchJob starts.
     */
    public void setReverseRepEnabled(boolean val)
    {
        reverseRepEnabled = val;
    }
    
    /**
     * Also overwritten by checkReverseRepStatus at the start of launchJob.
     */
    public void setReverseRepDebugEnabled(boolean val)
    {
        reverseRepDebugEnabled = val;
    }
    
    /**
     * Chooses the mode for the agent. A non-empty cloud RPS name from ReverseReplicationManager
     * means spog reverse replication. Otherwise the debug file's existence means debug reverse
     * replication, and its absence means normal replication. Both flags are assigned on every
     * path, and the result is true exactly when reverse replication is on.
     */
    private boolean checkReverseRepStatus(String agentID)
    {
        if (ReverseReplicationManager.getInstance().getCloudRPSName(agentID).isEmpty())
        {
            String fileName = RPSConfiguration.getConfigurationPath() + ReverseReplicationDebugScriptFile;
            File debugScriptFile = new File(fileName);
            if (!debugScriptFile.exists()) 
            {
                logger.info("Reverse rep debug script file not exist, reverse replication NOT enabled:"+fileName);
                
                reverseRepEnabled = false;
                reverseRepDebugEnabled = false;
            }
            else
            {
                logger.info("Reverse rep debug script file exist, reverse replication enabled:"+fileName);
                
                reverseRepEnabled = true;
                reverseRepDebugEnabled = true;
                
                return true;
            }
            return false;
            
        } 
        else 
        {
            logger.info("The cloud RPS name has bee set by SPOG, reverse replication is enabled");
            reverseRepEnabled = true;
            reverseRepDebugEnabled = false;  
            return true;
        }
 
    }
    
    /**
     * Does nothing in normal mode. In reverse mode it builds the debug or spog info for the job's
     * agent, attaches it to the script and logs it. Pre-checks and setting steps read that info
     * later.
     */
    private void setReverseRepJobInfo()
    {
        if (reverseRepEnabled)
        {
            logger.info("Reverse replication is enabled. Recovery agent ID:" + job.getD2duuid());

            if (reverseRepDebugEnabled)
            {            	
                generateDebugReverseRepInfo(job.getD2duuid());
                jobScript.setReverseReplicationInfo(debugReverseRepInfo);
                
                outputReverseRepInfo(debugReverseRepInfo);
            }
            else
            {            	
                generateSPOGReverseRepInfo(job.getD2duuid());
                jobScript.setReverseReplicationInfo(spogReverseRepInfo);
                
                outputReverseRepInfo(spogReverseRepInfo);
            }
        }

    }

}
