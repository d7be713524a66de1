/*
 * Adapts the base replication launcher to share-to-data-store migration by overriding two hooks.
 * One adds the migration flag and recovery point list to the job script after the base settings.
 * The other describes the source as a share path rather than a data store.
 */
package com.ca.arcflash.rps.webservice.replication;

import com.ca.arcflash.rps.common.RPSSessionGroup;
import com.ca.arcflash.rps.jni.model.JDataMigrationRPInfo;
import com.ca.arcflash.rps.jni.model.RPSRepEncCmpAttribute;
import com.ca.arcflash.rps.webservice.scheduler.RPSSeedingOutBoundJob;
import com.ca.arcflash.service.exception.ServiceException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Launcher of a seeding job that migrates recovery points from a share folder into the target
 * data store. The session group points at the share; the job script is marked as a migration and
 * lists the recovery points to take.
 */
public class MigrationJobLauncher extends BaseRepJobLauncher {
	private static final Logger logger = Logger.getLogger(MigrationJobLauncher.class);

	private final RPSSeedingOutBoundJob migrationJob;

	public MigrationJobLauncher(RPSSeedingOutBoundJob job, RPSSessionGroup sessionGroup) {
		super(job, sessionGroup);
		// Kept with its own type so the migration list and share path can be read without casts.
		this.migrationJob = job;
	}

	@Override
	protected void setLocalSettingInfo() throws ServiceException {
		// Base settings come first, so the migration flag and list are applied on top of them.
		super.setLocalSettingInfo();
		jobScript.setMigrateFromShare(true);
		List<JDataMigrationRPInfo> rpInfo = new ArrayList<JDataMigrationRPInfo>();
		// A null migration list leaves an empty list on the script, never a missing one.
		if (migrationJob.getMigrationRPInfo() != null) {
			for (MigrationRPItem item : migrationJob.getMigrationRPInfo()) {
				JDataMigrationRPInfo rp = new JDataMigrationRPInfo();
				rp.setSessionGuid(item.getSessionGuid());
				rp.setSessionPassword(item.getSessionPwd());
				rpInfo.add(rp);
			}
		}
		jobScript.setDataMigrationRPInfo(rpInfo);
		logger.info("Migrate " + rpInfo.size() + " recovery points from " + migrationJob.getSrcSharePath());
	}

	/**
	 * The source is a share folder, not a data store, so it has no store-level deduplication,
	 * compression or encryption.
	 */
	@Override
	protected RPSRepEncCmpAttribute createSourceDsInfo() {
		RPSRepEncCmpAttribute source = new RPSRepEncCmpAttribute();
		source.setDSName("");
		source.setDSDisplayName(migrationJob.getSrcSharePath());
		return source;
	}
}
