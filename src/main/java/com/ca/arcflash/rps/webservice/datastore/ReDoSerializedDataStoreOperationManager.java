/*
 * Hands each entry of the data store manager's serialized operation map back to the matching
 * manager call. Each call gets a new operation element that carries only the data store UUID.
 * Entries that cannot be replayed, or whose replay throws, are deleted from the file; entries
 * replayed without error are left in it here. The singleton keeps no state of its own.
 */
package com.ca.arcflash.rps.webservice.datastore;

import com.ca.arcflash.rps.webservice.data.ds.DataStoreOperationElement;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * At start, takes up the data store operations the serialized operation file says were in
 * progress when the service stopped: a start is started again, a stop, delete or modify is run
 * again from its recorded setting. The status monitor finishes each as usual.
 */
public class ReDoSerializedDataStoreOperationManager {
	private static final Logger logger = Logger.getLogger(ReDoSerializedDataStoreOperationManager.class);
	private static final ReDoSerializedDataStoreOperationManager instance = new ReDoSerializedDataStoreOperationManager();

	public static ReDoSerializedDataStoreOperationManager getInstance() {
		return instance;
	}

	public void StartReDoSerializedDataStoreOperation() {
		RPSDataStoreManager manager = RPSDataStoreManager.getInstance();
		RPSDataStoreSerializedMap map = manager.getSerializedDataStoreFile();
		if (map == null || map.getRPSDataStoreSerializedMap().isEmpty()) {
			logger.info("No unfinished data store operation.");
			return;
		}
		// The loop walks a copy, so deleting entries from the serialized file during it cannot
		// disturb the iteration.
		Map<String, RPSDataStoreSerializedInfo> ops = new HashMap<String, RPSDataStoreSerializedInfo>(map.getRPSDataStoreSerializedMap());
		for (Map.Entry<String, RPSDataStoreSerializedInfo> e : ops.entrySet()) {
			String id = e.getKey();
			RPSDataStoreSerializedInfo info = e.getValue();
			// An entry without a recorded operation cannot be replayed, so it is dropped.
			if (info == null || info.dsOperation == null) {
				manager.deleteEntryFromSerializedDataStoreFile(id);
				continue;
			}
			logger.info("Redo data store operation " + info.dsOperation + " of " + id);
			DataStoreOperationElement op = new DataStoreOperationElement();
			op.setDataStoreUUID(id);
			try {
				switch (info.dsOperation) {
				// Create, import and start all go through the start call, and the recorded kind is
				// passed on rather than START.
				case CREATE:
				case IMPORT:
				case START:
					manager.startDataStoreInstance(op, new RPSDataStoreOperationImpl(info.dsOperation));
					break;
				case STOP:
					manager.stopDataStoreInstance(op, new RPSDataStoreOperationImpl(DataStoreOperation.STOP));
					break;
				case DELETE:
					// With no recorded parameters the delete keeps the data.
					op.setDeleteDSWithData(info.dsOperationParams != null && info.dsOperationParams.getDeleteDSWithData());
					manager.removeDataStoreInstance(op, new RPSDataStoreOperationImpl(DataStoreOperation.DELETE));
					break;
				case MODIFY:
					if (info.dsSetting == null) {
						manager.deleteEntryFromSerializedDataStoreFile(id);
					} else {
						IRPSDataStoreOperation modify = new RPSDataStoreOperationImpl(DataStoreOperation.MODIFY);
						modify.setDataStoreSetting(info.dsSetting);
						manager.modifyDataStoreInstance(info.dsSetting, modify);
					}
					break;
				}
			} catch (Throwable t) {
				// Any throwable, errors included, is caught, so one failed entry neither stops the
				// others nor stays to be retried on the next start.
				logger.error("Redo data store operation " + info.dsOperation + " of " + id + " failed: " + t.getMessage(), t);
				manager.deleteEntryFromSerializedDataStoreFile(id);
			}
		}
	}
}
