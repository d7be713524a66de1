/*
 * Groups the target server, its plan, a cloud-target flag, the HTTP proxy and the cloud details in
 * one JAXB-bound object. Only the proxy and the cloud details can be changed from code. The
 * server, plan and flag are filled by field binding and read through getters; each object-valued
 * field is null when its element is missing.
 */
package com.ca.arcflash.rps.webservice.data.policy;

import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.rps.webservice.replication.HttpProxy;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Replication to a managed service provider or to the cloud.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MspReplicationSettings {
	private RpsHost mspServer;
	private MspPlanSettings mspPlanSettings;
	/**
	 * Under field access, the XML element takes this field's name, including its is prefix, rather
	 * than a name derived from the getter.
	 */
	private boolean isReplicateToArcserveCloud;
	private HttpProxy mspReplicationHttpProxy;
	private ReplicationArcserveCloudInfo arcserveCloudInfo;

	public RpsHost getMspServer() {
		return mspServer;
	}

	public MspPlanSettings getMspPlanSettings() {
		return mspPlanSettings;
	}

	public boolean getIsReplicateToArcserveCloud() {
		return isReplicateToArcserveCloud;
	}

	public void setMspReplicationHttpProxy(HttpProxy mspReplicationHttpProxy) {
		this.mspReplicationHttpProxy = mspReplicationHttpProxy;
	}

	public ReplicationArcserveCloudInfo getArcserveCloudInfo() {
		return arcserveCloudInfo;
	}

	public void setArcserveCloudInfo(ReplicationArcserveCloudInfo arcserveCloudInfo) {
		this.arcserveCloudInfo = arcserveCloudInfo;
	}
}
