/*
 * Keeps in-memory, process-wide job locks in static maps, using three schemes. First, exclusive
 * keys per node, data store and job kind: each key maps to the job UUID holding it, and only that
 * UUID can release it. Second, a ReentrantReadWriteLock per data store, where job type 51 takes
 * the write side and every other type takes the read side; both use tryLock and never wait. Third,
 * per-node reader and writer lists on a data store, so a type 51 job shuts out other jobs only on
 * the nodes it names. Each successful request must be paired with a release using the same
 * arguments, because nothing expires.
 */
package com.ca.arcflash.rps.webservice.job;

import com.ca.arcflash.rps.webservice.scheduler.InstantVMJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSBackupJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSConversionJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSFileArchiveJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSFileCopyJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSFileCopyPurgeJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSFsCatalogJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSLinuxBackupJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSMergeJob;
import com.ca.arcflash.rps.webservice.scheduler.RPSReplicationJob;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class RPSSimpleJobLock {
	/**
	 * Per-data-store record of the nodes held by non-51 jobs (reading) and by type 51 jobs
	 * (writing). The lists allow duplicates: add appends and remove deletes one occurrence, so two
	 * readers of one node need two releases. The class has no locking of its own; every use below
	 * holds the locks4NodesOnDataStore monitor.
	 */
	static class NodesRWLockOnDataStore {
		private List<String> readingNodes = new LinkedList<String>();
		private List<String> writingNodes = new LinkedList<String>();
		
		public boolean isReading(String nodeUUID) {
			return readingNodes.contains(nodeUUID);
		}
		
		public boolean isWriting(String nodeUUID) {
			return writingNodes.contains(nodeUUID);
		}
		
		public void addToReading(String nodeUUID) {
			readingNodes.add(nodeUUID);
		}
		
		public void addToWriting(String nodeUUID) {
			writingNodes.add(nodeUUID);
		}
		
		public void removeFromReading(String nodeUUID) {
			readingNodes.remove(nodeUUID);
		}
		
		public void removeFromWriting(String nodeUUID) {
			writingNodes.remove(nodeUUID);
		}
		
		/**
		 * True while any node on this data store is held by a type 51 job.
		 */
		public boolean isRunningPurge() {
			if(this.writingNodes.size() != 0)
				return true;
			else
				return false;
		}
		
		/**
		 * Returns the record's own list, not a copy.
		 */
		public List<String> getWritingNodes() {
			return writingNodes;
		}
	};
	/**
	 * Maps each lock key to the UUID of the job holding it. Access is guarded by synchronizing on
	 * this map.
	 */
	protected static final Map<String, String> runningd2dJobs = new HashMap<String, String>();
	protected static final Logger logger = Logger.getLogger(RPSSimpleJobLock.class);
	/**
	 * Used when a caller passes 0 retries.
	 */
	protected static final int defaulRetryTimes = 2;
	protected static final int defaultRetryInterval = 1000;
	
	/**
	 * One lock per data-store UUID, created on first use. It is touched only from the
	 * class-synchronized methods.
	 */
	protected static Map<String, ReadWriteLock> locks4DataStore = new HashMap<String, ReadWriteLock>();
	/**
	 * Guarded by synchronizing on this map.
	 */
	protected static Map<String, NodesRWLockOnDataStore> locks4NodesOnDataStore = new HashMap<String, NodesRWLockOnDataStore>();
	

	/**
	 * Makes a single attempt, with no retry.
	 */
	private static boolean getJobLock(String jobKey, String jobUUID) {
		
		return requestKey(jobKey, jobUUID);

	}

	/**
	 * A value of 0 selects the default. Each loop pass tries once and then sleeps, and the loop
	 * repeats while times <= max, so it makes max+1 attempts. With the defaults there are three
	 * tries, each followed by a 1 s sleep, about 3 s before returning false. An interrupt is
	 * logged and the retries continue.
	 */
	private static boolean getJobLock(String jobKey, String jobUUID,
			int retryInterval, int retryTimes) {
		int maxRetryTimes = retryTimes ==0? defaulRetryTimes : retryTimes;
		int interval = retryInterval == 0? defaultRetryInterval : retryInterval;
		int times = 0;
		do {
			times++;
			if (requestKey(jobKey, jobUUID)) {
				return true;
			}
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				logger.debug(e.getMessage(), e);
			}
		} while (times <= maxRetryTimes);

		return false;
	}

	private static boolean requestKey(String jobKey, String jobUUID) {
		logger.info("Get job lock Key : " + jobKey + " job: " + jobUUID);
		// The check and the put share one synchronized block, so two jobs cannot both find the key
		// free. The lock is not reentrant: the holder asking again gets false.
		synchronized (runningd2dJobs) {
			if (runningd2dJobs.containsKey(jobKey)) {
				if (logger.isDebugEnabled()) {
					logger.debug("job: " + jobUUID
						+ " failed to get job lock : " + jobKey);
				}
				return false;
			} else {
				runningd2dJobs.put(jobKey, jobUUID);
				if(logger.isDebugEnabled()) {
					logger.debug("job: " + jobUUID 
							+ " successful to get job lock: " + jobKey);
				}
				return true;
			}
		}
	}

	/**
	 * The key is removed only when the stored UUID matches, ignoring case. A mismatch or a missing
	 * key is logged as an error, returns false, and leaves the map unchanged.
	 */
	private static boolean releaseJobLock(String jobKey, String jobUUID) {
		synchronized (runningd2dJobs) {
			if (runningd2dJobs.containsKey(jobKey)) {
				if (jobUUID
						.equalsIgnoreCase((String) runningd2dJobs.get(jobKey))) {
					String value = runningd2dJobs.remove(jobKey);
					logger.info("release job UUID : " + jobUUID + " value : "
							+ value);
					return true;
				} else {
					logger.error("Release job key error : uuid " + jobUUID
							+ " value : " + runningd2dJobs.get(jobKey));
				}
			} else {
				logger.error("Release job key error, cannot find the jobkey "
						+ jobKey);
			}
		}
		return false;
	}
	
	private static String getReplicationKey(String nodeUUID,
			String datastoreUUID) {
		// Keys take the form node_datastore$$<job class>. The class suffix keeps different job
		// kinds on the same node and data store from blocking each other.
		return nodeUUID + "_" + datastoreUUID + "$$"
				+ RPSReplicationJob.class.getCanonicalName();
	}

	private static String getCatalogKey(String nodeUUID, String datastoreUUID) {
		return nodeUUID + "_" + datastoreUUID + "$$"
				+ RPSFsCatalogJob.class.getCanonicalName();
	}

	private static String getMergeKey(String nodeUUID, String datastoreUUID) {
		return nodeUUID + "_" + datastoreUUID + "$$"
				+ RPSMergeJob.class.getCanonicalName();
	}

	private static String getConversionKey(String nodeUUID,
			String datastoreUUID) {
		// From here on keys use Class.toString(), which adds a "class " prefix, instead of the
		// canonical name. Keys stay distinct per class, but any code that builds a matching key
		// must use the same form.
		return nodeUUID + "_" + datastoreUUID + "$$"
				+ RPSConversionJob.class.toString();
	}

	private static String getRPSBackupKey(String nodeUUID,
			String datastoreUUID) {
		return nodeUUID + "_" + datastoreUUID + "$$"
				+ RPSBackupJob.class.toString();
	}
	
	private static String getRPSLinuxBackupKey(String nodeUUID,
			String datastoreUUID) {
		return nodeUUID + "_" + datastoreUUID + "$$"
				+ RPSLinuxBackupJob.class.toString();
	}

	private static String getRPSFileCopyKey(String nodeUUID,
			String datastoreUUID) {
		return nodeUUID + "_" + datastoreUUID + "$$"
				+ RPSFileCopyJob.class.toString();
	}

	private static String getRPSFileArchiveKey(String nodeUUID,
			String datastoreUUID) {
		return nodeUUID + "_" + datastoreUUID + "$$"
				+ RPSFileArchiveJob.class.toString();
	}

	private static String getRPSFileCopyPurgeKey(String nodeUUID,
			String datastoreUUID) {
		return nodeUUID + "_" + datastoreUUID + "$$"
				+ RPSFileCopyPurgeJob.class.toString();
	}

	private static String getRPSInstantVMKey(String nodeUUID,
			String datastoreUUID) {
		return nodeUUID + "_" + datastoreUUID + "$$"
				+ InstantVMJob.class.toString();
	}
	
	public static boolean requestReplicationJobLock(String nodeUUID,
			String datastoreUUID, String jobUUID) {
		String key = getReplicationKey(nodeUUID, datastoreUUID);
		logger.info("getReplicationJobLock key : " + key);
		// Replication makes a single attempt, with no retry.
		return getJobLock(key, jobUUID);
	}

	public static boolean releaseReplicationJobLock(String nodeUUID,
			String datastoreUUID, String jobUUID) {
		String key = getReplicationKey(nodeUUID, datastoreUUID);
		logger.info("releaseReplicationJobLock key : " + key);
		return releaseJobLock(key, jobUUID);
	}
	
	public static boolean requestCatalogJobLock(String nodeUUID,
			String datastoreUUID, String jobUUID) {
		String key = getCatalogKey(nodeUUID, datastoreUUID);
		logger.info("requestCatalogJobLock key : " + key);
		// Only the catalog lock retries, using the defaults: three tries over about 3 s.
		return getJobLock(key, jobUUID, 0, 0);
	}

	public static boolean releaseCatalogJobLock(String nodeUUID,
			String datastoreUUID, String jobUUID) {
		String key = getCatalogKey(nodeUUID, datastoreUUID);
		logger.info("releaseCatalogJobLock key : " + key);
		return releaseJobLock(key, jobUUID);
	}
	
	public static boolean requestMergeJobLock(String nodeUUID,
			String datastoreUUID, String jobUUID) {
		String key = getMergeKey(nodeUUID, datastoreUUID);
		logger.info("requestMergeJobLock key : " + key);
		return getJobLock(key, jobUUID);
	}

	/**
	 * Here the job UUID comes before the data-store UUID, which is the reverse of
	 * requestMergeJobLock.
	 */
	public static boolean releaseMergeJobLock(String nodeUUID, String jobUUID, String dataStoreUUID) {
		String key = getMergeKey(nodeUUID, dataStoreUUID);
		logger.info("releaseMergeJobLock key : " + key);
		return releaseJobLock(key, jobUUID);
	}
	
	public static boolean requestConversionJobLock(String nodeUUID,
			String datastoreUUID, String jobUUID) {
		String key = getConversionKey(nodeUUID, datastoreUUID);
		logger.info("requestConversionJobLock key : " + key);
		return getJobLock(key, jobUUID);
	}

	public static boolean releaseConversionJobLock(String nodeUUID,
			String datastoreUUID, String jobUUID) {
		String key = getConversionKey(nodeUUID, datastoreUUID);
		logger.info("releaseConversionJobLock key : " + key);
		return releaseJobLock(key, jobUUID);
	}
	
	public static boolean requestRPSBackupJobLock(String nodeUUID,
			String datastoreUUID, String jobUUID) {
		String key = getRPSBackupKey(nodeUUID, datastoreUUID);
		logger.info("requestRPSBackupJobLock key : " + key);
		return getJobLock(key, jobUUID);
	}
	
	public static boolean releaseRPSBackupJobLock(String nodeUUID,
			String datastoreUUID, String jobUUID) {
		String key = getRPSBackupKey(nodeUUID, datastoreUUID);
		logger.info("releaseRPSBackupJobLock key : " + key);
		return releaseJobLock(key, jobUUID);
	}
	
	public static boolean requestRPSFileCopyJobLock(String nodeUUID,
			String datastoreUUID, String jobUUID) {
		String key = getRPSFileCopyKey(nodeUUID, datastoreUUID);
		logger.info("requestRPSFileCopyJobLock key : " + key);
		return getJobLock(key, jobUUID);
	}
	
	public static boolean releaseRPSFileCopyJobLock(String nodeUUID,
			String datastoreUUID, String jobUUID) {
		String key = getRPSFileCopyKey(nodeUUID, datastoreUUID);
		logger.info("releaseRPSFileCopyJobLock key : " + key);
		return releaseJobLock(key, jobUUID);
	}
	
	public static boolean requestRPSFileArchiveJobLock(String nodeUUID,
			String datastoreUUID, String jobUUID) {
		String key = getRPSFileArchiveKey(nodeUUID, datastoreUUID);
		logger.info("requestRPSFileArchiveLock key : " + key);
		return getJobLock(key, jobUUID);
	}
	
	public static boolean releaseRPSFileArchiveJobLock(String nodeUUID,
			String datastoreUUID, String jobUUID) {
		String key = getRPSFileArchiveKey(nodeUUID, datastoreUUID);
		logger.info("releaseRPSFileArchiveJobLock key : " + key);
		return releaseJobLock(key, jobUUID);
	}
	
	public static boolean requestRPSFileCopyPurgeJobLock(String nodeUUID,
			String datastoreUUID, String jobUUID) {
		String key = getRPSFileCopyPurgeKey(nodeUUID, datastoreUUID);
		logger.info("requestRPSFileCopyPurgeJobLock key : " + key);
		return getJobLock(key, jobUUID);
	}
	
	public static boolean releaseRPSFileCopyPurgeJobLock(String nodeUUID,
			String datastoreUUID, String jobUUID) {
		String key = getRPSFileCopyPurgeKey(nodeUUID, datastoreUUID);
		logger.info("releaseRPSFileCopyPurgeJobLock key : " + key);
		return releaseJobLock(key, jobUUID);
	}
	
	public static boolean requestRPSInstantVMJobLock(String nodeUUID,
			String datastoreUUID, String jobUUID) {
		String key = getRPSInstantVMKey(nodeUUID, datastoreUUID);
		logger.info("requestRPSInstantVMJobLock key : " + key);
		return getJobLock(key, jobUUID);
	}
	
	public static boolean releaseRPSInstantVMJobLock(String nodeUUID,
			String datastoreUUID, String jobUUID) {
		String key = getRPSInstantVMKey(nodeUUID, datastoreUUID);
		logger.info("releaseRPSInstantVMJobLock key : " + key);
		return releaseJobLock(key, jobUUID);
	}
	
	// job type 51 is the delete nodes job
	public synchronized static boolean getRWLockBetweenDeleteNodesJobAndOtherJobs(long jobType, String dataStoreUUID) {
		// The class monitor guards the lock map. tryLock returns at once: a type 51 job fails
		// while any other job holds the read side on this data store, and the reverse. Jobs other
		// than type 51 share the read side.
		ReadWriteLock lock = getDataStoreRWLock(dataStoreUUID);
		if(jobType != 51L)
			return lock.readLock().tryLock();
		else
			return lock.writeLock().tryLock();
	}
	
	/**
	 * Call this only after a successful request, and from the same thread. ReentrantReadWriteLock
	 * ties ownership to the thread and throws IllegalMonitorStateException otherwise.
	 */
	public synchronized static void releaseRWLockBetweenDeleteNodesJobAndOtherJobs(long jobType, String dataStoreUUID) {
		ReadWriteLock lock = getDataStoreRWLock(dataStoreUUID);
		if(jobType != 51L)
			lock.readLock().unlock();
		else
			lock.writeLock().unlock();
	}
	
	/**
	 * Not synchronized itself; it is reached only through the two class-synchronized methods. The
	 * lock is created in non-fair mode.
	 */
	private static ReadWriteLock getDataStoreRWLock(String dataStoreUUID) {
		ReadWriteLock lock = locks4DataStore.get(dataStoreUUID);
		if(lock == null) {
			lock = new ReentrantReadWriteLock(false);
			locks4DataStore.put(dataStoreUUID, lock);
		}
		return lock;
	}
	
	/**
	 * A non-51 job succeeds unless one of its nodes is held for writing, and then marks all its
	 * nodes as reading. A type 51 job fails if any of its nodes is read or written, and otherwise
	 * marks all of them as writing. On failure nothing is added. Example: type 51 holds node A; a
	 * job on [B] succeeds, while a job on [A, B] fails. An empty list always succeeds.
	 */
	public static boolean getRWLockBetweenDeleteNodesJobAndOtherJobsOnDataStore(String dataStoreUUID, List<String> nodesUUID, long jobType) {
		synchronized(locks4NodesOnDataStore) {
			NodesRWLockOnDataStore lock = locks4NodesOnDataStore.get(dataStoreUUID);
			if(lock == null) {
				lock = new NodesRWLockOnDataStore();
				locks4NodesOnDataStore.put(dataStoreUUID, lock);
			}
			if(jobType != 51L) {
				boolean writing = false;
				for(String uuid : nodesUUID) {
					if(lock.isWriting(uuid)) {
						writing = true;
						break;
					}
				}
				if(writing == true)
					return false;
				else {
					for(String uuid : nodesUUID) {
						lock.addToReading(uuid);
					}
					return true;
				}
			} else {
				boolean reading = false;
				for(String uuid : nodesUUID) {
					if(lock.isReading(uuid)) {
						reading = true;
						break;
					}
				}
				boolean writing = false;
				for(String uuid : nodesUUID) {
					if(lock.isWriting(uuid)) {
						writing = true;
						break;
					}
				}
				if(writing == true || reading == true)
					return false;
				for(String uuid : nodesUUID) {
					lock.addToWriting(uuid);
				}	
				return true;
			}
		}
	}
	
	/**
	 * Removes one entry per listed node from the list matching the job type. It does not check
	 * that the caller added those nodes.
	 */
	public static void releaseRWLockBetweenDeleteNodesJobAndOtherJobsOnDataStore(String dataStoreUUID, List<String> nodesUUID, long jobType) {
		synchronized(locks4NodesOnDataStore) {
			NodesRWLockOnDataStore lock = locks4NodesOnDataStore.get(dataStoreUUID);
			if(lock == null) {
				lock = new NodesRWLockOnDataStore();
				locks4NodesOnDataStore.put(dataStoreUUID, lock);
			}
			if(jobType != 51L) {
				for(String uuid : nodesUUID) {
					lock.removeFromReading(uuid);
				}
			} else {
				for(String uuid : nodesUUID) {
					lock.removeFromWriting(uuid);
				}	
			}
		}
	}
	
	/**
	 * Creates an empty record if none exists, so the answer for an unknown data store is false.
	 */
	public static boolean isRunningPurgeOnDataStore(String dataStoreUUID) {
		synchronized(locks4NodesOnDataStore) {
			NodesRWLockOnDataStore lock = locks4NodesOnDataStore.get(dataStoreUUID);
			if(lock == null) {
				lock = new NodesRWLockOnDataStore();
				locks4NodesOnDataStore.put(dataStoreUUID, lock);
			}
			return lock.isRunningPurge();
		}
	}
	
	public static LinkedList<String> getPurgingNodesOnDataStore(String dataStoreUUID) {
		synchronized(locks4NodesOnDataStore) {
			NodesRWLockOnDataStore lock = locks4NodesOnDataStore.get(dataStoreUUID);
			if(lock == null) {
				lock = new NodesRWLockOnDataStore();
				locks4NodesOnDataStore.put(dataStoreUUID, lock);
			}
			// The cast holds because the record builds its lists as LinkedList. The caller gets
			// the record's own list, so later requests and releases change what it sees.
			return (LinkedList<String>) lock.getWritingNodes();
		}
	}
	
	public static boolean requestRPSLinuxBackupJobLock(String nodeUUID,
			String datastoreUUID, String jobUUID) {
		// Uses the same key scheme and single attempt as the other job kinds.
		String key = getRPSLinuxBackupKey(nodeUUID, datastoreUUID);
		logger.info("requestRPSLinuxBackupJobLock key : " + key);
		return getJobLock(key, jobUUID);
	}
	
	public static boolean releaseRPSLinuxBackupJobLock(String nodeUUID,
			String datastoreUUID, String jobUUID) {
		String key = getRPSLinuxBackupKey(nodeUUID, datastoreUUID);
		logger.info("releaseRPSLinuxBackupJobLock key : " + key);
		return releaseJobLock(key, jobUUID);
	}
}
