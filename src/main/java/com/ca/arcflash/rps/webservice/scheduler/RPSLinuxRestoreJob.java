/*
 * Adds nothing to RPSLinuxBaseJob; argClass gives it LinuxBaseJobArg.
 */
package com.ca.arcflash.rps.webservice.scheduler;

/**
 * Restore job of a Linux node read back from its queue file after a restart.
 */
public class RPSLinuxRestoreJob extends RPSLinuxBaseJob {

	public RPSLinuxRestoreJob() {
	}
}
