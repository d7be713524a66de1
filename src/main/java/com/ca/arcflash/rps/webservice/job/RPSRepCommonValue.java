/*
 * Shared integer codes: replication launch results (0 for success, negative values for failures),
 * replication stop reasons 81 to 85, and version-comparison results. The launch codes are public
 * static and not final, so any code can reassign them; the rest are constants.
 */
package com.ca.arcflash.rps.webservice.job;

public class RPSRepCommonValue {
	public static int repLaunchSuccessful = 0;
	public static int repLaunchErrorCommon = -1;
	public static int repLaunchErrorNoPolicy = -100;
	public static int repLaunchErrorPolicySetting = -101;
	public static int repLaunchErrorCannotConnectRemote = -102;
	public static int repLaunchErrorPlanDisabled = -103;
	public static int repLaunchErrorVersion = -104;
	public static int repLaunchOneDriveErrorVersion = -105;
	
	public static final int RPSRepStopReason_AUTHENTICATION_FAILED = 81;
	public static final int RPSRepStopReason_JOB_COUNT_EXCEED_LIMIT = 82;
	public static final int RPSRepStopReason_PLAN_IS_PAUSED = 83;
	public static final int RPSRepStopReason_PURGING = 84;
	public static final int RPSRepStopReason_REP_JOB_IN_DUP = 85;

	public static final int RPSVERSION_COMPARE_SUCCESS = 0;
	public static final int RPSVERSION_COMPARE_FAILED = -1;
	public static final int RPSVERSION_ERROR = -2;
}
