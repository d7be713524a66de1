/*
 * Runs as a background loop that, once per calendar day, asks each data store for nodes holding
 * expired reverse replication sessions and starts a manual merge for each such node. run lists the
 * data stores from RPSDataStoreManager, reads each store's settings, fetches the expired sessions
 * per node from the native facade and hands a ManualMergeItem to
 * RPSMergeService.resumeManuallyMerge. Between passes it sleeps about 90 seconds. The static
 * cancel flag is shared by every thread running this Runnable: cancel sets it and run clears it on
 * entry. date2String formats a time with the native date-time pattern and locale.
 */
package com.ca.arcflash.rps.webservice.replication;

import com.ca.arcflash.common.DataFormatUtil;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.service.RPSMergeService;
import com.ca.arcflash.service.jni.CommonNativeInstance;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Reverse replication session monitor.
 */
public class ReverseReplicationMonitor implements Runnable
{
	private static final Logger logger   = Logger.getLogger(ReverseReplicationMonitor.class);
	/**
	 * Created eagerly when the class loads; getInstance always returns this object.
	 */
	private static final ReverseReplicationMonitor instance = new ReverseReplicationMonitor();
	/**
	 * Volatile so a cancel from another thread is seen by the loop; because run resets it to false
	 * on entry, a cancel issued before run starts has no effect.
	 */
	private static volatile boolean isCancelled = false;

	public static ReverseReplicationMonitor getInstance()
	{
		return instance;
	}

	public static String date2String(Date date) 
	{
		// A new SimpleDateFormat is built on each call with the pattern supplied by the native
		// layer, so no formatter instance is shared between callers.
		SimpleDateFormat df = new SimpleDateFormat(
				CommonNativeInstance.getICommonNative().getDateTimeFormat()
						.getTimeDateFormat(), DataFormatUtil.getDateFormatLocale());
		return df.format(date);
	}

	public static String date2String(long millseconds) 
	{
		// Treats the value as milliseconds since the epoch.
		return date2String(new Date(millseconds));
	}

	public static void cancel()
	{
		logger.info("Cancel reverse replication session monitor thread...");
		// Marks the monitor as cancelled. run checks the flag on each pass and ends; the next run
		// starts uncancelled.
		isCancelled = true;
	}

	@Override
	public void run()
	{
		// Starts at 0, which the computed day value never takes, so the first pass always scans.
		int lastDayOfWeek = 0;
		int nowDayOfWeek = 0;

		logger.info("RevRep session monitor thread begin working...");
		isCancelled = false;

		while (!isCancelled && !Thread.currentThread().isInterrupted())
		{
			// Only InterruptedException is caught here. Any other exception outside the per-node
			// merge call leaves run and ends the monitor.
			try
			{
				logger.debug("RSM: new loop... nowDayOfWeek:" + nowDayOfWeek + ", lastDayOfWeek:" + lastDayOfWeek);

				// check once per day
				nowDayOfWeek = LocalDate.now().getDayOfWeek().getValue() + 1;
				// getValue gives 1 (Monday) to 7 (Sunday), so nowDayOfWeek is 2 to 8; the scan
				// runs whenever it differs from the last scanned day, e.g. 2 after 0 at start,
				// then not again until it becomes 3.
				if (nowDayOfWeek != lastDayOfWeek)
				{
					// get all DS's guid info, then check each one's node info
					Set<String> dsGuidList = RPSDataStoreManager.getInstance().getAllDataStores();
					Iterator<String> itDSGuid = dsGuidList.iterator();
					String singleDSGuid = null;
					DataStoreSettingInfo[] dsInfo = null;
					RevRepExpiredSessionByNode[] expSessList = null;

					while (itDSGuid.hasNext())
					{
						singleDSGuid = itDSGuid.next();
						dsInfo = RPSDataStoreManager.getInstance().getDataStoreInstance(singleDSGuid);
						// One entry per node that has expired sessions in this data store; an
						// empty array skips the node loop.
						expSessList = RPSCommonService.getInstance().getRPSNativeFacade().GetRevRepExpiredSessionsByNode(singleDSGuid);
						logger.info("Data store[" + singleDSGuid + "], expired revRep node count:" + expSessList.length);

						if (expSessList.length > 0)
						{
							for (int nLoop = 0; nLoop < expSessList.length; nLoop++)
							{
								logger.info("Node[" + expSessList[nLoop].getNodeName() + "] expired revRep session count:" + expSessList[nLoop].getRevRepExpiredSessionList().size());

								expSessList[nLoop].setDSGUID(singleDSGuid);
								// Name and credentials come from the first settings entry of this
								// data store.
								expSessList[nLoop].setDSName(dsInfo[0].getDisplayName());

								ManualMergeItem item = new ManualMergeItem();
								item.setD2dname(expSessList[nLoop].getNodeName());
								item.setD2duuid(expSessList[nLoop].getNodeGUID());
								item.setDatastorename(dsInfo[0].getDisplayName());
								item.setDatastoreuuid(singleDSGuid);
								item.setDestinationFullPath(expSessList[nLoop].getBackupDest());
								item.setDestinationUserName(dsInfo[0].getDSCommSetting().getUser());
								item.setDestinationPassWord(dsInfo[0].getDSCommSetting().getPassword());
								// These fixed values go with every item; the node-specific parts
								// are the node name and GUID, the destination path and the session
								// bucket.
								item.setRetentionCount(0);
								item.setPeriodEnabled(false);
								item.setUsingpolicyconfig(false);
								item.setResumeJob(false);
								item.setrrSessionBucket(expSessList[nLoop].getSessionBucket());

								try
								{
									logger.info("Should trigger merge revRep job for node: " + expSessList[nLoop].getNodeName());
									RPSMergeService.getInstance().resumeManuallyMerge(item);
								}
								catch (Throwable e)
								{
									logger.error(e.getMessage(), e);
									// A failing node is logged and the remaining nodes and data
									// stores are still processed.
								}
							}
						}
					}

					// Recorded only after every data store was processed, so an exception escaping
					// before this line ends run without marking the day as done.
					lastDayOfWeek = nowDayOfWeek;
				}

				//sleep 1.5 minutes in 1 second steps
				for(int nIndex = 0; nIndex < 90 && !isCancelled; nIndex++)
				{
					// Sleeping in one-second steps lets a cancel end the wait within about a
					// second instead of after the full 90.
					Thread.sleep(1000);
				}
			}
			catch (InterruptedException e)
			{
				logger.info("InterruptedException: " + e.getMessage());
				// Restores the interrupt flag that sleep cleared, so the while condition sees it
				// and the loop ends.
				Thread.currentThread().interrupt();
			}
		}

		logger.info("RevRep session monitor thread end completely.");
	}
}
