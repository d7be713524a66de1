package com.ca.arcflash.rps.webservice.util;

import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;

import org.apache.log4j.Logger;

/**
 * Log levels are 0 for info, 1 for warning and 2 for error, on both the job-ID path and the
 * agent-node path.
 */
public class RPSActivityLogUtil {
	 
	/**
	 * Every entry written by this class uses this resource ID.
	 */
	private static final long RPSRES_ALOG_INTERNAL_RESOURCE_ID = 0x00002103L;
	private static final Logger logger = Logger.getLogger(RPSActivityLogUtil.class);
	 

	
	/**
	 *  Output a information activity log based on the job ID and message info.
	 * @param jobId
	 * @param messageIDEnum
	 * @param msg
	 */
	public static void writeInfoALog(long jobId,
			MessageIDEnum messageIDEnum, String msg) {
		// The job-ID overloads go through addRPSLogActivity with an empty agent UUID.
		writeALog(0L, jobId,msg, messageIDEnum, "");
		
	}
	
	
	/**
	 *  Output a warning activity log based on the job ID and message info. 
	 * @param jobId
	 * @param messageIDEnum
	 * @param msg
	 */
	public static void writeWarnALog(long jobId, 
			MessageIDEnum messageIDEnum, String msg) {
		
		writeALog(1L, jobId, msg, messageIDEnum, "");
	}
	
	/**
	 *  Output a error activity log based on the job ID and message info.
	 * @param jobId
	 * @param messageIDEnum
	 * @param msg
	 */
	public static void writeErrALog(long jobId,
			MessageIDEnum messageIDEnum, String msg) {
		writeALog(2L, jobId, msg, messageIDEnum, "");
	}
	/*
	 * Output a information activity log based on the agent ID and message info.
	 */
	public static void writeInfoALog(String msg,MessageIDEnum messageIDEnum,String agentNodeUUID, long jobType) {
		// The agent-node overloads without a job ID record job ID 0 and pass through
		// writeActLogDetail.
		RPSActLogDetail logDetail = new RPSActLogDetail();
		logDetail.setDwJobID(0);
		logDetail.setDwJobType(jobType);
		logDetail.setWszAgentNodeID(agentNodeUUID);
		logDetail.setDwLogLevel(0);
		writeActLogDetail(logDetail,messageIDEnum, msg);
	}
	
	/*
	 * Output a error activity log based on the agent ID and message info.
	 */
	public static void writeErrALog(String msg,MessageIDEnum messageIDEnum,String agentNodeUUID, long jobType) {
		RPSActLogDetail logDetail = new RPSActLogDetail();
		logDetail.setDwJobID(0);
		logDetail.setDwJobType(jobType);
		logDetail.setWszAgentNodeID(agentNodeUUID);
		logDetail.setDwLogLevel(2);
		writeActLogDetail(logDetail,messageIDEnum, msg);
	}
	
	public static void writeErrALog(long jobId, String msg,MessageIDEnum messageIDEnum,String agentNodeUUID, long jobType) {
		RPSActLogDetail logDetail = new RPSActLogDetail();
		logDetail.setDwJobID(jobId);
		logDetail.setDwJobType(jobType);
		logDetail.setWszAgentNodeID(agentNodeUUID);
		logDetail.setDwLogLevel(2);
		writeActLogDetail(logDetail,messageIDEnum, msg);
	}

	public static void writeWarnALog(long jobId, String msg,MessageIDEnum messageIDEnum,String agentNodeUUID, long jobType) {
				
		RPSActLogDetail logDetail = new RPSActLogDetail();
		logDetail.setDwJobID(jobId);
		logDetail.setDwJobType(jobType);
		logDetail.setWszAgentNodeID(agentNodeUUID);
		logDetail.setDwLogLevel(1);
		writeActLogDetail(logDetail,messageIDEnum, msg);
	}
	
	public static void writeWarnALog(String msg,MessageIDEnum messageIDEnum,String agentNodeUUID, long jobType) {
		
		RPSActLogDetail logDetail = new RPSActLogDetail();
		logDetail.setDwJobID(0);
		logDetail.setDwJobType(jobType);
		logDetail.setWszAgentNodeID(agentNodeUUID);
		logDetail.setDwLogLevel(1);
		writeActLogDetail(logDetail,messageIDEnum, msg);

	}

	private static void writeALog(long level, long jobId, String msg,MessageIDEnum messageIDEnum,String agentNodeUUID) {
			// The message fills the first of five parameter slots, and the other four are empty
			// strings.
			RPSCommonService
			.getInstance()
			.getRPSNativeFacade()
			.addRPSLogActivity(level, jobId,
					RPSRES_ALOG_INTERNAL_RESOURCE_ID, new String[] {msg,"","","",""},agentNodeUUID,messageIDEnum);
	}
	
	public static void writeActLogDetail(RPSActLogDetail actLogDetail,MessageIDEnum messageIDEnum, String msg){
		// The guard skips building the string when debug logging is off.
		if (logger.isDebugEnabled()){
			logger.debug(actLogDetail+msg);
		}
		RPSCommonService
		.getInstance()
		.getRPSNativeFacade()
		.RPSLogActivityDetail2(actLogDetail.convert2JActLogDetails(),
				RPSRES_ALOG_INTERNAL_RESOURCE_ID, new String[] {msg,"","","",""}, messageIDEnum);
	}

}
