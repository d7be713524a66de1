/*
 * Holds every service error code as a String constant, grouped by area in blocks of a hundred:
 * common 1–5, file copy and archive 101–113, merge 201, data store 301–313, plans 401–403,
 * replication 501–504, seeding 511–513, and cloud console 601. The codes travel as fault codes and
 * are compared as strings, so "1" and "01" never match. A new code must take an unused value
 * within its area's block so it stays distinct.
 */
package com.ca.arcflash.webservice;

/**
 * Error codes of the web services: the code of a ServiceException and the fault code of an
 * AxisFault. Numeric strings, distinct from one another, so callers can compare them with codes
 * that come back from a fault or from the engine.
 */
public final class FlashServiceErrorCode {
	/**
	 * The class holds only constants, so the private constructor keeps anyone from creating an
	 * instance.
	 */
	private FlashServiceErrorCode() {
	}

	// common
	public static final String Common_ErrorOccursInService = "1";
	/**
	 * Common_ErrorOccursInService ("1") is the code AxisFault.fromAxisFault uses when no code is
	 * given.
	 */
	public static final String Common_General_Message = "2";
	public static final String Common_OtherJobIsRunning = "3";
	/** a call that needs a log-in came on a session that has none */
	public static final String Common_NotLoggedIn = "4";
	/** wrong login UUID, user name or password */
	public static final String Common_LoginFailed = "5";

	// file copy and archive settings
	public static final String ArchiveConfig_CannotAccessDestination = "101";
	/**
	 * The archive settings codes continue the 101 block in sequence. The account, network, clock
	 * and bucket errors that follow take 108 to 113.
	 */
	public static final String ArchiveSettings_AlreayEncrypted = "102";
	public static final String ArchiveSettings_CCIInternalError = "103";
	public static final String ArchiveSettings_NoDiskSpace = "104";
	public static final String ArchiveSettings_NotEncryptedBefore = "105";
	public static final String ArchiveSettings_PasswordDoesnotMatch = "106";
	public static final String ArchiveSettings_ProcessingError = "107";
	public static final String BAD_USERNAME = "108";
	public static final String INVALID_PASSWORD = "109";
	public static final String NO_NETWORK = "110";
	public static final String REQ_TIME_TOOSKEWED = "111";
	public static final String SESSION_CREDENTIAL_CONFLICT = "112";
	public static final String Too_Many_Buckets = "113";

	// merge
	public static final String MERGE_SUBMIT_FAIL_OTHER_JOB = "201";

	// data store
	public static final String RPS_DATASTORE_SERVICE_INACTIVE = "301";
	/**
	 * The data store codes run without gaps from 301 through 313.
	 */
	public static final String RPS_DATASTORE_INSTANCE_NOT_EXISTS = "302";
	public static final String RPS_DATASTORE_STOPPED = "303";
	public static final String RPS_DATASTORE_ERROR_OWNERSHIP_OTHERS_START = "304";
	public static final String RPS_DATASTORE_ERROR_IMPORT_SAME_ID_RUNNING = "305";
	public static final String RPS_DATASTORE_ERROR_BMRJOB_RUNNING = "306";
	public static final String RPS_DATASTORE_ERROR_FAIL_TO_GET_STATUS = "307";
	public static final String RPS_DATASTORE_GET_JOBMONITOR_FAILED = "308";
	public static final String RPS_DATASTORE_MODIFY_ON_PROGRESS = "309";
	public static final String RPS_DATASTORE_DELETE_ON_PROGRESS = "310";
	public static final String RPS_DATASTORE_START_ON_PROGRESS = "311";
	public static final String RPS_DATASTORE_STOP_ON_PROGRESS = "312";
	public static final String RPS_DATASTORE_DESTINATION_STOPED = "313";

	// plans
	public static final String RPS_POLICY_NULL = "401";
	public static final String RPS_POLICY_RPSSETTINGS_NULL = "402";
	public static final String RPS_POLICY_INVALID_POLICY_XML = "403";

	// replication and seeding
	public static final String RPS_REPLICATION_CANNOT_CONNECT_DEST_SERVER = "501";
	public static final String RPS_REPLICATION_CANNOT_CONNECT_ARCSERVE_CLOUD = "502";
	public static final String RPS_REPLICATION_CANNOT_CONNECT_RPS_IN_ARCSERVE_CLOUD = "503";
	public static final String RPS_REPLICATION_TARGET_VERSION_LOWER_THAN_SOURCE_VERSION = "504";
	/**
	 * The seeding codes start a second run at 511, which leaves 505 to 510 free for more
	 * replication codes.
	 */
	public static final String RPS_SEEDING_ANOTHER_JOB_IS_RUNNING = "511";
	public static final String RPS_SEEDING_DATA_STORE_STOP = "512";
	public static final String RPS_SEEDING_TARGET_NON_ENCRYPT = "513";

	// cloud console
	public static final String SPOG_SERVER_ERROR = "601";
}
