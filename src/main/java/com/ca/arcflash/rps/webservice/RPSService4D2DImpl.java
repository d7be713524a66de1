/*
 * Serves the recovery point server's JAX-WS endpoint, which agents and proxies call to register
 * nodes, read policy and datastore details, submit jobs, report job progress and browse archive
 * catalogs. Nearly every method is a thin facade. It calls checkSession first, then hands the work
 * to a singleton such as the role object from RPSCommonFunction, RPSJobService4D2D,
 * RPSCommonService, RPSPolicyManager or the native facade. Failures in job submission are logged
 * and rethrown as an AxisFault. A ServiceException caught on its own goes through
 * convertServiceException2AxisFault so its error code survives. The archive catalog browsers open
 * a machine handle, then a volume handle, and close them in reverse order before returning. The
 * only state held here is the injected WebServiceContext, used once to build the shared common
 * utility.
 */
package com.ca.arcflash.rps.webservice;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.listener.service.event.ActivityLogEvent;
import com.ca.arcflash.listener.service.event.DataSyncEvent;
import com.ca.arcflash.listener.service.event.DatastoreStatusChangeEvent;
import com.ca.arcflash.listener.service.event.FlashEvent;
import com.ca.arcflash.listener.service.event.JobEvent;
import com.ca.arcflash.listener.service.event.JobEventArg;
import com.ca.arcflash.listener.service.event.JobHistoryEvent;
import com.ca.arcflash.listener.service.event.SessionReportEvent;
import com.ca.arcflash.rps.common.CommonServiceUtilImpl;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.jni.model.JArchiveCatalogDetail;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.data.policy.RPSSettings;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.rps.webservice.filecopy.RPSFileCopyUtil;
import com.ca.arcflash.rps.webservice.job.LinuxBackupJobArg;
import com.ca.arcflash.rps.webservice.job.LinuxBaseJobArg;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.service.RPSArService;
import com.ca.arcflash.rps.webservice.service.RPSArchive2TapeService;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.service.RPSConversionService;
import com.ca.arcflash.rps.webservice.service.RPSJobMonitorService;
import com.ca.arcflash.rps.webservice.service.RPSJobService4D2D;
import com.ca.arcflash.rps.webservice.service.RPSJobService4LinuxD2D;
import com.ca.arcflash.rps.webservice.service.RPSVirtualStandbyService;
import com.ca.arcflash.service.RestoreService;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.webservice.AxisFault;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.ConnectionInfo;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.archive.ArchiveDestinationConfig;
import com.ca.arcflash.webservice.data.archive.ArchiveDestinationVolumeConfig;
import com.ca.arcflash.webservice.data.archive2tape.ArchiveConfig;
import com.ca.arcflash.webservice.data.archive2tape.ArchiveSourceItem;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.catalog.ArchiveCatalogItem;
import com.ca.arcflash.webservice.data.job.rps.ArJobSubmitArg;
import com.ca.arcflash.webservice.data.job.rps.ArRroxyRegArg;
import com.ca.arcflash.webservice.data.job.rps.ArchiveJobArg;
import com.ca.arcflash.webservice.data.job.rps.BackupJobArg;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArg;
import com.ca.arcflash.webservice.data.job.rps.CatalogJobArg;
import com.ca.arcflash.webservice.data.job.rps.CopyJobArg;
import com.ca.arcflash.webservice.data.job.rps.IVMJobArg;
import com.ca.arcflash.webservice.data.job.rps.RestoreJobArg;
import com.ca.arcflash.webservice.data.job.rps.VirtualStandbyJobSubmitArg;
import com.ca.arcflash.webservice.data.job.rps.VirtualStandbyProxyRegArg;
import com.ca.arcflash.webservice.data.restore.BackupD2D;
import com.ca.arcflash.webservice.data.restore.DataStoreInfo;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;
import com.ca.arcflash.webservice.data.restore.RpsPolicy4D2DRestore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;

@WebService(endpointInterface = "com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D")
public class RPSService4D2DImpl extends BaseRPSServiceImpl implements IRPSService4D2D {
	/**
	 * Injected by the JAX-WS container. getCommonUtil hands it to CommonServiceUtilImpl, so it
	 * must already be set when that method first runs.
	 */
	@Resource
	private WebServiceContext context;

	/**
	 * Returns 0 when the role object accepts the policy for the node identified by uuid, and -1
	 * otherwise. The cause of a failure reaches only the log, not the caller.
	 */
	@Override
	public long assignPolicyToD2D(String uuid, String policy) {
		checkSession();
		if (!RPSCommonFunction.getInstance().GetRPSRole().assignPolicyToD2D(uuid, policy))
		{
			logger.error("failed to assign policy to d2d");
			return -1;
		}
		return 0;
	}

	/**
	 * The session check runs before nodeInfo is read, so an unauthenticated call fails without
	 * logging the node. The returned code is passed through unchanged from registerD2D.
	 */
	@Override
	public long RegisterD2DToRPS(RegisterNodeInfo nodeInfo)
	{
		checkSession();
		logger.info("register from agent/proxy " + nodeInfo.getNodeName());

		return RPSCommonFunction.getInstance().GetRPSRole().registerD2D(nodeInfo);
	}

	/**
	 * Mirrors RegisterD2DToRPS: session check, log the node name, then return the role's
	 * unRegisterD2D code as is.
	 */
	@Override
	public long UnRegisterD2DFromRPS(RegisterNodeInfo nodeInfo)
	{
		checkSession();
		logger.info("unregister from agent/proxy " + nodeInfo.getNodeName());

		return RPSCommonFunction.getInstance().GetRPSRole().unRegisterD2D(nodeInfo);
	}

	/**
	 * Double-checked lazy creation guarded by newLock. The second null test inside the lock stops
	 * a thread that waited on the lock from building another CommonServiceUtilImpl after the first
	 * thread already did.
	 */
	@Override
	protected CommonServiceUtilImpl getCommonUtil() {
		if(commonUtil == null){
			synchronized(newLock){
				if(commonUtil == null){
					commonUtil = new CommonServiceUtilImpl(context);
				}
			}
		}
		return commonUtil;
	}

	/**
	 * Passes true to getBackupD2DList. Any exception is logged in full here, and the client only
	 * receives the generic Common_ErrorOccursInService fault.
	 */
	@Override
	public List<BackupD2D> getBackupD2DList() {
		checkSession();
		try{
			return RPSCommonService.getInstance().getBackupD2DList(true);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw AxisFault.fromAxisFault("Unhandled exception in web service",
				FlashServiceErrorCode.Common_ErrorOccursInService); 
		}
	}
	
	/**
	 * No session check here; the code returned is whatever validateUserByUUID in the base class
	 * yields.
	 */
	@Override
	public int checkUserByUUID(String uuid){
		return validateUserByUUID(uuid);
	}

	/**
	 * This handler, like the other handlers that only return 0, accepts the event without acting
	 * on it. Only handleJobEvent does any work.
	 */
	@Override
	public int handleActivityLogEvent(ActivityLogEvent event) {
		return 0;
	}

	@Override
	public int handleDataSyncEvent(DataSyncEvent event) {
		return 0;
	}

	@Override
	public int handleRPODataSyncEvent(SessionReportEvent event) {
		return 0;
	}

	@Override
	public int handleDatastoreStatusChangeEvent(DatastoreStatusChangeEvent event) {
		return 0;
	}
	
	/**
	 * Returns 1 for a null event and 2 when the event's source is not D2D. Otherwise it forwards
	 * every job monitor and returns 0. Each monitor is stored by RPSJobMonitorService under the
	 * arg's policy id and the event's server UUID, with false as the last flag, as
	 * reportBMRJobMonitor does.
	 */
	@Override
	public int handleJobEvent(JobEvent event) {
		logger.debug("[RPS]begin handleJobEvent");
		if(event == null){
			return 1;
		}
		if(event.getSource() != FlashEvent.Source.D2D){
			return 2;
		}
		String d2dUUID = event.getServerUuid();
		List<JobEventArg> jobEventArgList = event.getJobMonitors();
		RPSJobMonitorService rpsJMS = RPSJobMonitorService.getInstance();
		// An empty monitor list makes the loop a no-op, and the method still returns 0.
		for(JobEventArg jeArg : jobEventArgList){
			FlashJobMonitor jobMonitor = jeArg.getJobMonitor();
			// The VM instance UUID is copied onto the monitor before the update, so the stored
			// record carries it.
			jobMonitor.setVmInstanceUUID(jeArg.getVmInstanceUuid());
			logger.debug("[RPS]handleJobEvent : " + jobMonitor);
			rpsJMS.updateJobMonitor(jeArg.getPolicyId(), d2dUUID, jobMonitor, false);
		}
		return 0;
	}

	@Override
	public int handleJobHistoryEvent(JobHistoryEvent event) {
		return 0;
	}

	/**
	 * ServiceException is caught before Throwable so its specific error code reaches the client.
	 * Anything else is logged and becomes the generic fault. On success, the value from
	 * submitBackup is returned.
	 */
	@Override
	public long RPSSubmitBackup(BackupJobArg arg) {
		checkSession();
		try {
			return RPSJobService4D2D.getInstance().submitBackup(arg);
		} catch (ServiceException se) {
			throw convertServiceException2AxisFault(se);
		} catch(Throwable e){
			logger.error(e.getMessage(),e);
			throw AxisFault.fromAxisFault("Unhandled exception in web service",
				FlashServiceErrorCode.Common_ErrorOccursInService); 
		}
	}

	/**
	 * The log line reads arg.getInstantVMConfig() inside the try, so a missing config ends up as
	 * the generic fault rather than an unhandled exception.
	 */
	@Override
	public long RPSSubmitInstantVM(IVMJobArg arg) {
		checkSession();
		try {
			logger.info("[IVM]Agent " + arg.getLocalD2DName() + "[" + arg.getD2dLoginUUID() + "] submit Start IVM Job: "
					+ arg.getInstantVMConfig().getIVMJobUUID());
			return RPSJobService4D2D.getInstance().submitInstantVM(arg);
		} catch (ServiceException se) {
			throw convertServiceException2AxisFault(se);
		} catch(Throwable e){
			logger.error(e.getMessage(),e);
			throw AxisFault.fromAxisFault("Unhandled exception in web service",
				FlashServiceErrorCode.Common_ErrorOccursInService); 
		}
	}

	/**
	 * Delegates straight to the base class. getRPSPolicyList and getRPSPolicy4D2D call it with
	 * null and then scan every policy it returns.
	 */
	@Override
	public RPSPolicy[] getRPSPolicySummaries(String policyIds) {
		return super.getRPSPolicySummaries(policyIds);
	}

	/**
	 * No session check. The registration arg is unpacked into positional parameters of
	 * RPSArService.addD2DNode, and the isAddOrRemove flag and IP list are passed through
	 * unchanged.
	 */
	@Override
	public boolean addArProxyToRPS(RegisterNodeInfo arProxyNodeInfo, ArRroxyRegArg arProxyRegArg) {
		return RPSArService.getInstance().addD2DNode(arProxyNodeInfo, arProxyRegArg.getD2dNodeUUID(), arProxyRegArg.getDataStoreUUID(),
				arProxyRegArg.isAddOrRemove(), arProxyRegArg.isHasAdvancedScheduler(), arProxyRegArg.getTaskUUID(),
				arProxyRegArg.getIpList());
	}

	/**
	 * Only the node, datastore, task and manual identifiers are forwarded. With no separate
	 * ServiceException catch, every failure ends as the generic fault.
	 */
	@Override
	public long RPSSubmitArJob(ArJobSubmitArg arJobSubmitArg)
	{
		checkSession();
		try {
			return RPSArService.getInstance().submitArJob(arJobSubmitArg.getD2dNodeUUID(),
					arJobSubmitArg.getDataStoreUUID(),
					arJobSubmitArg.getTaskUUID(),
					arJobSubmitArg.getManualARUUID());

		}catch(Throwable e){
			logger.error(e.getMessage(),e);
			throw AxisFault.fromAxisFault("Unhandled exception in web service",
					FlashServiceErrorCode.Common_ErrorOccursInService);
		}
	}

	/**
	 * No session check; the boolean comes directly from the conversion service's addD2dNode.
	 */
	@Override
	public boolean addConverterToRPS(RegisterNodeInfo converterNodeInfo, String d2dNodeUUID, boolean addOrRemove, String dataStoreUUID)
	{
		return RPSConversionService.getInstance().addD2dNode(converterNodeInfo, d2dNodeUUID, addOrRemove, dataStoreUUID);
	}
	
	/**
	 * Starts a conversion for one node in one datastore. Every failure is logged and reported as
	 * the generic fault.
	 */
	@Override
	public long RPSSubmitConversion(String d2dNodeUUID, String dataStoreUUID)
	{
		checkSession();
		try 
		{
			return RPSConversionService.getInstance().SubmitConversion(d2dNodeUUID, dataStoreUUID);
		}catch(Throwable e){
			logger.error(e.getMessage(),e);
			throw AxisFault.fromAxisFault("Unhandled exception in web service",
				FlashServiceErrorCode.Common_ErrorOccursInService); 
		}
	}
	
	/**
	 * Follows the same error mapping as RPSSubmitBackup: ServiceException keeps its code, and
	 * anything else becomes the generic fault.
	 */
	@Override
	public long RPSSubmitCatalog(CatalogJobArg arg) {
		checkSession();
		try {
			return RPSJobService4D2D.getInstance().submitCatalog(arg);
		} catch (ServiceException se) {
			throw convertServiceException2AxisFault(se);
		} catch(Throwable e){
			logger.error(e.getMessage(),e);
			throw AxisFault.fromAxisFault("Unhandled exception in web service",
				FlashServiceErrorCode.Common_ErrorOccursInService); 
		}
	}
	
	/**
	 * Nothing is returned and nothing is caught, so an exception from updateD2DIPList reaches the
	 * client unconverted.
	 */
	@Override
	public void handleD2DIPChange(String d2dUUID, List<String> ipList)
	{
		checkSession();
		RPSCommonService.getInstance().updateD2DIPList(d2dUUID, ipList);
	}
	
	/**
	 * Builds one RpsPolicy4D2D per policy summary. If the policy has retention settings, the total
	 * count comes from them and the daily, weekly and monthly counts come from RPSPolicyManager.
	 * If not, the total falls back to 31 and the period counts are left unset. Datastore details
	 * are filled by matching the policy's datastore name against the datastore list.
	 */
	@Override
	public RpsPolicy4D2D[] getRPSPolicyList() {
		checkSession();
		List<RpsPolicy4D2D> rpsPolicies = new ArrayList<RpsPolicy4D2D>();
		try {
			RPSPolicy[] policies = this.getRPSPolicySummaries(null);
			// The datastore list is fetched once before the loop, so every policy is matched
			// against the same snapshot instead of querying per policy.
			DataStoreSettingInfo[] stores = getDataStoreInstance(null);
			for(RPSPolicy policy:policies){
				RpsPolicy4D2D setting = new RpsPolicy4D2D();
				setting.setPolicyId(policy.getPolicyid());
				setting.setPolicyName(policy.getName());
				setting.setPolicyUUID(policy.getId());
				if(policy.getRpsSettings()!=null && policy.getRpsSettings().getRpsRetentionSettings() !=null){
					setting.setRetentionCount(policy.getRpsSettings().getRpsRetentionSettings().getRetentionCount());
					setting.setDailyCount(RPSPolicyManager.getInstance().getDailyRetentionCount(policy));
		        	setting.setWeeklyCount(RPSPolicyManager.getInstance().getWeeklyRetentionCount(policy));
		        	setting.setMonthlyCount(RPSPolicyManager.getInstance().getMonthlyRetentionCount(policy));
				}else{
					// Used only when the policy has no RPS settings or no retention settings.
					setting.setRetentionCount(31);
				}
				RPSSettings rpsSetting = policy.getRpsSettings();
				// The replication flag and datastore name are read from rpsSetting without a null
				// check, unlike the retention branch above.
				setting.setEnableReplication(rpsSetting.getRpsReplicationSettings().isEnableReplication());
				setDataStoreSettings(setting, rpsSetting.getRpsDataStoreSettings().getDataStoreName(), stores);

				rpsPolicies.add(setting);
			}
		} catch (Exception e) {
			// Any exception, including one raised while handling a single policy, is converted
			// here and aborts the whole list instead of skipping that policy.
			throw RPSCommonUtil.processServerException(e);
		}

		return rpsPolicies.toArray(new RpsPolicy4D2D[0]);
	}
	
	/**
	 * Builds one restore entry per datastore with its display name, internal name, overall status,
	 * GDD flag and the registered nodes that have a backup destination. The GDD flag is true only
	 * when getEnableGDD() returns 1. A datastore with no such nodes is left out, so an empty array
	 * means no datastore had a restorable node.
	 */
	@Override
	public RpsPolicy4D2DRestore[] getRPSPolicyList4Restore() {
		
		checkSession();
		try {
		    List<RpsPolicy4D2DRestore> rpsPolicies = new ArrayList<RpsPolicy4D2DRestore>();
		    DataStoreStatusListElem[] dataStores = this.getDataStoreStatus(null);
		    if(dataStores != null){
			    for(DataStoreStatusListElem datastore:dataStores){
			    	DataStoreSettingInfo store = datastore.getDataStoreSetting();
			    	RpsPolicy4D2DRestore setting = new RpsPolicy4D2DRestore();
	
					setting.setDataStoreDisplayName(store.getDisplayName());
					setting.setDataStoreName(store.getDatastore_name());
					setting.setDataStoreOverallStatus(datastore.getDataStoreStatus().getOverallStatus());
					setting.setEnableGDD( store.getEnableGDD() == 1 );
					
					List<BackupD2D> d2d4Policy = new ArrayList<BackupD2D>();
					try{
						// A failure while listing nodes is logged and treated as no nodes, so only
						// that datastore is dropped and the loop continues. A null list skips the
						// datastore at once.
						List<BackupD2D> d2ds = this.getRegistedClientByDatastore(store.getDatastore_name());
						if(d2ds == null){
							continue;
						}
						for(BackupD2D d2d:d2ds){
							if(StringUtil.isEmptyOrNull(d2d.getDestination()))
								continue;
							// Makes the destination end with the node's own folder. For hostname
							// n1: D:\ds becomes D:\ds\n1, D:\ds\ also becomes D:\ds\n1, and a
							// destination already ending in n1 is left as it is. The change is
							// made on the BackupD2D objects themselves before they are added.
							if(!d2d.getDestination().endsWith(d2d.getHostname())){
								if ( d2d.getDestination().endsWith( "\\" ) ) {
									d2d.setDestination( d2d.getDestination() + d2d.getHostname() );
								} else {
									d2d.setDestination( d2d.getDestination() + "\\" + d2d.getHostname() );
								}
							}							
							d2d4Policy.add(d2d);
						}
					}catch(Exception e){
						logger.error("get d2d for datastore failed: " + store.getDisplayName() + "," + datastore.getDataStoreStatus(),e);
					}
					if(d2d4Policy.isEmpty())
						continue;
					setting.setD2dList(d2d4Policy);
					rpsPolicies.add(setting);
			    }
		    }

		    return rpsPolicies.toArray(new RpsPolicy4D2DRestore[0]);
		} catch (Exception e) {
			throw RPSCommonUtil.processServerException(e);
		}

	}	
	
	/**
	 * Uses the first summary whose non-null id equals policyUUID, and returns null if none
	 * matches. Unlike getRPSPolicyList, there is no fallback of 31: retention, replication and
	 * datastore settings are read directly. When withDataStore is true, the datastore's status is
	 * looked up by name. With no status, the setting is returned without datastore details.
	 */
	@Override
	public RpsPolicy4D2D getRPSPolicy4D2D(String policyUUID, boolean withDataStore) {
		checkSession();
		try {
		RPSPolicy[] policies = this.getRPSPolicySummaries(null);
		RpsPolicy4D2D setting = null;
		for(RPSPolicy policy:policies){
			if(policy.getId() != null && policy.getId().equals(policyUUID)){
				setting = new RpsPolicy4D2D();
				setting.setPolicyId(policy.getPolicyid());
				setting.setPolicyName(policy.getName());
				setting.setPolicyUUID(policy.getId());
				setting.setEnableReplication(policy.getRpsSettings().getRpsReplicationSettings().isEnableReplication());
				setting.setDataStoreName(policy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName());
				setting.setRetentionCount(policy.getRpsSettings().getRpsRetentionSettings().getRetentionCount());
	        	setting.setDailyCount(RPSPolicyManager.getInstance().getDailyRetentionCount(policy));
	        	setting.setWeeklyCount(RPSPolicyManager.getInstance().getWeeklyRetentionCount(policy));
	        	setting.setMonthlyCount(RPSPolicyManager.getInstance().getMonthlyRetentionCount(policy));
				break;
			}
		}
		
		if(setting!=null && withDataStore){
			DataStoreStatusListElem[] stores = this.getDataStoreStatus(setting.getDataStoreName());
			if(stores == null || stores.length <= 0)
				return setting;

			// This unbraced if guards only the next statement. Datastore settings are copied only
			// when the overall status is not ABNORMAL_BLOCK_ALL.
			if(stores[0].getDataStoreStatus().getOverallStatus() != DataStoreRunningState.ABNORMAL_BLOCK_ALL.getValue())
			RPSCommonService.getInstance().setDataStore4Policy(setting, stores[0].getDataStoreSetting());
			
			// The overall status is copied in every case, including ABNORMAL_BLOCK_ALL, so callers
			// can see why the settings are absent.
			setting.setDataStoreOverallStatus(stores[0].getDataStoreStatus().getOverallStatus());
		}
		return setting;
		} catch
		(Exception e) {
			throw RPSCommonUtil.processServerException(e);
		}
	}	

	/**
	 * The datastore name is set before the loop, so it is kept even when stores is null or nothing
	 * matches. Names are compared ignoring case. Entries with a null name are logged and skipped,
	 * and every matching entry is passed to setDataStore4Policy.
	 */
	private void setDataStoreSettings(RpsPolicy4D2D setting, String storeUUID, DataStoreSettingInfo[] stores){
		setting.setDataStoreName(storeUUID);
		if(stores == null)
			return;
		for(DataStoreSettingInfo datastore:stores){
			if(datastore.getDatastore_name() == null){
				logger.error("Invalid datastore, uuid is null"+datastore.getDisplayName());
				continue;
			}
			if(datastore.getDatastore_name().equalsIgnoreCase(storeUUID))
				RPSCommonService.getInstance().setDataStore4Policy(setting, datastore);
		}
	}

	/**
	 * Any value from submitJob is ignored. The method returns 0 whenever no exception escapes, and
	 * every failure becomes the generic fault.
	 */
	@Override
	public long RPSSubmitRestoreJob(RestoreJobArg arg) {
		checkSession();
		try {
			RPSJobService4D2D.getInstance().submitJob(arg);
			return 0;
		} catch (Throwable e) {
        	logger.error(e.getMessage(), e);
			throw AxisFault.fromAxisFault("Unhandled exception in web service",
				FlashServiceErrorCode.Common_ErrorOccursInService); 
       }
	}
	
	/**
	 * Uses the same submitJob path and return rule as RPSSubmitRestoreJob, applied to an archive
	 * job argument.
	 */
	@Override
	public long RPSSubmitArchiveJob(ArchiveJobArg arg) {
		checkSession();
		try {
			RPSJobService4D2D.getInstance().submitJob(arg);
			return 0;
		} catch (Throwable e) {
        	logger.error(e.getMessage(), e);
			throw AxisFault.fromAxisFault("Unhandled exception in web service",
				FlashServiceErrorCode.Common_ErrorOccursInService); 
       }
	}

	/**
	 * Uses the same submitJob path and return rule as RPSSubmitRestoreJob, applied to a copy job
	 * argument.
	 */
	@Override
	public long RPSSubmitCopyJob(CopyJobArg arg) {
		checkSession();
		try {
			RPSJobService4D2D.getInstance().submitJob(arg);
			return 0;
		} catch (Throwable e) {
        	logger.error(e.getMessage(), e);
			throw AxisFault.fromAxisFault("Unhandled exception in web service",
				FlashServiceErrorCode.Common_ErrorOccursInService); 
       }
	}

	/**
	 * Unlike the restore, archive and copy submissions, the value from submitBMR is returned to
	 * the caller.
	 */
	@Override
	public long RPSSubmitBMRJob(BaseJobArg arg) {
		checkSession();
		try {
			return RPSJobService4D2D.getInstance().submitBMR(arg);
		} catch (Throwable t) {
        	logger.error(t.getMessage(), t);
			throw AxisFault.fromAxisFault("Unhandled exception in web service",
				FlashServiceErrorCode.Common_ErrorOccursInService); 
       }
	}

	/**
	 * Passes the job service's verdict through unchanged. Only thrown failures are turned into the
	 * generic fault.
	 */
	@Override
	public long canBMRJobRun(BaseJobArg arg){
		checkSession();
		try {
			return RPSJobService4D2D.getInstance().canBMRJobRun(arg);
		} catch (Throwable t) {
        	logger.error(t.getMessage(), t);
			throw AxisFault.fromAxisFault("Unhandled exception in web service",
				FlashServiceErrorCode.Common_ErrorOccursInService); 
       }
	}
	
	/**
	 * The monitor is stored under its own policy UUID and D2D UUID, with the same false flag that
	 * handleJobEvent uses.
	 */
	@Override
	public void reportBMRJobMonitor(JobMonitor jobMonitor) {
		checkSession();
		try {
			RPSJobMonitorService.getInstance().updateJobMonitor(jobMonitor.getRpsPolicyUUID(), jobMonitor.getD2dUuid(), jobMonitor, false);
		} catch (Throwable t) {
        	logger.error(t.getMessage(), t);
			throw AxisFault.fromAxisFault("Unhandled exception in web service",
				FlashServiceErrorCode.Common_ErrorOccursInService); 
       }
	}
	
	/**
	 * Submits the whole list of Linux backup args in one call. ServiceException keeps its code,
	 * and anything else becomes the generic fault.
	 */
	@Override
	public long rpsSubmitLinuxBackupJob(List<LinuxBackupJobArg> backupJobArgs){
		checkSession();
		try {
			return RPSJobService4LinuxD2D.getInstance().submitLinuxBackup(backupJobArgs);
		} catch (ServiceException se) {
			throw convertServiceException2AxisFault(se);
		} catch(Throwable e){
			logger.error(e.getMessage(),e);
			throw AxisFault.fromAxisFault("Unhandled exception in web service",
					FlashServiceErrorCode.Common_ErrorOccursInService);
		}
	}

	/**
	 * Every failure, including ServiceException, is logged and reported as the generic fault.
	 */
	@Override
	public long rpsSubmitLinuxBaseJob(LinuxBaseJobArg baseJobArg)
	{
		checkSession();
		try {
			return RPSJobService4LinuxD2D.getInstance().submitLinuxBaseJob(baseJobArg);
		} catch (Throwable e) {
        	logger.error(e.getMessage(), e);
			throw AxisFault.fromAxisFault("Unhandled exception in web service",
				FlashServiceErrorCode.Common_ErrorOccursInService); 
		}
	}
	
	/**
	 * Returns 0 for a null or empty list without registering anything. Every node is tagged with
	 * the policy UUID before the batch call, so the batch stores it already. A nonzero batch
	 * result is returned at once and no assignment is tried. Assignment then goes node by node and
	 * stops with -1 at the first refusal, while nodes assigned earlier keep their policy.
	 */
	@Override
	public long RegisterD2DListToPolicy(List<RegisterNodeInfo> nodeInfo, String policy)
	{
		checkSession();
		if(nodeInfo == null || nodeInfo.size() == 0)
		{
			return 0;
		}

		// Only the first node's name is logged; the per-node detail appears only at debug level.
		logger.info("register from agent/proxy " + nodeInfo.get(0).getNodeName());

		for(RegisterNodeInfo info : nodeInfo){
			if(logger.isDebugEnabled()){
				logger.debug(CommonUtil.detailString(info));
			}
			info.setPolicyUUID(policy);
		}

		{
			// The batch registration must succeed before any assignment, because the assignment
			// uses each node's client UUID from this same list.
			long ret = RPSCommonFunction.getInstance().GetRPSRole().registerD2DListBatch(nodeInfo);
			if(ret != 0){
				return ret;
			}

			for(RegisterNodeInfo info : nodeInfo)
			{
				if(!RPSCommonFunction.getInstance().GetRPSRole().assignPolicyToD2DNotUpdateData(getRPSServerID(),info.getClientUUID(), policy))
				{
					return -1;
				}
			}
		}

		return 0;
	}

	/**
	 * Each node is unregistered in turn, and each result is ignored. The method returns 0 whenever
	 * no exception escapes, even if some unregistrations failed.
	 */
	@Override
	public long UnRegisterD2DListFromRPS(List<RegisterNodeInfo> d2dName)
	{
		checkSession();
		if(d2dName == null || d2dName.isEmpty()){
			return 0;
		}
		logger.info("unregister from agent/proxy " + d2dName.get(0).getNodeName());

		for(RegisterNodeInfo info : d2dName){
			RPSCommonFunction.getInstance().GetRPSRole().unRegisterD2D(info);
		}

		return 0;
	}
	
	/**
	 * Passes an empty datastore UUID, which sends getArchiveSessionsEx into its branch that
	 * searches by node.
	 */
	@Override
    public List<Long> getArchiveSessions(String d2dId, int startSessionNo, int scheduleType){
		logger.warn("Please use the new API getArchiveSessionsEx instead of this since UDP 6.5");
		return getArchiveSessionsEx(d2dId, "", startSessionNo, scheduleType);
	}

	/**
	 * Returns the session ids eligible for archive to tape. It returns null when the node, its
	 * policy, the policy's archive config, an enabled source period or the recovery point list is
	 * missing. The node's datastore destination is read with the datastore's credentials. Sessions
	 * are kept when their status is accepted, their period flag equals scheduleType, their id is
	 * above startSessionNo and they are newer than the config time less any retrospect days.
	 */
	@Override
	public List<Long> getArchiveSessionsEx(String d2dId, String dsuuid, int startSessionNo, int scheduleType) {
		checkSession();
		try {
			RPSD2DServerInfo d2dInfo = null;
			RPSPolicy rpsPolicy = null;
			
			
			// Both branches finish with d2dInfo, rpsPolicy and dsuuid set, or they return null.
			if(StringUtil.isEmptyOrNull(dsuuid)){
				// without a datastore, pick the first registration of this node whose policy archives to tape
				List<RPSD2DServerInfo> d2dList = RPSCommonFunction.getInstance().GetRPSRole().getD2DList();
				for(RPSD2DServerInfo d2d:d2dList){
					if(d2dId.equals(d2d.getClientUUID())){
						RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(d2d.GetPolicyUUID());
						if(policy!=null && policy.getArchiveTotape() !=null){
							d2dInfo = d2d;
							rpsPolicy = policy;
							dsuuid = policy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName();
							break;
						}
					}
				}
				
				if(d2dInfo == null){
					logger.error("Failed to get d2dInfo with d2dId: " + d2dId);
					return null;
				}

			} else {
				// With a datastore given, the node is looked up directly. Its policy may still be
				// null, which the next check handles.
				d2dInfo = RPSCommonFunction.getInstance().GetRPSRole().getD2D(dsuuid, d2dId);
				if(d2dInfo == null){
					logger.error("Failed to get d2dInfo with d2dId: " + d2dId + ", dsuuid: " + dsuuid);
					return null;
				}
				rpsPolicy = RPSPolicyManager.getInstance().getRPSPolicy(d2dInfo.GetPolicyUUID());
			}

			if(rpsPolicy == null || rpsPolicy.getArchiveTotape() == null){
				logger.error("return null for no rpsPolicy or no achive to tape config, rpsPolicy:"+rpsPolicy);
				return null;
			}

			ArchiveConfig ac = rpsPolicy.getArchiveTotape();
			// Only the first source item is checked. If none of its daily, weekly or monthly items
			// is enabled, null is returned. If there are no source items, the check is skipped and
			// the search goes on.
			if( ac.getSource()!=null && ac.getSource().getSourceItems() != null 
					&& ac.getSource().getSourceItems().size()>0 ){
				ArchiveSourceItem sourceItem = ac.getSource().getSourceItems().get(0);
				boolean isDailySet = sourceItem.getDailyItem() !=null && sourceItem.getDailyItem().isEnabled();
				boolean isWeeklySet = sourceItem.getWeeklyItem() !=null && sourceItem.getWeeklyItem().isEnabled();
				boolean isMonthlySet = sourceItem.getMonthlyItem() !=null && sourceItem.getMonthlyItem().isEnabled();
				if(!isDailySet && !isWeeklySet && !isMonthlySet){
					logger.debug("return null for no source selected for Archive to tape.");
					return null;
				}
				logger.debug("isDailySet:"+isDailySet+", isWeeklySet:"+isWeeklySet+", isMonthlySet:"+isMonthlySet );
			}

			// The destination combines the datastore's common path with the node's full backup
			// destination, and the datastore credentials are used to read it.
			DataStoreInfo dsInfo = RPSCommonService.getInstance().getDataStoreInfoByClient(d2dId, dsuuid);
			String destination=RPSCommonUtil.appendHostNameToDestination(dsInfo.getDsCommonPath(),dsInfo.getFullBackupDestination());

			ConnectionInfo conn = new ConnectionInfo();
			conn.setDestination(destination);
			conn.setUserName(dsInfo.getDesUser());
			conn.setPassword(dsInfo.getDesPassword());
			// The range runs from time 0 to 999 years after now, so every recovery point at the
			// destination is listed.
			Calendar startCal = Calendar.getInstance();
			startCal.setTimeInMillis(0);
			Date beginDate = startCal.getTime();
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.YEAR, 999);
			Date endDate = cal.getTime();
			List<Long> sessions =  new ArrayList<Long>();

			List<RecoveryPoint> recoveryPoints = RestoreService.getInstance().getRecoveryPoints(conn, beginDate, endDate);
			if(recoveryPoints == null){
				logger.debug("getArchiveSesssions - return null for empty backups during period");
				return null;
			}
			
			// cfgTime stays 0 when there is no source item, and the time filter then lets through
			// every point after time 0.
			long cfgTime = 0;
			if( ac.getSource()!=null && ac.getSource().getSourceItems() != null 
					&& ac.getSource().getSourceItems().size()>0 ){
				cfgTime = ac.getSource().getSourceItems().get(0).getConfigTime();
			}

			logger.debug("cfg time:" + new Date(cfgTime));
			// also collect sessions from the configured number of days before the archive config time
			long retrospectDays = RPSCommonUtil.getRetrospectDays(rpsPolicy.getName());
			logger.debug("getArchiveSessionsEx:: retrospectDays:" + retrospectDays);
			if(retrospectDays > 0){
				// retrospectDays is a long, so the product is computed in long without int
				// overflow. For example, 3 days moves cfgTime back by 3*86,400,000 = 259,200,000
				// ms.
				cfgTime = cfgTime - retrospectDays*24*60*60*1000;
			}

			for( int i = 0; i < recoveryPoints.size(); i++ )
			{
				// Only backup status values 1 and 4 pass. The session id must be strictly greater
				// than startSessionNo. For example, startSessionNo 5 with sessions 4, 5 and 6
				// keeps only 6 if its other fields match.
				RecoveryPoint rp = recoveryPoints.get(i);
				// only successful sessions of the requested schedule type, newer than the start session and the config time
				if( (rp.getBackupStatus() == 1 || rp.getBackupStatus() == 4 ) 
						&& rp.getPeriodRetentionFlag() == scheduleType 
						&& rp.getSessionID() > startSessionNo
						&& rp.getTime().getTime() > cfgTime
						)
	            {
	            	sessions.add(Long.valueOf(rp.getSessionID()));
	            }
			}

			logger.debug("getArchiveSesssions exit -get sessions:" + sessions);
			// An empty list means recovery points were found but none qualified. Null is kept for
			// the earlier failure cases.
			return sessions;
		} catch (ServiceException se) {
			throw convertServiceException2AxisFault(se);
		} catch(Throwable e){
			logger.error(e.getMessage(),e);
			throw AxisFault.fromAxisFault("Unhandled exception in web service",
				FlashServiceErrorCode.Common_ErrorOccursInService); 
		}
		
	}
	
	/**
	 * No session check; the boolean comes directly from the native facade.
	 */
	@Override
	public boolean generateBackupInfoDB(String strBkDest, String usrName, String usrPwd){		
		return RPSCommonService.getInstance().getRPSNativeFacade().generateBackupInfoDB(strBkDest, usrName, usrPwd);
	}
	
    /**
     * Opens the catalog machine and returns an empty array if the handle is 0 or negative. For
     * each volume, it opens a volume handle and counts child items at the root path "". It then
     * records the volume as both display name and guid, along with that count and the handle. The
     * array follows the order of the volume list, and the machine handle is closed after the loop.
     */
    @Override
    public ArchiveDestinationVolumeConfig[] getArchiveDestinationItems( String catalogPath, String catalogDirUserName, String catalogDirPassword, 
    		String hostName, ArchiveDestinationConfig destInfo){
    	
    	long pMachineHandle = RPSCommonService.getInstance().getRPSNativeFacade().ArchiveOpenMachine(catalogPath, catalogDirUserName, catalogDirPassword,
    			hostName, destInfo);
    	
    	if(pMachineHandle <= 0) {
    		logger.warn("The value of machine handle is invalid : " + pMachineHandle);
    		return new ArchiveDestinationVolumeConfig[0];
    	}
    	
    	
    	List<String> volumeList = RPSCommonService.getInstance().getRPSNativeFacade().GetArchiveVolumeList(pMachineHandle);
    	ArchiveDestinationVolumeConfig[] archiveDestVolumes = new ArchiveDestinationVolumeConfig[volumeList.size()];
    	int index = 0;
    	for(String volume : volumeList){
    		long pVolumeHandle = RPSCommonService.getInstance().getRPSNativeFacade().ArchiveOpenVolume(pMachineHandle, volume);
    		long childCount = RPSCommonService.getInstance().getRPSNativeFacade().GetArchiveChildItemCount(pVolumeHandle, "");
    		archiveDestVolumes[index] = new ArchiveDestinationVolumeConfig();
    		archiveDestVolumes[index].setCatalogFilePath(catalogPath);
    		archiveDestVolumes[index].setChildrenCount(childCount);
    		archiveDestVolumes[index].setDisplayName(volume);
    		archiveDestVolumes[index].setGuid(volume);
    		archiveDestVolumes[index].setvolumeHandle(pVolumeHandle);
    		index++;
    		// A volume handle is closed only when it is positive, so a failed open is never passed
    		// to ArchiveCloseVolume.
    		if(pVolumeHandle > 0) 
    			RPSCommonService.getInstance().getRPSNativeFacade().ArchiveCloseVolume(pVolumeHandle);
    	}
    	RPSCommonService.getInstance().getRPSNativeFacade().ArchiveCloseMachine(pMachineHandle);
    	return archiveDestVolumes;
    }

    /**
     * Follows the same open sequence for one volume and path, converting each native detail with
     * RPSFileCopyUtil. A null detail list yields an empty array. The volume is closed only if its
     * handle is positive, and the machine is closed whenever it was opened.
     */
    @Override
    public ArchiveCatalogItem[] getAllArchiveCatalogItems(String catalogPath, String catalogDirUserName, String catalogDirPassword,
    		String hostName, ArchiveDestinationConfig destInfo, String strVolume, String strPath){
    	
    	long pMachineHandle = RPSCommonService.getInstance().getRPSNativeFacade().ArchiveOpenMachine(catalogPath, catalogDirUserName, catalogDirPassword,
    			hostName, destInfo);
    	if(pMachineHandle <= 0) {
    		logger.warn("The value of machine handle is invalid : " + pMachineHandle);
    		return new ArchiveCatalogItem[0];
    	}
    	List<ArchiveCatalogItem> resultList = new ArrayList<ArchiveCatalogItem>();
    	List<JArchiveCatalogDetail> details = null;
    	long pVolumeHandle = RPSCommonService.getInstance().getRPSNativeFacade().ArchiveOpenVolume(pMachineHandle, strVolume);
    	details = RPSCommonService.getInstance().getRPSNativeFacade().GetArchiveChildItems(pVolumeHandle, strPath);
    	if(details != null){
    		for(JArchiveCatalogDetail detail : details){
    			resultList.add(RPSFileCopyUtil.convert2ArchiveCatalogItem(detail));
    		}
    	}
        if( pVolumeHandle > 0 ) 
            RPSCommonService.getInstance().getRPSNativeFacade().ArchiveCloseVolume(pVolumeHandle);
        RPSCommonService.getInstance().getRPSNativeFacade().ArchiveCloseMachine(pMachineHandle);
    	
    	return resultList.toArray(new ArchiveCatalogItem[0]);
    }

   
    /**
     * Returns 0 both for an invalid machine handle and for an empty folder, so the caller cannot
     * tell the two apart from the count alone.
     */
    @Override
    public long getArchiveCatalogItemsCount(String catalogPath, String 	catalogDirUserName, String catalogDirPassword,
    		String hostName, ArchiveDestinationConfig destInfo, String strVolume, String strPath){
    	
    	long pMachineHandle = RPSCommonService.getInstance().getRPSNativeFacade().ArchiveOpenMachine(catalogPath, catalogDirUserName, catalogDirPassword,
    			hostName, destInfo);
    	if(pMachineHandle <= 0) {
    		logger.warn("The value of machine handle is invalid : " + pMachineHandle);
    		return 0;
    	}
    	long count = 0;
    	long pVolumeHandle = RPSCommonService.getInstance().getRPSNativeFacade().ArchiveOpenVolume(pMachineHandle, strVolume);
    	count = RPSCommonService.getInstance().getRPSNativeFacade().GetArchiveChildItemCount(pVolumeHandle, strPath);
    	if( pVolumeHandle > 0 ) 
            RPSCommonService.getInstance().getRPSNativeFacade().ArchiveCloseVolume(pVolumeHandle);
        RPSCommonService.getInstance().getRPSNativeFacade().ArchiveCloseMachine(pMachineHandle);
    	
    	return count;
    }


    /**
     * Same sequence as getAllArchiveCatalogItems, but index and count go to GetArchiveChildItemsEx
     * so the native layer returns only one slice of the children.
     */
    @Override
    public  ArchiveCatalogItem[] getArchiveCatalogItems(String catalogPath, String catalogDirUserName, String catalogDirPassword,
        		String hostName, ArchiveDestinationConfig destInfo, String strVolume, String strPath, long index, long count){
    	
    	long pMachineHandle = RPSCommonService.getInstance().getRPSNativeFacade().ArchiveOpenMachine(catalogPath, catalogDirUserName, catalogDirPassword,
    			hostName, destInfo);
    	
    	if(pMachineHandle <= 0) {
    		logger.warn("The value of machine handle is invalid : " + pMachineHandle);
    		return new ArchiveCatalogItem[0];
    	}
    	List<ArchiveCatalogItem> resultList = new ArrayList<ArchiveCatalogItem>();
       	List<JArchiveCatalogDetail> details = null;
       	long pVolumeHandle = RPSCommonService.getInstance().getRPSNativeFacade().ArchiveOpenVolume(pMachineHandle, strVolume);
       	details = RPSCommonService.getInstance().getRPSNativeFacade().GetArchiveChildItemsEx(pVolumeHandle, strPath, index, count);
       	if(details != null){
           	for(JArchiveCatalogDetail detail : details){
           		resultList.add(RPSFileCopyUtil.convert2ArchiveCatalogItem(detail));
       		}
       	}
        if( pVolumeHandle > 0 ) 
            RPSCommonService.getInstance().getRPSNativeFacade().ArchiveCloseVolume(pVolumeHandle);
        RPSCommonService.getInstance().getRPSNativeFacade().ArchiveCloseMachine(pMachineHandle);
       	
       	return resultList.toArray(new ArchiveCatalogItem[0]);
       }

	/**
	 * No session check; the datastore status array comes directly from the archive-to-tape service
	 * after it records the monitors.
	 */
	@Override
	public DataStoreStatusListElem[] reportASBUJobMonitor( List<FlashJobMonitor> jobMonitors )
	{
		return RPSArchive2TapeService.getInstance().reportASBUJobMonitors( jobMonitors );
	}


	/**
	 * No session check; the node list comes from the common service unchanged.
	 */
	@Override
	public List<BackupD2D> getRegistedNode4AssuredRecovery(String dataStoreUUID){
		return RPSCommonService.getInstance().getRegistedNode4AssuredRecovery(dataStoreUUID);
	}

	/**
	 * No session check. Unlike addArProxyToRPS, this also forwards the datastore name, and the
	 * argument order follows the virtual standby service's addD2dNode.
	 */
	@Override
	public boolean addVirtualStandbyProxyToRPS(RegisterNodeInfo regInfo,
			VirtualStandbyProxyRegArg proxyNodeInfo) {
		return RPSVirtualStandbyService.getInstance().addD2dNode(regInfo, proxyNodeInfo.getD2dNodeUUID(),
				proxyNodeInfo.isAddOrRemove(), proxyNodeInfo.getDataStoreUUID(), proxyNodeInfo.getTaskUUID(),
				proxyNodeInfo.isHasAdvancedScheduler(), proxyNodeInfo.getDataStoreName());
	}

	/**
	 * Starts a virtual standby job for one node, datastore and task. Every failure is logged and
	 * reported as the generic fault.
	 */
	@Override
	public long RPSSubmitVirtualStandbyJob(VirtualStandbyJobSubmitArg vsbJobArg) {
		checkSession();
		try
		{
			return RPSVirtualStandbyService.getInstance().submitVirtualStanbyJob(vsbJobArg.getDataStoreUUID(),
					vsbJobArg.getNodeUUID(), vsbJobArg.getTaskUUID());
		}catch(Throwable e) {
			logger.error(e.getMessage(), e);
			throw AxisFault.fromAxisFault("Unhandled exception in web service",
				FlashServiceErrorCode.Common_ErrorOccursInService);
		}
	}

	/**
	 * No session check; the code comes directly from the common service for the given datastore
	 * guid.
	 */
	@Override
	public long isRPSComFolderInSMB(String dataStoreGuid) {
		
		return RPSCommonService.getInstance().isRPSComFolderInSMB(dataStoreGuid);
	}
}
