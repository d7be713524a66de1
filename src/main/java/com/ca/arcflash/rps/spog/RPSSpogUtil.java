/*
 * Resolves a replication target through a SPOG client when settings are flagged for cloud
 * replication, and writes activity-log errors when a target cannot be reached. isToArcserveCloud
 * gates every SPOG path: connection data comes from the MSP server host, a client is built and
 * logged in with retries on network errors, then the plan's policy and first destination supply
 * host, credentials, port, NAT proxy and organization and site ids. These are copied into the
 * passed RPSReplicationSettings or RPSReplicationInfo, so callers see the results as mutations of
 * their own objects. The only shared state is the static logger; each public call builds its own
 * client.
 */
package com.ca.arcflash.rps.spog;

import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.rps.webservice.data.policy.MspReplicationSettings;
import com.ca.arcflash.rps.webservice.data.policy.RPSReplicationSettings;
import com.ca.arcflash.rps.webservice.data.policy.ReplicationArcserveCloudInfo;
import com.ca.arcflash.rps.webservice.replication.HttpProxy;
import com.ca.arcflash.rps.webservice.replication.RPSReplicationInfo;
import com.ca.arcflash.rps.webservice.util.RPSActivityLogUtil;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.spog.client.SpogBuilder;
import com.ca.arcflash.spog.client.SpogClient;
import com.ca.arcflash.spog.client.impl.SpogConnectionInfo;
import com.ca.arcflash.webservice.FlashServiceErrorCode;

import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

public class RPSSpogUtil { 
	protected static Logger logger = Logger.getLogger(RPSSpogUtil.class);
	
	/**
	 * Returns null, after logging, when the cloud flag is off or the host part is empty; otherwise
	 * fills server, credentials, port and protocol from the MSP server record.
	 */
	private static SpogConnectionInfo getSpogConnectionInfo(
			RPSReplicationSettings setting) {
		SpogConnectionInfo result = null;

		if (RPSSpogUtil.isToArcserveCloud(setting)) {
			RpsHost mspServer = setting.getMspReplicationSettings()
					.getMspServer();

			String server = mspServer.getRhostname();
			String username = mspServer.getUsername();
			String password = mspServer.getPassword();

			int port = mspServer.getPort();
			String protocol = mspServer.isHttpProtocol() ? "http" : "https";

			// host name may carry the port as "host:port"
			if (server.contains(":")) {
				String[] temp = server.split(":");
				server = temp[0];

				if (temp.length > 1) {
					port = Integer.parseInt(temp[1]);
				}
			}

			// A host given as ":8443" leaves an empty server here, so no connection info is built.
			if (server != null && !server.isEmpty()) {
				result = new SpogConnectionInfo();

				result.setServer(server);
				result.setUsername(username);
				result.setPassword(password);
				result.setPort(port);
				result.setProtocol(protocol);
			}
		}
		
		if(result == null){
			logger.error("Failed to parse spog connection info");
		}
		
		return result;
	}

	/**
	 * Yields null if no connection info exists, client creation throws, or login fails, so callers
	 * only need one null check.
	 */
	private static SpogClient getSpogClient(RPSReplicationSettings setting) {
		return Optional.ofNullable(getSpogConnectionInfo(setting))
				.map(info -> {

					SpogClient client = null;
					try {
						client = SpogBuilder.createSpogClient(info);
					} catch (Exception e) {
						logger.error("Failed to create spog client", e);
						return null;
					}

					try {
						// login is looked up reflectively so invokeWithRetry can call it;
						// getDeclaredMethod only finds a login(String, String) declared on
						// SpogClient itself.
						Method loginMethod = SpogClient.class.getDeclaredMethod(
								"login", String.class, String.class);

						// With 3, a connection failure is tried at most three times in all, with
						// two 10-second waits; a non-connection failure ends it at once.
						RPSSpogUtil.invokeWithRetry(3, client, loginMethod,
								info.getUsername(), info.getPassword());
					} catch (Exception e) {
						logger.error("Failed to login to spog", e);
						client = null;
					}

					return client;
				}).orElse(null);
	}
	
	/**
	 * Throws ServiceException when no logged-in client is available; when the plan resolves to a
	 * target, overwrites the settings' host, credentials, protocol and port, and adds a proxy only
	 * when a NAT server is set.
	 */
	public static void updateRPSInfoFromSpog(RPSReplicationSettings setting) throws Exception {
		if (RPSSpogUtil.isToArcserveCloud(setting)) {
			SpogClient client = Optional.ofNullable(getSpogClient(setting))
										.orElseThrow(() -> new ServiceException(FlashServiceErrorCode.RPS_REPLICATION_CANNOT_CONNECT_ARCSERVE_CLOUD));
			
			RPSSpogTargetRPSInfo rpsInfo = getSpogTargetRPSInfo(client,
					setting.getMspReplicationSettings().getMspPlanSettings()
							.getMspPlanUuid());

			if (rpsInfo != null) {
				setting.setHostName(rpsInfo.getServerName());
				setting.setUserName(rpsInfo.getUsername());
				setting.setPassword(rpsInfo.getPassword());
				// "http" in any case maps to 0; any other value, including null, maps to 1.
				setting.setProtocol(rpsInfo.getProtocol() != null
						&& rpsInfo.getProtocol().equalsIgnoreCase("http") ? 0
						: 1);
				setting.setPort(rpsInfo.getPort());

				if ((rpsInfo.getNatServer() != null) && !rpsInfo.getNatServer().isEmpty()) {
					HttpProxy proxy = new HttpProxy();
					proxy.setProxyHostname(rpsInfo.getNatServer());
					proxy.setProxyPort(rpsInfo.getNatPort());
					setting.getMspReplicationSettings().setMspReplicationHttpProxy(proxy);
				}
				
				RPSSpogSiteInfo siteInfo = getSpogSiteInfo(client);
				// siteInfo is never null here, but its fields may be null when the user or site
				// lookup failed, since getSpogSiteInfo logs and swallows errors.
				if (siteInfo != null) {
					ReplicationArcserveCloudInfo repArcserveCloudInfo = new ReplicationArcserveCloudInfo();
					repArcserveCloudInfo.setOrganizationId(rpsInfo.getOrganizationId());
					repArcserveCloudInfo.setOrganizationName(rpsInfo.getOrganizationName());
					repArcserveCloudInfo.setSiteId(siteInfo.getSiteId());
					repArcserveCloudInfo.setSiteName(siteInfo.getSiteName());
					repArcserveCloudInfo.setUserId(siteInfo.getUserId());
					repArcserveCloudInfo.setUserName(siteInfo.getUserName());
					repArcserveCloudInfo.setCloudHybridStoreId(rpsInfo.getDestinationId());
					repArcserveCloudInfo.setCloudHybridStoreName(rpsInfo.getDestinationName());
					
					setting.getMspReplicationSettings().setArcserveCloudInfo(repArcserveCloudInfo);
				}
			}
		}
	}

	/**
	 * A null settings object, null MSP settings or a null flag each yield false.
	 */
	public static boolean isToArcserveCloud(RPSReplicationSettings repSettings) {
		return Optional.ofNullable(repSettings)
				.map(RPSReplicationSettings::getMspReplicationSettings)
				.map(MspReplicationSettings::getIsReplicateToArcserveCloud)
				.orElse(Boolean.FALSE);
	}

	/**
	 * Always returns an object, even for a null client or a failure part way through, in which
	 * case it carries whatever fields were set before the error.
	 */
	private static RPSSpogSiteInfo getSpogSiteInfo(SpogClient client) {
		RPSSpogSiteInfo result = new RPSSpogSiteInfo();
		try {
			if (client == null) {
				logger.error("null spog client");
				return result;
			}
			
			// A missing key leaves the field null; a value that is not a String throws
			// ClassCastException, which the catch below logs.
			Map<String, Object> user = client.getUser();
			result.setUserId((String) user.get("user_id"));
			result.setUserName((String) user.get("email"));
			result.setOrganizationId((String) user.get("organization_id"));

			List<Map<String, Object>> sites = client.getSites();
			if (sites != null && !sites.isEmpty()) {
				// Takes the first site whose site_type equals cloud_direct ignoring case; if none
				// matches, site id and name stay unset.
				for (Map<String, Object> site : sites) {
					String siteType = (String) site.get("site_type");
					if (siteType != null
							&& siteType.equalsIgnoreCase("cloud_direct")) {
						result.setSiteId((String) site.get("site_id"));
						result.setSiteName((String) site.get("site_name"));
						break;
					}
				}
			}
			
			logger.info(result);
		} catch (Exception e) {
			logger.error("Failed to get get organization id and site id", e);
		}

		return result;
	}

	/**
	 * Reads only the first destination of the policy; returns null when there are none or the
	 * policy type is unsupported, and logs and rethrows any exception.
	 */
	private static RPSSpogTargetRPSInfo getSpogTargetRPSInfo(
			SpogClient client, String spogPolicyId) throws Exception {
		RPSSpogTargetRPSInfo result = null;

		try {
			Map<String, Object> policy = client.getPolicyById(spogPolicyId);

			String policyType = (String) policy.get("policy_type");
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> destinations = (List<Map<String, Object>>) policy
					.get("destinations");
			if (destinations != null && !destinations.isEmpty()) {
				String destinationId = (String) destinations.get(0).get(
						"destination_id");

				Map<String, Object> dest = new HashMap<String, Object>();
				// cloud_hybrid_replication is matched exactly, while
				// copy_from_remotely_managed_rps ignores case; each selects a different lookup for
				// the destination details.
				if (policyType.equals("cloud_hybrid_replication")) {
					dest = client.getCloudHybridStore(destinationId);
				} else if (policyType
						.equalsIgnoreCase("copy_from_remotely_managed_rps")) {
					dest = client.getRPSwithDataStore(destinationId);
				} else {
					return null;
				}

				result = new RPSSpogTargetRPSInfo();

				result.setOrganizationId((String) policy.get("organization_id"));
				result.setOrganizationName((String) policy
						.get("organization_name"));

				// Destination id and name are recorded only for the cloud hybrid type, so
				// getDestinationId returns null for the other type.
				if (policyType.equals("cloud_hybrid_replication")) {
					result.setDestinationId((String) destinations.get(0).get(
							"destination_id"));
					result.setDestinationName((String) destinations.get(0).get(
							"destination_name"));
				}

				result.setServerName((String) dest.get("server_name"));
				result.setUsername((String) dest.get("username"));
				result.setPassword((String) dest.get("server_password"));
				result.setProtocol((String) dest.get("protocol"));

				String portString = (String) dest.get("port");
				// A missing or empty port falls back to 8014; "9000" gives 9000, and a non-numeric
				// string throws and is rethrown by the catch.
				int port = 8014;
				if (portString != null && !portString.isEmpty()) {
					port = Integer.parseInt(portString);
				}

				result.setPort(port);

				@SuppressWarnings("unchecked")
				Map<String, Object> nat = (Map<String, Object>) dest.get("nat");
				if (nat != null) {
					String natServer = (String) nat.get("nat_server");
					// The NAT server is trimmed so stray spaces do not reach the proxy host; when
					// nat_server_port is absent the NAT port setter is not called.
					result.setNatServer(natServer == null ? natServer : natServer.trim());

					String natPort = (String) nat.get("nat_server_port");
					if (natPort != null && !natPort.isEmpty()) {
						result.setNatPort(Integer.parseInt(natPort));
					}
				}
				logger.info(result);
			}
		} catch (Exception e) {
			logger.error("Failed to get rps info from spog", e);
			throw e;
		}

		return result;
	}
	
	/**
	 * Best effort: any failure is logged and info is left partly or wholly unchanged;
	 * getSpogClient returns null for non-cloud settings, so those are skipped.
	 */
	public static void updateSpogInfoIntoRepInfo(RPSReplicationSettings setting, RPSReplicationInfo info) {
		if (info != null) {
			try {
				SpogClient client = getSpogClient(setting);
				if (client != null) {
					RPSSpogSiteInfo siteInfo = getSpogSiteInfo(client);
					if (siteInfo != null) {
						info.setOrganizationId(siteInfo.getOrganizationId());
						info.setSiteId(siteInfo.getSiteId());
						if(info.isVm() && info.getD2dName() != null && !info.getD2dName().isEmpty()){
							String vmHostName = info.getD2dName();
							// For a VM named "vm1@host" the hostname becomes "vm1"; a name
							// starting with "@" or with no "@" leaves the VM hostname unset, since
							// index must be above 0.
							int index = vmHostName.indexOf("@");
							if(index > 0){
								vmHostName = vmHostName.substring(0,index);
								info.setVmHostname(vmHostName);
							}
						}
					}
				}
			} catch (Exception e) {
				logger.error("Failed to get get organization id and site id", e);
			}
		}
	}
	
	/**
	 * Picks one of four messages from the cloud flag and the proxy flag, writes it as an
	 * activity-log error, and returns a short English summary; non-cloud branches read
	 * settings.getHostName(), so settings must be non-null there.
	 */
	public static String logActivityCannotConnectTarget(RPSReplicationSettings settings, String clientName, String clientUuid, long jobType) {
		String result = null;
		boolean bWithProxy = false;
		String message = "";

		if (settings != null) {
			bWithProxy = settings.isEnableProxy();
		}

		if (RPSSpogUtil.isToArcserveCloud(settings)) {
			if (bWithProxy) {
				message = WebServiceMessages
						.getResource(
								"RPSReplicationSkipJobBecauseCannotConnectTargetArcserveCloudWithProxy",
								clientName, settings.getProxyHostname());
				RPSActivityLogUtil
						.writeErrALog(
								message,
								MessageIDEnum.MsgID_rpsreplicationskipjobbecausecannotconnecttargetArcserveCloudWithproxy,
								clientUuid, jobType);
			} else {
				message = WebServiceMessages
						.getResource(
								"RPSReplicationSkipJobBecauseCannotConnectTargetArcserveCloud",
								clientName);
				RPSActivityLogUtil
						.writeErrALog(
								message,
								MessageIDEnum.MsgID_rpsreplicationskipjobbecausecannotconnecttargetArcserveCloud,
								clientUuid, jobType);
			}

			result = "Replication job cannot connect to Arcserve Cloud";
		} else {
			if (bWithProxy) {
				message = WebServiceMessages
						.getResource(
								"RPSReplicationSkipJobBecauseCannotConnectTargetWithProxy",
								clientName, settings.getHostName(),
								settings.getProxyHostname());
				RPSActivityLogUtil
						.writeErrALog(
								message,
								MessageIDEnum.MsgID_rpsreplicationskipjobbecausecannotconnecttargetwithproxy,
								clientUuid, jobType);
			} else {
				message = WebServiceMessages
						.getResource(
								"RPSReplicationSkipJobBecauseCannotConnectTarget",
								clientName, settings.getHostName());
				RPSActivityLogUtil
						.writeErrALog(
								message,
								MessageIDEnum.MsgID_rpsreplicationskipjobbecausecannotconnecttarget,
								clientUuid, jobType);
			}

			result = "Replication job cannot connect to remote host: " + settings.getHostName();
		}

		return result;
	}
	
	/**
	 * Same branching and return values as the overload above, but passes jobId to writeErrALog so
	 * the entry is tied to that job.
	 */
	public static String logActivityCannotConnectTarget(RPSReplicationSettings settings, String clientName, String clientUuid, long jobType, long jobId) {
		String result = null;
		boolean bWithProxy = false;
		String message = "";

		if (settings != null) {
			bWithProxy = settings.isEnableProxy();
		}

		if (RPSSpogUtil.isToArcserveCloud(settings)) {
			if (bWithProxy) {
				message = WebServiceMessages
						.getResource(
								"RPSReplicationSkipJobBecauseCannotConnectTargetArcserveCloudWithProxy",
								clientName, settings.getProxyHostname());
				RPSActivityLogUtil
						.writeErrALog(
								jobId,
								message,
								MessageIDEnum.MsgID_rpsreplicationskipjobbecausecannotconnecttargetArcserveCloudWithproxy,
								clientUuid, jobType);
			} else {
				message = WebServiceMessages
						.getResource(
								"RPSReplicationSkipJobBecauseCannotConnectTargetArcserveCloud",
								clientName);
				RPSActivityLogUtil
						.writeErrALog(
								jobId,
								message,
								MessageIDEnum.MsgID_rpsreplicationskipjobbecausecannotconnecttargetArcserveCloud,
								clientUuid, jobType);
			}

			result = "Replication job cannot connect to Arcserve Cloud";
		} else {
			if (bWithProxy) {
				message = WebServiceMessages
						.getResource(
								"RPSReplicationSkipJobBecauseCannotConnectTargetWithProxy",
								clientName, settings.getHostName(),
								settings.getProxyHostname());
				RPSActivityLogUtil
						.writeErrALog(
								jobId,
								message,
								MessageIDEnum.MsgID_rpsreplicationskipjobbecausecannotconnecttargetwithproxy,
								clientUuid, jobType);
			} else {
				message = WebServiceMessages
						.getResource(
								"RPSReplicationSkipJobBecauseCannotConnectTarget",
								clientName, settings.getHostName());
				RPSActivityLogUtil
						.writeErrALog(
								jobId,
								message,
								MessageIDEnum.MsgID_rpsreplicationskipjobbecausecannotconnecttarget,
								clientUuid, jobType);
			}

			result = "Replication job cannot connect to remote host: " + settings.getHostName();
		}

		return result;
	}
	
	/**
	 * Returns null when the cloud flag is off, no client can be made, the plan yields no target,
	 * or the policy is not the cloud hybrid type; lookup exceptions propagate.
	 */
	public static String getDestinationId(RPSReplicationSettings setting) throws Exception {
		String result = null;
		
		if (RPSSpogUtil.isToArcserveCloud(setting)) {
			SpogClient client = getSpogClient(setting);
			if(client != null){
				RPSSpogTargetRPSInfo rpsInfo = getSpogTargetRPSInfo(client,
						setting.getMspReplicationSettings().getMspPlanSettings()
								.getMspPlanUuid());
			
				if (rpsInfo != null) {
					result = rpsInfo.getDestinationId();
				}
			}
		}
		
		return result;
	}
	
	// Retries only on connection failures, waiting between attempts.
	public static Object invokeWithRetry(int retry, Object obj, Method method, Object... args) throws Exception {
		if(method == null){
			logger.error("Invalid method");
			return null;
		}
		
		Object result = null;
		// Used only in log text, for example "SpogClient.login".
		String methodName = String.format("%s.%s", method.getDeclaringClass().getSimpleName(), method.getName());
		
		try {
			result = method.invoke(obj, args);
		} catch (Exception e) {
			if (!isConnectionException(e)) {
				logger.error("Failed for method: " + methodName, e);
				throw e;
			}
			
			retry--;
			logger.error("Operation timeout. remaining times to try = "	+ retry + " " + methodName, e);
			if (retry <= 0) {
				logger.error("Failed for method: " + methodName, e);
				throw e;
			}

			int interval = 10;
			logger.debug("wait " + interval + " seconds to retry...");
			// The 10-second pause blocks the calling thread before each new attempt.
			Thread.sleep(interval * 1000);

			result = invokeWithRetry(retry, obj, method, args);
		}
		
		return result;
	}
	
	private static final Class<?>[] CONNECTION_EXCEPTIONS = { SocketTimeoutException.class, SocketException.class, UnknownHostException.class };

	private static boolean isConnectionException(Exception e) {
		for (Class<?> type : CONNECTION_EXCEPTIONS) {
			// The direct cause is checked as well, because Method.invoke wraps the called method's
			// exception in InvocationTargetException; causes nested deeper are not examined.
			if (type.isInstance(e) || (e.getCause() != null && type.isInstance(e.getCause()))) {
				return true;
			}
		}

		return false;
	}
}
