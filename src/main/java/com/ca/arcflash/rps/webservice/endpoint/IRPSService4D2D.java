/*
 * Declares the SOAP operations that agents, proxies and related servers call on this server: node
 * registration, plan lookup, event reporting, job submission and archive catalog browsing. Under
 * JAX-WS each method name is an operation name on the wire, with request and response wrapper
 * classes named after it. Renaming a method, changing its parameters or adding an overload
 * therefore changes or breaks the contract callers use. Most calls report their outcome as a long,
 * int or boolean.
 */
package com.ca.arcflash.rps.webservice.endpoint;

import com.ca.arcflash.listener.service.event.ActivityLogEvent;
import com.ca.arcflash.listener.service.event.DataSyncEvent;
import com.ca.arcflash.listener.service.event.DatastoreStatusChangeEvent;
import com.ca.arcflash.listener.service.event.JobEvent;
import com.ca.arcflash.listener.service.event.JobHistoryEvent;
import com.ca.arcflash.listener.service.event.SessionReportEvent;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.job.LinuxBackupJobArg;
import com.ca.arcflash.rps.webservice.job.LinuxBaseJobArg;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.archive.ArchiveDestinationConfig;
import com.ca.arcflash.webservice.data.archive.ArchiveDestinationVolumeConfig;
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
import com.ca.arcflash.webservice.data.restore.RpsPolicy4D2DRestore;

import java.util.List;

import javax.jws.WebService;

/**
 * The endpoint agents and proxies call ({@code RPSService4D2DImpl}), published at
 * {@code <protocol>://<host>:<port>/WebServiceImpl/services/RPSService4D2D}. A session logs in
 * with checkUserByUUID first.
 */
@WebService
public interface IRPSService4D2D {
	int checkUserByUUID(String uuid);

	/**
	 * The node is named by its UUID and the plan by its id, both as plain strings.
	 */
	long assignPolicyToD2D(String uuid, String policy);

	long RegisterD2DToRPS(RegisterNodeInfo nodeInfo);

	long UnRegisterD2DFromRPS(RegisterNodeInfo nodeInfo);

	/**
	 * Registers a whole list of nodes under one plan id in one call; UnRegisterD2DListFromRPS is
	 * the list form of removal.
	 */
	long RegisterD2DListToPolicy(List<RegisterNodeInfo> nodeInfo, String policy);

	long UnRegisterD2DListFromRPS(List<RegisterNodeInfo> nodeInfo);

	List<BackupD2D> getBackupD2DList();

	void handleD2DIPChange(String d2dUUID, List<String> ipList);

	/**
	 * Takes a data store UUID and returns nodes as BackupD2D items, the same type getBackupD2DList
	 * returns.
	 */
	List<BackupD2D> getRegistedNode4AssuredRecovery(String dataStoreUUID);

	/**
	 * Each event handler takes one event object of its own type and returns an int status.
	 */
	int handleActivityLogEvent(ActivityLogEvent event);

	int handleDataSyncEvent(DataSyncEvent event);

	int handleRPODataSyncEvent(SessionReportEvent event);

	int handleDatastoreStatusChangeEvent(DatastoreStatusChangeEvent event);

	int handleJobEvent(JobEvent event);

	int handleJobHistoryEvent(JobHistoryEvent event);

	/**
	 * All plan ids arrive in one string, whereas getRPSPolicy4D2D takes a single plan UUID plus
	 * the withDataStore flag.
	 */
	RPSPolicy[] getRPSPolicySummaries(String policyIds);

	RpsPolicy4D2D[] getRPSPolicyList();

	RpsPolicy4D2DRestore[] getRPSPolicyList4Restore();

	RpsPolicy4D2D getRPSPolicy4D2D(String policyUUID, boolean withDataStore);

	/**
	 * Each submit call takes its own job argument type and returns a long.
	 */
	long RPSSubmitBackup(BackupJobArg arg);

	long RPSSubmitInstantVM(IVMJobArg arg);

	long RPSSubmitRestoreJob(RestoreJobArg arg);

	long RPSSubmitArchiveJob(ArchiveJobArg arg);

	long RPSSubmitCopyJob(CopyJobArg arg);

	long RPSSubmitCatalog(CatalogJobArg arg);

	long RPSSubmitBMRJob(BaseJobArg arg);

	/**
	 * Takes the same argument type as RPSSubmitBMRJob, so a caller can pass one object to both.
	 */
	long canBMRJobRun(BaseJobArg arg);

	void reportBMRJobMonitor(JobMonitor jobMonitor);

	/**
	 * The proxy and converter registrations return a boolean rather than the long the node
	 * registrations return.
	 */
	boolean addArProxyToRPS(RegisterNodeInfo arProxyNodeInfo, ArRroxyRegArg arProxyRegArg);

	long RPSSubmitArJob(ArJobSubmitArg arJobSubmitArg);

	/**
	 * Alongside the converter's node info it takes a node UUID and a data store UUID as strings,
	 * plus the addOrRemove flag.
	 */
	boolean addConverterToRPS(RegisterNodeInfo converterNodeInfo, String d2dNodeUUID, boolean addOrRemove,
			String dataStoreUUID);

	long RPSSubmitConversion(String d2dNodeUUID, String dataStoreUUID);

	boolean addVirtualStandbyProxyToRPS(RegisterNodeInfo regInfo, VirtualStandbyProxyRegArg proxyNodeInfo);

	long RPSSubmitVirtualStandbyJob(VirtualStandbyJobSubmitArg vsbJobArg);

	/**
	 * Takes a list of Linux backup arguments in one call, while rpsSubmitLinuxBaseJob takes a
	 * single argument.
	 */
	long rpsSubmitLinuxBackupJob(List<LinuxBackupJobArg> backupJobArgs);

	long rpsSubmitLinuxBaseJob(LinuxBaseJobArg baseJobArg);

	List<Long> getArchiveSessions(String d2dId, int startSessionNo, int scheduleType);

	/**
	 * Same as getArchiveSessions with a data store UUID added.
	 */
	List<Long> getArchiveSessionsEx(String d2dId, String dsuuid, int startSessionNo, int scheduleType);

	DataStoreStatusListElem[] reportASBUJobMonitor(List<FlashJobMonitor> jobMonitors);

	/**
	 * Credentials travel as plain string parameters of this call and of the archive catalog calls
	 * below.
	 */
	boolean generateBackupInfoDB(String strBkDest, String usrName, String usrPwd);

	ArchiveDestinationVolumeConfig[] getArchiveDestinationItems(String catalogPath, String catalogDirUserName,
			String catalogDirPassword, String hostName, ArchiveDestinationConfig destInfo);

	/**
	 * Takes the arguments of getArchiveDestinationItems plus a volume and a path;
	 * getArchiveCatalogItemsCount takes the same, and getArchiveCatalogItems adds an index and a
	 * count.
	 */
	ArchiveCatalogItem[] getAllArchiveCatalogItems(String catalogPath, String catalogDirUserName,
			String catalogDirPassword, String hostName, ArchiveDestinationConfig destInfo, String strVolume,
			String strPath);

	long getArchiveCatalogItemsCount(String catalogPath, String catalogDirUserName, String catalogDirPassword,
			String hostName, ArchiveDestinationConfig destInfo, String strVolume, String strPath);

	ArchiveCatalogItem[] getArchiveCatalogItems(String catalogPath, String catalogDirUserName,
			String catalogDirPassword, String hostName, ArchiveDestinationConfig destInfo, String strVolume,
			String strPath, long index, long count);

	long isRPSComFolderInSMB(String dataStoreGuid);
}
