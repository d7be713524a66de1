/*
 * Plain int constants; a caller compares the add result against them or tests its sign.
 */
package com.ca.arcflash.rps.webservice.scheduler;

/**
 * Results of adding a job to the waiting queue. Success is 0; a positive result is the number of
 * jobs waiting ahead, so the errors are negative.
 */
public class RPSJobQueueErrorCode {
	public static final int jobQueueSuccess = 0;
	public static final int jobQueueDuplicate = -1;
	public static final int jobQueueFailed = -2;
}
