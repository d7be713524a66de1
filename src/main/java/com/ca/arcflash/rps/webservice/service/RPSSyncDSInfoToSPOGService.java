/*
 * Reports usage figures for each local data store to the cloud site about once an hour. startSync
 * checks that the registration says the node is cloud-managed, sets the started flag and launches
 * the "rps-spog-syncher" thread. That thread first sleeps until the top of the next hour. It then
 * loops: doSync turns the native data store status list into usage DTOs, sends them through a
 * SpogSiteClient, and sleeps an hour. stopSync clears the flag and interrupts the thread; the
 * volatile started flag is the state shared between the synchronized start/stop methods and the
 * worker.
 */
package com.ca.arcflash.rps.webservice.service;

import com.ca.arcflash.rps.jni.RPSWSJNI;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreCommonStatus;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreStatus;
import com.ca.arcflash.rps.webservice.data.datastore.DedupDataRoleStatus;
import com.ca.arcflash.rps.webservice.data.datastore.DedupHashRoleStatus;
import com.ca.arcflash.rps.webservice.data.datastore.DedupInstanceStatus;
import com.ca.arcflash.rps.webservice.data.datastore.DedupPrimaryRoleStatus;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.registration.RPSRegInfo;
import com.ca.arcflash.rps.webservice.registration.RPSRegistration;
import com.ca.arcflash.service.edge.EdgeServiceProxyImpl;
import com.ca.arcflash.spog.client.SpogSiteClient;
import com.ca.arcflash.spog.client.impl.SpogClientBuilder;
import com.ca.arcflash.webservice.cloudconsole.data.DataStoreUsageDTO;
import com.ca.arcflash.webservice.cloudconsole.data.UsageDTO;
import com.ca.arcflash.webservice.toedge.IEdgeCM4D2D;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

public class RPSSyncDSInfoToSPOGService {
	
	private static final Logger logger = Logger.getLogger(RPSSyncDSInfoToSPOGService.class);
        private static final RPSSyncDSInfoToSPOGService instance = new RPSSyncDSInfoToSPOGService();
	/**
	 * The value is in milliseconds: 1000*60*60 = 3,600,000. It is the pause after each doSync
	 * round.
	 */
	private static final int SYNCH_INTERVAL = 1000*60*60; // an hour
	/**
	 * Number of attempts getEdgeService makes before giving up and returning null.
	 */
	private static int maxTryTime = 3;
	/**
	 * Set by each startSync that launches a worker, and interrupted by stopSync.
	 */
	private Thread syncThread;
	
        public static RPSSyncDSInfoToSPOGService getInstance() {
                return instance;
        }

        /**
         * Volatile so the worker's while(started) check sees stopSync's write without taking the
         * lock.
         */
        private volatile boolean started = false;

	private RPSSyncDSInfoToSPOGService(){
	}
	
	/**
	 * Synchronized together with stopSync, so concurrent calls cannot launch two workers; a call
	 * made while already started only logs.
	 */
	public synchronized void startSync(){
		if(started){
			logger.info("Spog synchronizer is started now.");
			return;
		}
		if(!isNeedToStart()){
			return;
		}
		logger.info("Spog synchronizer starting...");		
		// The flag is set before the thread starts, so the worker's loop condition is true on its
		// first check.
		started = true;
		startSyncDSInfoThread();
		logger.info("Spog synchronizer started...");
	}
	
	/**
	 * Clearing the flag alone would end the loop only after the current sleep, which can last up
	 * to an hour. The interrupt ends Thread.sleep at once, and the worker then breaks out.
	 */
	public synchronized void stopSync(){
		logger.info("Spog synchronizer thread");
		started = false;
		if(syncThread != null){
			syncThread.interrupt();
		}
	}

	/**
	 * A false result leaves started unset, so a later startSync call checks the registration
	 * again.
	 */
	private boolean isNeedToStart() {
		RPSRegInfo regInfo = RPSRegistration.getInstance().getRPSRegInfo();
		if (regInfo == null){
			logger.error("Failed to get RPSRegInfo, exiting...");
			return false;
		}

		if (!regInfo.isManagedByArcserveCloud()) {
			logger.info("Current RPS " + regInfo.getRpsAppHostName() + " is not managed by cloud, exiting..");
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the seconds left until the next full hour. Example: at 14:25:40 it returns 3600 -
	 * (25*60 + 40) = 2060. At minute 0 it returns 0 whatever the seconds are, so syncing starts at
	 * once.
	 */
	private int getWaitTime(){
		Calendar currentTime = Calendar.getInstance();
		currentTime.setTime(new Date());
		int currentMin = currentTime.get(Calendar.MINUTE);
		int currentSec = currentTime.get(Calendar.SECOND);
		int secondsToNextHr = 0;
		if(currentMin != 0){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
			Date date = currentTime.getTime();
			secondsToNextHr = 60*60 - (currentMin*60+currentSec);
			logger.info(String.format("current time %s, wait %d seconds to next hour", sdf.format(date),secondsToNextHr));
		}
		return secondsToNextHr;
	}
	
	/**
	 * The client uses the protocol, host and port of the registered WSDL URL plus the site ID and
	 * secret. Any failure, including one from null registration info, is logged and rethrown to
	 * doSync.
	 */
	private SpogSiteClient getSpogClient() throws Exception {
		try {
			RPSRegInfo regInfo = RPSRegistration.getInstance().getRPSRegInfo();
			URL wsdl =  new URL(regInfo.getRpsAppWSDL());
			return SpogClientBuilder.getSiteProxyClient(
					wsdl.getProtocol(),
					wsdl.getHost(),
					wsdl.getPort(),
					regInfo.getSiteId(),
					regInfo.getSiteSecret());
		} catch (Exception e) {
			logger.error("Failed to create siteClient", e);
			throw e;
		}
	}
	
	/**
	 * Makes up to maxTryTime attempts and sleeps 30 s after each failure, including the last one.
	 * It returns null if every attempt fails; an interrupt during a sleep propagates.
	 */
	private IEdgeCM4D2D getEdgeService() throws InterruptedException{
		IEdgeCM4D2D edgeService = null;
		for (int i = 0; i < maxTryTime; i++) {
			try {
				edgeService = EdgeServiceProxyImpl.getInstance().getCPMServiceClient();
				break;
			} catch (Exception e) {
				logger.error("Failed to getCPMServiceClient, existing. sleep 30s, try time " + e.getMessage());
				try {
					Thread.sleep(30 * 1000);
				} catch (InterruptedException e1) {
					logger.error(e1);
					throw e1;
				}
			}
		}
		if(edgeService == null){
			logger.error("Failed to getCPMServiceClient after " + maxTryTime + " tries, returnning...");
		}
		return edgeService;
	}
	
	/**
	 * buildSyncData runs outside the try, so its exceptions reach run's catch and end the loop.
	 * Failures while creating the client or sending are only logged, and the hourly loop
	 * continues.
	 */
	private void doSync() throws InterruptedException{
		List<DataStoreUsageDTO> dataStoreUsageList = new LinkedList<>();
		buildSyncData(dataStoreUsageList);

try {		
SpogSiteClient gateWayService = getSpogClient();
	logger.debug("calling edgeService.syncDataStoreUsages..");
	// The returned code is only logged; it does not change the control flow.
	int ret = gateWayService.updateDataStoreStatus(dataStoreUsageList);
	logger.debug(String.format("edgeService.syncDataStoreUsages returned %d",ret));
} catch (Exception e1) {
	logger.error("Exception when calling syncDataStoreUsages",e1);
}
		
	}

	/**
	 * Appends one DTO per data store, all stamped with the same millisecond timestamp. A null
	 * native array is treated as empty, so nothing is added.
	 */
	private void buildSyncData(List<DataStoreUsageDTO> dataStoreUsageList) {
		long timeStamp = System.currentTimeMillis();

		List<DataStoreStatusListElem> dataStoreList = Arrays.asList(
				Optional.ofNullable(RPSWSJNI.DataStoreGetStatusList()).orElse(new DataStoreStatusListElem[]{}));
		logger.debug(String.format("SyncDSInfoThread Got %d DS ",dataStoreList.size()));
		for (DataStoreStatusListElem dataStore : dataStoreList) {
			DataStoreStatus dsStatus = dataStore.getDataStoreStatus();
			logger.debug(String.format("handlong DS %s",dataStore.getDataStoreSetting().getDisplayName()));
			DataStoreUsageDTO dataStoreUsage = new DataStoreUsageDTO();
			dataStoreUsage.setDatastoreId(dataStore.getDataStoreSetting().getDatastore_name());
			dataStoreUsage.setTimestamp(timeStamp);
			// The numeric overall status is mapped to a DataStoreRunningState constant, and its
			// lower-cased name is sent.
			dataStoreUsage.setStatus(
					DataStoreRunningState.parseInt((int)dsStatus.getOverallStatus())
					.name()
					.toLowerCase());

			//Dedupe savings = total data size before dedupe - unique data size after dedup 
			long sourceDataSize = dsStatus.getTotalSrcDataSize(); //total source data size
			dataStoreUsage.setSourceDataSize(sourceDataSize);
			dataStoreUsage.setDedupeSavings(sourceDataSize-dsStatus.getUniqueDataSize());
			// The +1 keeps the divisor non-zero when there is no source data. Long division
			// truncates: unique 250 with source 999 gives 25000 / 1000 = 25.
			dataStoreUsage.setDeduplicationPercentage(dsStatus.getUniqueDataSize() * 100 / (sourceDataSize + 1));
			dataStoreUsage.setCompressionPercentage(dsStatus.getCompressDataSize() * 100 / (sourceDataSize + 1));
			// Computed the same way as dedupe savings: source size minus unique size.
			dataStoreUsage.setOverallDataReduction(sourceDataSize - dsStatus.getUniqueDataSize());
			dataStoreUsage.setStorageSpace(dsStatus.getCompressDataSize());

			DataStoreCommonStatus baseData = dsStatus.getCommonStoreStatus();
			// Backup destination usage is sent only when the data volume reports a positive total
			// size.
			if(baseData.getDataVolumeTotalSize()>0){
				UsageDTO backupDestUsage = new UsageDTO();
				backupDestUsage.setCapacity(baseData.getDataVolumeTotalSize());
				backupDestUsage.setUsage(baseData.getDataDirSize());
				backupDestUsage.setFreeSpace(baseData.getDataVolumeFreeSize());
				dataStoreUsage.setBackupDestinationUsage(backupDestUsage);	
			}
			
			DedupInstanceStatus dedupStatus = dsStatus.getGDDStoreStatus();
			if(dedupStatus != null){		
				DedupDataRoleStatus[] dedupDatas = dedupStatus.getDataRoleStatusArray();
				if(dedupDatas!= null && dedupDatas.length > 0){
					UsageDTO dataDesUsage = new UsageDTO();
					// Only the first data role entry is reported.
					dataDesUsage.setCapacity(dedupDatas[0].getDataVolumeTotalSize());
					dataDesUsage.setUsage(dedupDatas[0].getDataDirSize());
					dataDesUsage.setFreeSpace(dedupDatas[0].getDataVolumeFreeSize());
					dataStoreUsage.setDataDestinationUsage(dataDesUsage);
				}
				
				
				// Index destination usage comes from the primary role, and is omitted when that
				// role is absent.
				DedupPrimaryRoleStatus indexData = dedupStatus.getPrimaryRoleStatus();
				if(indexData != null){
					UsageDTO indexDestUsg = new UsageDTO();
					indexDestUsg.setCapacity(indexData.getIndexVolumeTotalSize());
					indexDestUsg.setUsage(indexData.getIndexDirSize());
					indexDestUsg.setFreeSpace(indexData.getIndexVolumeFreeSize());
					dataStoreUsage.setIndexDestinationUsage(indexDestUsg);
				}
				
				DedupHashRoleStatus[]  hashDataStatus = dedupStatus.getHashRoleStatusArray();
				if(hashDataStatus != null && hashDataStatus.length > 0){
					UsageDTO hashDestUsg = new UsageDTO();
					// The first hash role supplies both the hash destination figures and the
					// memory allocation figures.
					hashDestUsg.setCapacity(hashDataStatus[0].getHashVolumeTotalSize());
					hashDestUsg.setUsage(hashDataStatus[0].getHashDirSize());
					hashDestUsg.setFreeSpace(hashDataStatus[0].getHashVolumeFreeSize());
					dataStoreUsage.setHashDestinationUsage(hashDestUsg);
	
                                	UsageDTO memUsg = new UsageDTO();
					memUsg.setCapacity(hashDataStatus[0].getMemTotalSize());
					memUsg.setUsage(hashDataStatus[0].getMemUsedByHashRole());
					memUsg.setFreeSpace(hashDataStatus[0].getMemAvailSize());
					dataStoreUsage.setMemoryAllocation(memUsg);
				}
			}else{
				logger.debug("getGDDStoreStatus () returned Null");
			}
			dataStoreUsageList.add(dataStoreUsage);
		}
	}
	
	private void startSyncDSInfoThread(){
		syncThread = new Thread(new Runnable(){
			@Override
			public void run(){
				// A wait of zero or less is treated as zero, meaning the first sync runs without
				// delay.
				int waitTime = getWaitTime();
				if(waitTime <= 0){
					waitTime = 0;
				}
				if(waitTime != 0){
					try {
						// Converts seconds to milliseconds. If stopSync interrupts this first
						// wait, the worker returns without syncing at all.
						Thread.sleep(waitTime * 1000);
					} catch (Exception e) {
						logger.error("spog sync service got exception ... : " + e.getMessage());
						logger.info("Spog message syncher quit");
						return;
					} 
				}
				// started is checked again after each hourly sleep. Any exception ends the loop,
				// and so the thread.
				while(started){
					try{
						doSync();
						Thread.sleep(SYNCH_INTERVAL);
					} catch (InterruptedException e) {
						logger.error("spog sync service got exception ... : " + e.getMessage());						
						break;
					}catch (Exception ex) {
						logger.error("spog sync service got exception ... : " + ex.getMessage());
						break;
					}
				}
				logger.info("Spog message syncher quit");
			}
		},"rps-spog-syncher");
		// The worker is not a daemon thread; it ends only when its loop exits.
		syncThread.start();
	}

}
