/*
 * Groups a plan's RPS parts: basic merge and catalog settings, the data store, replication,
 * retention and mail alert, plus a count of replication jobs run at once. Every field has only a
 * getter, so JAXB field binding fills them. A missing part is null and a missing count is 0.
 */
package com.ca.arcflash.rps.webservice.data.policy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * RPS settings of a plan.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RPSSettings {
	private RPSBasicSettings rpsBasicSettings;
	private RPSDataStoreSettings rpsDataStoreSettings;
	private RPSReplicationSettings rpsReplicationSettings;
	private RpsRetentionSetting rpsRetentionSettings;
	private RpsEmailAlertSettings rpsEmailAlertSettings;
	private int concurrentReplicationJobCount;

	public RPSBasicSettings getRpsBasicSettings() {
		return rpsBasicSettings;
	}

	public RPSDataStoreSettings getRpsDataStoreSettings() {
		return rpsDataStoreSettings;
	}

	public RPSReplicationSettings getRpsReplicationSettings() {
		return rpsReplicationSettings;
	}

	public RpsRetentionSetting getRpsRetentionSettings() {
		return rpsRetentionSettings;
	}

	public RpsEmailAlertSettings getRpsEmailAlertSettings() {
		return rpsEmailAlertSettings;
	}

	public int getConcurrentReplicationJobCount() {
		return concurrentReplicationJobCount;
	}
}
