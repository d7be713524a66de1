/*
 * Names the registry subkeys the switch reader opens under the product root, one nested class per
 * module.
 */
package com.ca.arcflash.service.common;

/**
 * Registry subkeys (under the product root) of the switches of each module.
 */
public class FlashSwitchDefine {

	public static class RPSJumpStartModule {
		public static final String SWT_RPS_JUMP_START_MODULE = "RPSJumpStart";
	}

	public static class RPSMergeModule {
		public static final String SWT_RPS_MERGE_MODULE = "RPSMerge";
	}

	public static class USEGetRecoveryPointModule {
		public static final String SWT_USEGETRECOVERYPOINT_PATH = "RPSRecoveryPoint";
	}
}
