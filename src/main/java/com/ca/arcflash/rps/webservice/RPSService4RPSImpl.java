/*
 * Serves calls from one recovery point server to another: it forwards replication start and finish
 * notices and port or proxy queries to shared singletons after a session check, logs in MSP users,
 * and lists the backup sessions an archive-to-tape job still has to copy. getArchiveSessionsMore
 * runs each policy through getPlanSession. That method reads the policy's archive-to-tape source,
 * opens one native connection to the data store in the new JNI mode, and calls getAgentSession for
 * each node listed for the policy. getAgentSession filters that node's recovery points against the
 * last archived session numbers. The lazily built CommonServiceUtilImpl is the only reader of the
 * injected WebServiceContext.
 */
package com.ca.arcflash.rps.webservice;

import com.ca.arcflash.rps.common.CommonServiceUtilImpl;
import com.ca.arcflash.rps.common.RPSCommonFunction;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.jni.RPSWSJNI;
import com.ca.arcflash.rps.webservice.data.ReplicationRemoteProxySetting;
import com.ca.arcflash.rps.webservice.data.asbu.AgentSession;
import com.ca.arcflash.rps.webservice.data.asbu.PlanSession;
import com.ca.arcflash.rps.webservice.data.asbu.RPSSession;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4RPS;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.replication.RPSReplicationInfo;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.service.RPSReplicationService;
import com.ca.arcflash.service.RestoreService;
import com.ca.arcflash.service.common.FlashSwitch;
import com.ca.arcflash.service.common.FlashSwitchDefine;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.service.jni.model.JNetConnInfo;
import com.ca.arcflash.webservice.AxisFault;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.ConnectionInfo;
import com.ca.arcflash.webservice.data.archive2tape.ArchiveConfig;
import com.ca.arcflash.webservice.data.archive2tape.ArchiveJobSession;
import com.ca.arcflash.webservice.data.archive2tape.ArchiveSourceItem;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;

@WebService(endpointInterface = "com.ca.arcflash.rps.webservice.endpoint.IRPSService4RPS")
public class RPSService4RPSImpl extends BaseRPSServiceImpl implements IRPSService4RPS{

	
	/**
	 * Injected by the web service container and read only when getCommonUtil first builds the
	 * shared util.
	 */
	@Resource
	private WebServiceContext context;

	@Override
	public void sourceReplicationFinished(RPSReplicationInfo syncInfo, long jobStatus) {
		// The session is checked before forwarding; any failure from the remote role is logged and
		// swallowed, so the caller always sees a normal return.
		checkSession();
		try {
			RPSCommonFunction.getInstance()
					.GetRemoteRPSRole().sourceReplicationFinished(syncInfo,jobStatus);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public void sourceReplicationStarted(RPSReplicationInfo info) {
		checkSession();
		try {
			RPSCommonFunction.getInstance().GetRemoteRPSRole().sourceReplicationStarted(info);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public int getRpelicationTransportPort() {
		// The three queries below check the session and then return the singleton's value
		// unchanged.
		checkSession();
		return RPSCommonFunction.getInstance().getRpelicationTransportPort();
	}

	public int getReplicationPortSharingPort() {
		checkSession();
		return RPSCommonFunction.getInstance().getReplicationPortSharingPort();
	}
	public ReplicationRemoteProxySetting getReplicationRemoteProxySetting() {
		checkSession();
		return RPSCommonFunction.getInstance().getReplicationRemoteProxySetting();
	}
	
	@Override
	public RPSPolicy[] getRPSPolicy(String policyId) {
		logger.info("Get rps policy: "+policyId+", start...");
		
		// Delegates to the base class; the two log lines only bracket the call.
		RPSPolicy[] result = super.getRPSPolicySummaries(policyId);
		
		logger.info("Get rps policy: "+policyId+", end...");
		
		return result;
	}

	@Override
	public boolean isRPSPolicyEnabled(String policyId) {
		return super.isRPSPolicyEnabled(policyId);
	}

	@Override
	protected CommonServiceUtilImpl getCommonUtil() {
		// Double-checked locking on the base-class lock, so only one CommonServiceUtilImpl is
		// built even when calls arrive at the same time.
		if (commonUtil == null) {
			synchronized (newLock) {
				if (commonUtil == null) {
					commonUtil = new CommonServiceUtilImpl(context);
				}
			}
		}
		return commonUtil;
	}

	public String loginAsMSPUser(String username, String password) {
		// Shares its body with establishTrustWithMSPUser; the two differ only in the boolean
		// passed, true here and false there.
		return getCommonUtil().loginAsMSPUser(username,password,true);
	}
	
	@Override
	public String establishTrustWithMSPUser(String username, String password) {
		return getCommonUtil().loginAsMSPUser(username,password,false);
	}

	public int getReplicationMaxJobCount(String policyId) {
		return RPSReplicationService.getInstance().getReplicationMaxJobCount(policyId);
	}
	
	public RPSSession getArchiveSessionsMore(List<String> policyIds,int schedType){
		try{
			// Stays null unless at least one policy yields agent sessions, so callers get null
			// rather than an empty RPSSession when nothing is pending.
			RPSSession rpsession = null;
			for(String policyId:policyIds){
				RPSPolicy rpsPolicy = RPSPolicyManager.getInstance().getRPSPolicy(policyId);
				PlanSession planSession = this.getPlanSession(rpsPolicy, schedType);
				
				if(planSession!=null && planSession.getAgentSessions()!=null && planSession.getAgentSessions().size()>0){
					if(rpsession==null){
						rpsession = new RPSSession();
						rpsession.setPlanSessions(new ArrayList<PlanSession>());					
					}
					
					// The plan id is set from the policy's plan UUID, not from the policy id used
					// for the lookup.
					planSession.setPlanId(rpsPolicy.getPlanUUID());
					rpsession.getPlanSessions().add(planSession);
				}
			}
			
			return rpsession;
		} catch (ServiceException e) {
			// Service errors keep their own fault; anything else is logged and turned into a
			// generic service fault.
			throw convertServiceException2AxisFault(e);
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
			throw AxisFault.fromAxisFault("Unhandled exception in web service",FlashServiceErrorCode.Common_ErrorOccursInService);
		}
	}
	
	private PlanSession getPlanSession(RPSPolicy rpsPolicy, int schedType) throws ServiceException{
		// A null return makes the caller skip this policy.
		if(rpsPolicy==null || rpsPolicy.getArchiveTotape()==null){
			logger.debug("return null for no rpsPolicy or no achive to tape config, rpsPolicy:"+rpsPolicy);
			return null;
		}
		
		ArchiveConfig ac = rpsPolicy.getArchiveTotape();
		
		//get selected periods
		boolean isDailySet = false;
		boolean isWeeklySet = false;
		boolean isMonthlySet = false;	
		if (ac.getSource() != null && ac.getSource().getSourceItems() != null && ac.getSource().getSourceItems().size()>0){
			// Only the first source item decides which periods are enabled; if none of daily,
			// weekly or monthly is enabled, the policy is skipped.
			ArchiveSourceItem sourceItem = ac.getSource().getSourceItems().get(0);
			isDailySet  = (sourceItem.getDailyItem() != null && sourceItem.getDailyItem().isEnabled());
			isWeeklySet = (sourceItem.getWeeklyItem() != null && sourceItem.getWeeklyItem().isEnabled());
			isMonthlySet = (sourceItem.getMonthlyItem() != null && sourceItem.getMonthlyItem().isEnabled());
			if(!isDailySet && !isWeeklySet && !isMonthlySet){
				logger.debug("return null for no source selected for Archive to tape.");
				return null;
			}
			logger.debug("isDailySet:"+isDailySet+", isWeeklySet:"+isWeeklySet+", isMonthlySet:"+isMonthlySet);
		}else{
			logger.debug("return null for no source item for Archive to tape.");
			return null;
		}
		String policyID = rpsPolicy.getId();
		// The data store settings are used only when the policy has at least one node, both for
		// the native connection and in getAgentSession.
		DataStoreSettingInfo dsInfo = RPSPolicyManager.getInstance().getDataStore4Policy(policyID);
		List<RPSD2DServerInfo> rpsD2DInfo = RPSCommonFunction.getInstance().GetRPSRole().getD2DListByPolicy(policyID);

		//get the config time of the first source item
		long cfgTime = ac.getSource().getSourceItems().get(0).getConfigTime();
		logger.debug("cfg time is:"+new Date(cfgTime));
		//if policy should be treated as previously, set the configTime as previous to backup time.
		long retrospectDays = RPSCommonUtil.getRetrospectDays(rpsPolicy.getName());
		logger.debug("getPlanSession:: retrospectDays:"+retrospectDays);
		// Moves the cutoff back so older backups qualify; for example 2 retrospect days subtract
		// 2*24*60*60*1000 = 172,800,000 ms. The product is computed as a long because
		// retrospectDays is a long.
		if(retrospectDays > 0){
			cfgTime = cfgTime - (retrospectDays * 24 * 60 *60 * 1000);
		}
		List<AgentSession> list = new ArrayList<AgentSession>();

		JNetConnInfo connInfo = null;
		if(!rpsD2DInfo.isEmpty()){
			// Get and build the destination of ASBU server
			String destination = dsInfo.getDSCommSetting().getStorePath();
			connInfo = new JNetConnInfo();
			connInfo.setSzDir(destination);
			String domain = "";
			String realUserName = "";
			String username = dsInfo.getDSCommSetting().getUser();
			if(username!=null){
				int indx = username.indexOf('\\');
				if(indx>0){
					domain = username.substring(0,indx);
					realUserName = username.substring(indx+1);
				}else{
					realUserName = username;
				}
			}
			connInfo.setSzDomain(domain);
			connInfo.setSzUsr(realUserName);
			connInfo.setSzPwd(dsInfo.getDSCommSetting().getPassword());
		}

		// The new JNI mode applies when the registry switch is not enabled. In that mode the
		// destination is connected once for all nodes; a nonzero return or an exception is only
		// logged, and the node loop still runs.
		boolean bNewJNIMode = ! FlashSwitch.isSiwtchEnableFromReg_Cache("UseGetRecoveryPoint", 
												FlashSwitchDefine.USEGetRecoveryPointModule.SWT_USEGETRECOVERYPOINT_PATH, 
												"1", 
												false); 
		if(bNewJNIMode){
			logger.debug("use new JNI");
			long lRtVal = 0;
			try{
				if(null!= connInfo){
					logger.debug("connect destination");
					lRtVal	=	RPSWSJNI.AFCreateConnection(connInfo);	
					if(0L != lRtVal){
						logger.error("AFCreateConnection error: return val is:"+lRtVal);
					}
				}else{
					logger.info("rps D2D Info is empty");
				}
			} catch (Throwable e) {
				logger.error(e);
			}
		}else{
			logger.debug("use old JNI");
		}
		
		// Each node is handled on its own, so a failure is logged and only that node is left out.
		for(RPSD2DServerInfo d2d : rpsD2DInfo){
			try{
				AgentSession asession = this.getAgentSession(dsInfo, d2d, schedType, cfgTime,isDailySet,isWeeklySet,isMonthlySet);
				if(asession!=null){
					list.add(asession);
				}
			} catch (Throwable e) {
				logger.error(e);
			}
		}//end of for

		// Cut connection
		try{
			// The cut matches the create above and runs only when a connection was attempted; it
			// is reached even after node failures because each of those was caught.
			if(bNewJNIMode && null!= connInfo){
				logger.debug("disconnect destination");
				long lRtVal	=	RPSWSJNI.AFCutConnection(connInfo, false);
				if(0L != lRtVal){
					logger.error("AFCutConnection error: return val is:"+lRtVal);
				}
			}
		} catch (Throwable e) {
			logger.error(e);
		}

		// Returned even when the list is empty; getArchiveSessionsMore drops plans with no agent
		// sessions.
		PlanSession ps = new PlanSession();
		ps.setAgentSessions(list);
		return ps;
	}
	private AgentSession getAgentSession(DataStoreSettingInfo dsInfo,RPSD2DServerInfo d2d,int scheduleType,long cfgTime,boolean isDailySet,boolean isWeeklySet,boolean isMonthlySet) throws ServiceException{
		// The node's backup destination is combined with the data store path and then used with
		// the store's credentials.
		String destination = RPSCommonUtil.appendHostNameToDestination(dsInfo.getDSCommSetting().getStorePath(),d2d.getBackupDestination());

		ConnectionInfo conn = new ConnectionInfo();
		conn.setDestination(destination);
		conn.setUserName(dsInfo.getDSCommSetting().getUser());
		conn.setPassword(dsInfo.getDSCommSetting().getPassword());

		// Spans from the epoch to 999 years ahead, so every recovery point at the destination is
		// fetched.
		Calendar startCal = Calendar.getInstance();
		startCal.setTimeInMillis(0L);
		Date beginDate = startCal.getTime();

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, 999);
		Date endDate = cal.getTime();

		//get all sessions
		List<RecoveryPoint> recoveryPoints = RestoreService.getInstance().getRecoveryPoints4ASBU(conn, beginDate, endDate);
		// A null list means this node contributes no agent session.
		if(recoveryPoints==null){
			logger.debug("getArchiveSesssions - return null for empty backups during period");
			return null;
		}
		logger.info("getArchiveSesssions size is "+ recoveryPoints.size()+", conn.getDestination()="+conn.getDestination());		

		//get the last archived session number for each backup type (daily, weekly, monthly) from JNI interface
		int[] lastSessionNums = RPSCommonService.getInstance().getRPSNativeFacade().getLastArchiveToTapeSession(conn.getDestination(),  
				conn.getUserName(),
				conn.getPassword(), d2d.getBackupDestination());
		// Indexes 0, 1 and 2 hold the last archived session number for daily, weekly and monthly;
		// -1 and -2 are treated as special values below.
		if(null == lastSessionNums){
			logger.error("getLastArchiveToTapeSession - return null");
			return null;
		}
		
		// Long.MAX_VALUE marks a period as not requested: no session id can exceed it, so that
		// period never selects a point. For example, scheduleType 3 with monthly enabled leaves
		// monthlyStartSessionNo at MAX_VALUE.
		long dailyStartSessionNo =  Long.MAX_VALUE;
		long weeklyStartSessionNo = Long.MAX_VALUE;
		long monthlyStartSessionNo = Long.MAX_VALUE;
		
		// The same bit values are tested against the requested scheduleType and against each
		// point's period retention flag.
		final int dailyFlag 	= 0x001;//binary for 0001
		final int weeklyFlag 	= 0x002;//binary for 0010
		final int monthlyFlag 	= 0x004;//binary for 0100
		
		if(isDailySet && ((scheduleType & dailyFlag)>0)){
			dailyStartSessionNo = lastSessionNums[0];
			logger.debug("dailyStartSessionNo:"+dailyStartSessionNo);
		}
		
		if(isWeeklySet && ((scheduleType & weeklyFlag)>0)){
			weeklyStartSessionNo = lastSessionNums[1];
			logger.debug("weeklyStartSessionNo:"+weeklyStartSessionNo);
		}
		
		if(isMonthlySet && ((scheduleType & monthlyFlag)>0)){
			monthlyStartSessionNo = lastSessionNums[2];
			logger.debug("monthlyStartSessionNo:"+monthlyStartSessionNo);
		}
		
		AgentSession agentSession = null;
		for(RecoveryPoint rp : recoveryPoints){
			// Points taken at or before the cutoff time, which may have been moved back by
			// retrospect days, are ignored.
			if(rp.getTime().getTime()<=cfgTime){
				if(logger.isDebugEnabled())
					logger.debug("session id:"+rp.getSessionID()+":backup time is:"+new Date(rp.getTime().getTime()));
				continue;
			}

			//the =1_finished,=4_finished incompletely
			if(rp.getBackupStatus()!=1 && rp.getBackupStatus() !=4){
				if(logger.isDebugEnabled())
					logger.debug("session id:"+rp.getSessionID()+" is not the status 'finished' or 'finished incompletely',ignore it.");
				continue;
			}

			//check the validation of getArchiveToTapeSession value
			if(((rp.getPeriodRetentionFlag() & dailyFlag)>0 && (-1L == dailyStartSessionNo))||
					((rp.getPeriodRetentionFlag() & weeklyFlag)>0 && (-1L == weeklyStartSessionNo))||
					((rp.getPeriodRetentionFlag() & monthlyFlag)>0 && (-1L == monthlyStartSessionNo))){
				// Reached when any period bit of the point maps to a -1 last-session value; the
				// whole point is skipped even if another of its bits would select it.
				if(logger.isDebugEnabled())
					logger.debug("session id:"+rp.getSessionID()+":JNI api 'getLastArchiveToTapeSession' return values is -1(ASBU c++ backend have error)");
				continue;
			}

			if(((rp.getPeriodRetentionFlag() & dailyFlag)>0 && (-2L == dailyStartSessionNo))||
					((rp.getPeriodRetentionFlag() & weeklyFlag)>0 && (-2L == weeklyStartSessionNo))||
					((rp.getPeriodRetentionFlag() & monthlyFlag)>0 && (-2L == monthlyStartSessionNo))){
				// Same rule for -2, applied only after the -1 check has passed.
				if(logger.isDebugEnabled())
					logger.debug("session id:"+rp.getSessionID()+":JNI api 'getLastArchiveToTapeSession' return values is -2(Backup is running)");
				continue;
			}

			//select sessions for daily,weekly or monthly
			if(((rp.getPeriodRetentionFlag() & dailyFlag)>0 && rp.getSessionID() > dailyStartSessionNo)
					||((rp.getPeriodRetentionFlag() & weeklyFlag)>0 && rp.getSessionID() > weeklyStartSessionNo)
					||((rp.getPeriodRetentionFlag() & monthlyFlag)>0 && rp.getSessionID() > monthlyStartSessionNo)){

				// Selected when any of the point's period bits has a session id above that
				// period's start; for example, flag 3 with daily start 10, weekly start MAX_VALUE
				// and session id 12 qualifies through daily. The full retention flag is stored as
				// the schedule type.
				ArchiveJobSession session = new ArchiveJobSession();
				session.setSessionId(rp.getSessionID());
				session.setSessionTime(rp.getTime().getTime());
				session.setSchedueType(rp.getPeriodRetentionFlag());

				// Created only on the first selected point, so a null return means nothing on this
				// node is pending archive.
				if(agentSession==null){
					agentSession = new AgentSession();
					agentSession.setAgentId(d2d.getClientUUID());
					agentSession.setSessions(new ArrayList<ArchiveJobSession>());
				}

				agentSession.getSessions().add(session);
			}
		}
		logger.debug("getArchiveSesssions exit -get sessions:"+agentSession);
		return agentSession;
	}
	
	@Override
	public long unRegisterD2DFromRPS(RegisterNodeInfo nodeInfo) {
		// nodeInfo must not be null, because its name is logged before the RPS role removes the
		// node and returns its result.
		checkSession();
		logger.info("unregister from rps "+nodeInfo.getNodeName());
		return RPSCommonFunction.getInstance().GetRPSRole().unRegisterD2D(nodeInfo);
	}
}
