/*
 * Boots and shuts down the recovery point server web service as a servlet context listener. On
 * startup it loads the native library, sets the default locale and logging, then brings up the
 * data store, cloud state, data sync, the syncers driven by the polling service, and the listener
 * manager. After that it restores saved job state, schedules policy jobs, and starts monitors and
 * background threads. Most steps sit in their own try/catch that only logs, so one failure does
 * not stop later steps. contextDestroyed stops schedulers, monitors and syncers and uninitializes
 * the data store and network throttling.
 */
package com.ca.arcflash.rps.webservice.servlet;

import com.ca.arcflash.common.MessageFormatEx;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.listener.manager.IListenerDao;
import com.ca.arcflash.listener.manager.ListenerManager;
import com.ca.arcflash.listener.service.event.FlashEvent;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.jni.RPSNativeFacade;
import com.ca.arcflash.rps.jni.RPSNativeFacadeImpl;
import com.ca.arcflash.rps.jni.RPSWSJNI;
import com.ca.arcflash.rps.webservice.data.DisabledPlan;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.datastore.ReDoSerializedDataStoreOperationManager;
import com.ca.arcflash.rps.webservice.edge.sync.RpsSynchronization;
import com.ca.arcflash.rps.webservice.edge.sync.RpsVersionSyncTask;
import com.ca.arcflash.rps.webservice.job.RPSPendingJobThread;
import com.ca.arcflash.rps.webservice.registration.EdgeRPSRegConfigImpl;
import com.ca.arcflash.rps.webservice.registration.RPSRegInfo;
import com.ca.arcflash.rps.webservice.registration.RPSRegistration;
import com.ca.arcflash.rps.webservice.replication.RPSReplicationQueueMonitor;
import com.ca.arcflash.rps.webservice.replication.ReverseReplicationMonitor;
import com.ca.arcflash.rps.webservice.scheduler.RPSJobQueue;
import com.ca.arcflash.rps.webservice.scheduler.RPSMergeJob;
import com.ca.arcflash.rps.webservice.service.RPSBaseJobService;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.service.RPSFileArchiveService;
import com.ca.arcflash.rps.webservice.service.RPSFileCopyPurgeService;
import com.ca.arcflash.rps.webservice.service.RPSFileCopyService;
import com.ca.arcflash.rps.webservice.service.RPSMergeService;
import com.ca.arcflash.rps.webservice.service.RPSReplicationService;
import com.ca.arcflash.rps.webservice.service.RPSSyncDSInfoToSPOGService;
import com.ca.arcflash.rps.webservice.util.EdgeServiceProxyManager;
import com.ca.arcflash.service.BaseService;
import com.ca.arcflash.service.DataSyncService;
import com.ca.arcflash.service.ServiceContext;
import com.ca.arcflash.service.common.ActivityLogSyncher;
import com.ca.arcflash.service.common.JobHistorySyncher;
import com.ca.arcflash.service.common.PollingService;
import com.ca.arcflash.service.common.ReplicationSyncher;
import com.ca.arcflash.service.common.SessionReportSyncher;
import com.ca.arcflash.service.edge.EdgeServiceProxyImpl;
import com.ca.arcflash.service.jni.CommonJNIProxy;
import com.ca.arcflash.service.jni.CommonNativeInstance;
import com.ca.arcflash.service.util.CloudUtils;
import com.ca.arcflash.service.util.EmailHelper;
import com.ca.arcflash.service.util.ListenerDaoImpl;
import com.ca.arcflash.service.util.LogLevelMonitor;
import com.ca.arcflash.webservice.data.ServerCloudInfo;
import com.ca.arcflash.webservice.toedge.WebServiceFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class RPSContextListener implements ServletContextListener {
	/**
	 * Instance logger; messages logged before configLog4J runs use whatever log4j setup was
	 * already in effect.
	 */
	Logger logger = Logger.getLogger(RPSContextListener.class);

	/**
	 * Shared static facade, handed to BaseService later in startup before jobs are resumed or
	 * scheduled.
	 */
	private static RPSNativeFacade nativeFacade = new RPSNativeFacadeImpl();
	/**
	 * Stays empty unless prepareEnvironment finds an install path; configLog4J writes it into the
	 * appender file property either way.
	 */
	private String logFilePath = "";

	@Override
	public void contextInitialized(ServletContextEvent sce) {

		try {
			// The native library is loaded before any other step, and a failure is only logged, so
			// startup continues without it.
			System.loadLibrary("RPSNativeFacade");
		} catch (Throwable e) {
			logger.error("RPSContextListener load Nativefacade failed"
					+ e.getMessage());
		}
		
		CommonNativeInstance.initialize(CommonJNIProxy.JNIType.RPSWSJNI);
		// The default locale is set before the configuration and service steps that follow.
		configureDisplayLanguage();
		WebServiceFactory.setEdgeD2DRegConfig(new EdgeRPSRegConfigImpl());

		try {
			// Order matters here: prepareEnvironment fills logFilePath, which configLog4J then
			// injects into the log4j properties.
			prepareEnvironment(sce);
			configLog4J(sce);

			MessageFormatEx.init(RPSCommonUtil.getConfigurationFolder());
			// Both return values are discarded here; the node ID is read again for each syncher
			// below.
			RPSConfiguration.getRPSLoginUUID();
			RPSConfiguration.getRPSNodeID();

		} catch (Throwable e) {
			logger.error("RPSContextListener configLog4J failed"
					+ e.getMessage());
		}

		logger.info("Start RPS webservice");
		try {
			logger.info("Start data store service ...");
			// Start and initialize share one try, so if starting the service throws,
			// DataStoreInitialize is skipped.
			RPSWSJNI.startService("CASDatastoreSvc");

			logger.info("Initialize data store ...");
			RPSWSJNI.DataStoreInitialize();
		} catch (Throwable e) {
			logger.error("RPSContextListener DataStoreInitialize failed"
					+ e.getMessage());
		}

		EmailHelper.initializeTemplateConfiguration(RPSCommonUtil
				.getEmailAlertTemplatePath());
		
		ServerCloudInfo cloudInfo = CloudUtils.getCloudInfo();
		// A registry value of -1 or one that differs from the detected type is overwritten, e.g.
		// registry 2 and detected 0 results in 0 being written.
		int ret = CloudUtils.getCloudTypeInReg();
		if (-1 == ret || ret != cloudInfo.getCloudType()) {
			CloudUtils.setCloudTypeInReg(cloudInfo.getCloudType());
		}

		boolean isInCloud = CloudUtils.isInCloud(cloudInfo.getCloudType());
		ServiceContext.getInstance().setInCloud(isInCloud);
		// Cloud info is only stored in ServiceContext when the detected type counts as cloud;
		// otherwise only the false flag is set.
		if (isInCloud) {
			ServiceContext.getInstance().setServerCloudInfo(cloudInfo);
		}
		
		logger.info(String.format("local cloud type is %d.",
				cloudInfo.getCloudType()));

		DataSyncService.getInstance().initialize(
				RPSConfiguration.getSyncDataPath(),
				CommonNativeInstance.getICommonNative());
		
		logger.info("Data sync service initialize finished.");
		
		
		RPSRegInfo rpsRegInfo = RPSRegistration.getInstance().getRPSRegInfo();
		// True only when registration info exists; it controls activity log reporting, whether
		// polling starts, and listener manager setup.
		boolean reportRequired = rpsRegInfo != null ? true : false;
		
		try {
			logger.info("Initialize activity log syncher ...");
			ActivityLogSyncher.getInstance().initialize(
					RPSConfiguration.getRPSNodeID(), FlashEvent.Source.RPS,
					CommonNativeInstance.getICommonNative(), reportRequired);
			logger.info("Initialize activity log syncher finish");
		} catch (Exception e2) {
			logger.error("Initialize activity log syncher failed."
					+ e2.getMessage());
		}

		try {
			logger.info("Initialize session report syncher ...");
			SessionReportSyncher sessionReportSyncher = new SessionReportSyncher(
					RPSConfiguration.getRPSNodeID(), FlashEvent.Source.RPS,
					CommonNativeInstance.getICommonNative());
			PollingService.getInstance().enroll(sessionReportSyncher);
			logger.info("Initialize session report syncher finish");
		} catch (Exception e2) {
			logger.error("Initialize session report syncher failed."
					+ e2.getMessage());
		}
		
		try {
			logger.info("Initialize job history syncher ...");
			JobHistorySyncher jobHistorySyncher = new JobHistorySyncher(
					RPSConfiguration.getRPSNodeID(), FlashEvent.Source.RPS,
					CommonNativeInstance.getICommonNative());
			PollingService.getInstance().enroll(jobHistorySyncher);
			
	        // The replication syncher shares the job history try block, so an exception from the
	        // job history syncher skips it and the polling start.
	        ReplicationSyncher replicationSyncher = new ReplicationSyncher(RPSConfiguration.getRPSNodeID(), FlashEvent.Source.RPS, 
	        		CommonNativeInstance.getICommonNative(), false);
	        PollingService.getInstance().enroll(replicationSyncher);
	        
	        // All syncers are enrolled regardless, but polling only starts when registration info
	        // was found.
	        if(reportRequired) {
	        	PollingService.getInstance().startSync();
	        }
	        
			logger.info("Initialize job history syncher finish");
		} catch (Exception e2) {
			logger.error("Initialize job history syncher failed. "
					+ e2.getMessage());
		}

		try {
			// Falls back to "localhost" if the local host name cannot be resolved.
			ServiceContext
					.getInstance()
					.setLocalMachineName(
							InetAddress.getLocalHost()
									.getHostName());
		} catch (UnknownHostException e) {
			logger.error("get local host error, set it to localhost", e);
			ServiceContext.getInstance().setLocalMachineName("localhost");
		}

		try {
			logger.info("Initialize listener manager...");
			IListenerDao listenerDao = new ListenerDaoImpl(
					"Listeners-RPS.xml", CommonNativeInstance.getICommonNative());

			ListenerManager.getInstance().initialize(listenerDao, reportRequired,isInCloud);

		} catch (Exception e3) {
			logger.error("rps schedule job failed" + e3.getMessage());
		}

		// The install path is set on the singleton before it recovers its saved state from disk.
		DisabledPlan.getInstance().setPath(RPSConfiguration.getRPSInstallPath());
		DisabledPlan.getInstance().recoverFromDisk();
		
		logger.info("Check stopped data store...");
		RPSJobQueue.checkStoppedDataStore();

		// The facade must be in place before the job resume and scheduling steps below run.
		BaseService.initialNativeFacade(nativeFacade);

		EdgeServiceProxyImpl.setEdgeServiceProxy(EdgeServiceProxyManager
				.getInstance());

		try {
			logger.info("Resume rps jobs ... ");
			// Throwable is caught, so even errors while resuming interrupted jobs do not stop the
			// remaining startup.
			RPSJobQueue.resumeRPSJobsAfterRestartWebService();
		} catch (Throwable t) {
			logger.error("resume rps jobs failed : " + t.getMessage(), t);
		}

		try {
			RPSMergeJob.initAllManualPausedJobFromDisk();
		} catch (Throwable t) {
			logger.error("initAllManualPausedJobFromDisk failed: " + t.getMessage(), t);
		}
		
		try {
			logger.info("Schedule job by policy...");
			// Each service gets a null policy ID; all five calls and both trySubmitAfterStart
			// calls share one try, so an exception in one skips every later call.
			RPSFileCopyService.getInstance().scheduleJobByPolicyId(null);
			RPSFileCopyPurgeService.getInstance().scheduleJobByPolicyId(null);
			RPSReplicationService.getInstance().scheduleJobByPolicyId(null);
			RPSMergeService.getInstance().scheduleJobByPolicyId(null);
			RPSFileArchiveService.getInstance().scheduleJobByPolicyId(null);

			RPSFileCopyService.getInstance().trySubmitAfterStart();
			RPSReplicationService.getInstance().trySubmitAfterStart();

		} catch (Exception exp) {
			logger.error("rps schedule job failed" + exp.getMessage());
		}

		try {
			logger.info("Start replication queue monitor ...");
			RPSReplicationQueueMonitor.startReplicationQueueMonitor();
		} catch (Throwable t) {
			logger
					.error("rps start monitor of replication shared queue failed: "
							+ t.getMessage());
		}
		
		try {
			logger.info("Start data store status monitor ... ");
			RPSDataStoreManager.getInstance().startDataStoreStatusMonitor();

			// The redo of serialized data store operations only runs if starting the status
			// monitor did not throw.
			ReDoSerializedDataStoreOperationManager.getInstance().StartReDoSerializedDataStoreOperation();
		} catch (Throwable t) {
			logger.error("rps redo serialized DataStore Operation failed: "
					+ t.getMessage());
		}
		
		try {
			logger.info("Start syncrhonizer ... ");
			RpsSynchronization synchronization = new RpsSynchronization(new RpsVersionSyncTask());
			synchronization.startSynchronize();

		} catch (Throwable t) {
			logger.error("Sync data to CPM failed: " + t.getMessage());
		}
		
		try {
			logger.info("Start register proxy for policies");
			RPSCommonFunction.getInstance().RegisterProxyForPolicies();
			logger.info("End register proxy for policies");
		} catch (Throwable t) {
			logger.error("Register proxy failed... : " + t.getMessage());
		}
		
		// initialize the network throttling resources
		RPSWSJNI.OperateNetworkThrottling("initialize", "", "");
		
		// playback pending job
		try{
			// Starts the thread that replays pending jobs; a failure is logged and startup goes
			// on.
			RPSPendingJobThread.getInstance().start();
		} catch (Throwable e) {
			logger.error("Start pending job thread failed:" + e.getMessage());
		}
		
		// start reverse replication session monitor
        try {
              logger.info("Start reverse replication session monitor thread.");
              ReverseReplicationMonitor revRepMonitor = new ReverseReplicationMonitor();
              // The monitor runs on a fresh thread and is stopped through the static
              // ReverseReplicationMonitor.cancel() in contextDestroyed.
              Thread revRepMonitorThread = new Thread(revRepMonitor);
              revRepMonitorThread.start();
        } catch (Throwable e) {
              logger.error("Start reverse replication session monitor thread failed:" + e.getMessage());
        }

		// sync data store info to SPOG
		logger.info("starting SyncDSInfoThread..");
		// Unlike most steps, this call is not wrapped, so an exception here propagates out of
		// contextInitialized.
		RPSSyncDSInfoToSPOGService.getInstance().startSync(); 
		
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// Shutdown stops the schedulers first and uninitializes the data store near the end; calls
		// outside try blocks abort the rest of cleanup if they throw.
		logger.info("Destroy RPS webservice ...");

		logger.info("shutting down scheduler......");
		RPSBaseJobService.shutDownScheduler();
		logger.info("all scheduler shut down");

        // Stops the monitor started alongside the serialized operation redo during startup.
        RPSDataStoreManager.getInstance().stopDataStoreStatusMonitor();
        
		RPSWSJNI.OperateNetworkThrottling("uninitialize","","");
		
		// Clean replication queue on this RPS.
		try {
			// Failures are logged so that thread, listener and syncer cleanup still run.
			RPSReplicationQueueMonitor.cleanReplicationQueue();
		} catch (Throwable t) {
			logger.error("clean replication queue failed. " + t.getMessage());
		}

		RPSCommonService.getInstance().cleanupThreads();
		ListenerManager.getInstance().destroy();
		// Activity log syncing is stopped separately because it was initialized directly rather
		// than enrolled with the polling service.
		ActivityLogSyncher.getInstance().stopSync();
		PollingService.getInstance().stopSync();

		try {
			// Runs after listeners and syncers are stopped; a Throwable is logged and shutdown
			// continues.
			RPSWSJNI.DataStoreUninitialize();
		} catch (Throwable e) {
			logger.error("RPSContextListener DataStoreUninitialize failed"
					+ e.getMessage());
		}

		ReverseReplicationMonitor.cancel();
		logger.info("RPS webservice ends");

		// The log level monitor started in configLog4J is stopped here, after the last info
		// message.
		MessageFormatEx.uninit();
		LogLevelMonitor.endMonitorLogLevel();
		// stop syncing data store info to SPOG
		RPSSyncDSInfoToSPOGService.getInstance().stopSync();
	}

	/**
	 * Loads the log4j properties from the configuration folder, replaces the file appender path
	 * with logFilePath, applies them, and then starts watching the same file for level changes.
	 * Errors go to the standard error stream, since logging may not be set up yet. The input
	 * stream is closed in finally.
	 */
	private void configLog4J(ServletContextEvent sce) {
		InputStream input = null;
		try {
			String log4jFile = RPSCommonUtil.getConfigurationFolder()
					+ "log4j-rpswebservice.properties";
			input = new FileInputStream(log4jFile);
			Properties props = new Properties();
			props.load(input);

			// Overrides whatever path the properties file names; logFilePath was computed from the
			// install folder by prepareEnvironment.
			props.setProperty("log4j.appender.logout.File", logFilePath);
			PropertyConfigurator.configure(props);
			LogLevelMonitor.startMonitor(
					RPSCommonUtil.getConfigurationFolder(),
					"log4j-rpswebservice.properties");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != input) {
				try {
					input.close();
				} catch (IOException e) {
					// no-op
				}
			}
		}
	}

	/**
	 * Sets the JVM default locale from the native display language; "en_US" splits into
	 * Locale("en", "US"), while a value without an underscore such as "ja" becomes Locale("ja").
	 */
	private void configureDisplayLanguage() {
		RPSNativeFacade rpsNativeFacade = new RPSNativeFacadeImpl();
		String lang = rpsNativeFacade.getDisplayLanguage();
		logger.info("System will run in lang: " + lang);
		String langids[] = lang.split("_");
		if (langids != null && langids.length > 1)
			Locale.setDefault(new Locale(langids[0], langids[1]));
		else
			Locale.setDefault(new Locale(lang));
	}

	/**
	 * Builds the log file path from the install folder, adding a trailing backslash if needed and
	 * then converting all backslashes to slashes, e.g. "C:\RPS" becomes
	 * "C:/RPS/Logs/RPSWebService.log". An empty or null folder leaves logFilePath unchanged, and
	 * exceptions are printed to standard error only.
	 */
	private void prepareEnvironment(ServletContextEvent sce) {
		try {
			String homeFolder = RPSConfiguration.getRPSInstallPath();

			if (!StringUtil.isEmptyOrNull(homeFolder)
					&& !homeFolder.endsWith("\\"))
				homeFolder = homeFolder + "\\";
			if (!StringUtil.isEmptyOrNull(homeFolder))
				logFilePath = (homeFolder + "Logs\\RPSWebService.log").replace(
						'\\', '/');

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
