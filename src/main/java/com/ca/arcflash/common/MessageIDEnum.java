/*
 * Gives each message constant a fixed int that getValue hands out. The number is stored with the
 * constant, not taken from the ordinal, so it does not change if the constants are reordered.
 */
package com.ca.arcflash.common;

/**
 * Activity log message IDs handed to the native log calls as their int value.
 */
public enum MessageIDEnum {
	/**
	 * The constants are sorted by name in character-code order, upper case before lower, and
	 * numbered 1001 to 1068 in that order. The numbers are assigned by hand, and nothing here
	 * checks that they are unique.
	 */
	MsgID_UninitResKey(1001),
	MsgID_actmergejobotherjobrunning(1002),
	MsgID_actmergejobotherjobwillrun(1003),
	MsgID_canceledwaitingjob(1004),
	MsgID_canceljobmodifydatastore(1005),
	MsgID_canceljobremovedatastore(1006),
	MsgID_canceljobstopdatastore(1007),
	MsgID_cancelwaitingjob(1008),
	MsgID_cannotconnectd2dserver(1009),
	MsgID_createmakeupjobafteratime(1010),
	MsgID_datastoreabnormalstatusreport(1011),
	MsgID_datastorebeginmodify(1012),
	MsgID_datastorecanceljobssuccess(1013),
	MsgID_datastorecreatesuccess(1014),
	MsgID_datastoredeletesuccess(1015),
	MsgID_datastoregetjobmonitorfailed(1016),
	MsgID_datastoreimportsuccess(1017),
	MsgID_datastoremodifysuccess(1018),
	MsgID_datastorepausejobschedulesuccess(1019),
	MsgID_datastoreresumejobschedulesuccess(1020),
	MsgID_datastorestartbegin(1021),
	MsgID_datastorestartsuccess(1022),
	MsgID_datastorestopbegin(1023),
	MsgID_datastorestopsuccess(1024),
	MsgID_deletemakeupjobdisabled(1025),
	MsgID_deletemakeupjobmaxtime(1026),
	MsgID_fanoneedtorun(1027),
	MsgID_fcnoneedtorun(1028),
	MsgID_fcpfcdestinfo(1029),
	MsgID_fcpfcsuccess(1030),
	MsgID_jobalreadyrunning(1031),
	MsgID_jobfailtolaunch(1032),
	MsgID_jobfailtolaunchwserror(1033),
	MsgID_jobnotrundatastoreexception(1034),
	MsgID_jobnotrunremovedatastore(1035),
	MsgID_jobnotrunstoppeddatastore(1036),
	MsgID_makeupjobdetails(1037),
	MsgID_manualassuredrecoveryjobskipped(1038),
	MsgID_manualmerge(1039),
	MsgID_mergejobnotintimerange(1040),
	MsgID_morefilecopysessions(1041),
	MsgID_pausemergedatastore(1042),
	MsgID_pausemergedatastoremodify(1043),
	MsgID_pausemergedatastoreremove(1044),
	MsgID_pausemergedatastorestop(1045),
	MsgID_pausemergemanually(1046),
	MsgID_pausemergeotherjobrun(1047),
	MsgID_replication_onedrive_session_to_lower_rps(1048),
	MsgID_resumepreviousmergejob(1049),
	MsgID_rpsjobondatastoreskippedbecauseotherjobrunning(1050),
	MsgID_rpsjumpstartfailedbyotherjobrunning(1051),
	MsgID_rpsreplicationmakeupjobcreated(1052),
	MsgID_rpsreplicationmakeupjoblaunched(1053),
	MsgID_rpsreplicationskipjobbecausecannotconnecttarget(1054),
	MsgID_rpsreplicationskipjobbecausecannotconnecttargetArcserveCloud(1055),
	MsgID_rpsreplicationskipjobbecausecannotconnecttargetArcserveCloudWithproxy(1056),
	MsgID_rpsreplicationskipjobbecausecannotconnecttargetwithproxy(1057),
	MsgID_rpsreplicationskipjobbecausecannotgetdatastore(1058),
	MsgID_rpsreplicationskipjobbecausecannotgetpolicy(1059),
	MsgID_rpsreplicationskipjobbecausenonewsession(1060),
	MsgID_rpsreplicationskipjobbecausenotintimerange(1061),
	MsgID_rpsreplicationskipjobbecausenullversion(1062),
	MsgID_rpsreplicationskipjobbecausetargetpaused(1063),
	MsgID_rpsreplicationskipjobbecauseversion(1064),
	MsgID_rpsreplicationsubmitjobfailed(1065),
	MsgID_startmergejob(1066),
	MsgID_submitmergefailmanuallypaused(1067),
	/**
	 * 1068 is the highest number in use.
	 */
	MsgID_submitmergefailotherjob(1068);

	/**
	 * Set once by the constructor, and each constant is built only once, so the value never
	 * changes.
	 */
	private final int value;

	private MessageIDEnum(int value) {
		this.value = value;
	}

	/**
	 * In the current gapless list the value is the ordinal plus 1001: MsgID_datastorestartbegin
	 * has ordinal 20 and value 1021. Callers should still use this method rather than the ordinal.
	 */
	public int getValue() {
		return value;
	}
}
