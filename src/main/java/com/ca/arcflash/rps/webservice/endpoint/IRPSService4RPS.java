/*
 * Declares the SOAP operations one RPS calls on another: log-in and trust, server identity, plan
 * and data store lookup, replication settings, and replication start and finish notices. As with
 * any JAX-WS endpoint the method names are the operation names, so peers compiled against them
 * break when one is renamed.
 */
package com.ca.arcflash.rps.webservice.endpoint;

import com.ca.arcflash.rps.webservice.data.RPSVersionInfo;
import com.ca.arcflash.rps.webservice.data.ReplicationRemoteProxySetting;
import com.ca.arcflash.rps.webservice.data.asbu.RPSSession;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.replication.RPSReplicationInfo;

import java.util.List;

import javax.jws.WebService;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The endpoint a peer RPS calls ({@code RPSService4RPSImpl}), published at
 * {@code <protocol>://<host>:<port>/WebServiceImpl/services/RPSService4RPS}. A session logs in
 * with validateUser (this server's admin account) or validateUserByUUID (its login UUID).
 */
@WebService
public interface IRPSService4RPS {
	/** @return 0; a wrong UUID ends in a SOAP fault */
	int validateUserByUUID(String uuid);

	/** @return this server's node id; wrong credentials end in a SOAP fault */
	String validateUser(String username, String password, String domain);

	/** @return this server's login UUID, encrypted, for later log-ins by validateUserByUUID */
	String establishTrust(String username, String password, String domain);

	/**
	 * The MSP counterparts of validateUser and establishTrust take no domain.
	 */
	String loginAsMSPUser(String username, String password);

	String establishTrustWithMSPUser(String username, String password);

	String getRPSServerID();

	RPSVersionInfo getVersionInfo();

	RPSPolicy[] getRPSPolicy(String policyId);

	boolean isRPSPolicyEnabled(String policyId);

	DataStoreStatusListElem[] getDataStoreStatus(String dataStoreUUID);

	DataStoreSettingInfo[] getDataStoreInstance(String dataStoreUUID);

	/**
	 * The operation name is spelled as declared, and peers call it by that spelling.
	 */
	int getRpelicationTransportPort();

	int getReplicationPortSharingPort();

	ReplicationRemoteProxySetting getReplicationRemoteProxySetting();

	int getReplicationMaxJobCount(String policyId);

	void sourceReplicationStarted(RPSReplicationInfo info);

	/**
	 * Takes the same info as sourceReplicationStarted plus a job status.
	 */
	void sourceReplicationFinished(RPSReplicationInfo info, long jobStatus);

	/**
	 * Takes several plan ids and a schedule type in one call and returns one session object.
	 */
	RPSSession getArchiveSessionsMore(List<String> policyIds, int schedType);

	// own wrapper class names: the agent endpoint's UnRegisterD2DFromRPS would otherwise share them
	@RequestWrapper(className = "com.ca.arcflash.rps.webservice.endpoint.jaxws.UnRegisterD2DFromRPS4RPS")
	@ResponseWrapper(className = "com.ca.arcflash.rps.webservice.endpoint.jaxws.UnRegisterD2DFromRPS4RPSResponse")
	long unRegisterD2DFromRPS(RegisterNodeInfo nodeInfo);
}
