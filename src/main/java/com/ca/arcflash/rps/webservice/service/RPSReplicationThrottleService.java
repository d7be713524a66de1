/*
 * Applies a policy's replication network-throttling schedule through the RPS native facade instead
 * of through Quartz. createAdvanceSchedule and updateAdvanceSchedule read the per-day throttle
 * items from the policy's advanced schedule, turn any 00:00 end time into 24:00, and pass the
 * whole day list with the policy ID to rpsRepNetworkThrottling. removeJobSchedule makes the same
 * call with null items. The first argument is 1 for create, 2 for an update that carries items,
 * and 3 for an update with nothing to apply and for removal. A non-zero return is only logged, and
 * the Quartz-oriented overrides inherited from RPSBaseJobService return null or false, or do
 * nothing.
 */
package com.ca.arcflash.rps.webservice.service;

import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.common.RPSDataStoreInfo;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.DailyScheduleDetailItem;
import com.ca.arcflash.webservice.data.DayTime;
import com.ca.arcflash.webservice.data.ThrottleItem;
import com.ca.arcflash.webservice.data.backup.RetryPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.SchedulerException;
import org.quartz.impl.triggers.SimpleTriggerImpl;

public class RPSReplicationThrottleService extends RPSBaseJobService {

	private static final Logger logger = Logger
			.getLogger(RPSReplicationThrottleService.class);
	
	/**
	 * Created eagerly when the class loads, and getInstance always hands back this one object.
	 */
	private final static RPSReplicationThrottleService instance = 
        new RPSReplicationThrottleService();
	
	public static RPSReplicationThrottleService getInstance() {
        return instance;
    }
	
	@Override
	protected RPSJobScheduleSetting createJobScheduleSetting(RPSPolicy policy) {
		return null;
	}

	/**
	 * Returns false for every policy, null included; throttling is applied through
	 * createAdvanceSchedule(RPSPolicy) and updateAdvanceSchedule instead.
	 */
	@Override
	protected boolean isJobEnable(RPSPolicy policy) {
		return false;
	}

	@Override
	protected boolean hasAdvanceSchedule(RPSPolicy policy) {
		return false;
	}

	@Override
	public void scheduleJob(RPSDataStoreInfo dsInfo,
			RPSD2DServerInfo clientInfo, boolean triggerByJob) {

	}
	
	/**
	 * Sends nothing when the policy is null (logged), replication is off, there is no advanced
	 * schedule, or no day has a throttle item. For example, two days whose throttle lists are both
	 * empty return before the native call.
	 */
	public void createAdvanceSchedule(RPSPolicy policy) {

		if(policy==null)
		{
			logger.error("No rps policy for this server, cannot schedule replication throttling job");
			return;
		}

		if (!policy.getRpsSettings().getRpsReplicationSettings().isEnableReplication())
			return;

		AdvanceSchedule advanceSchedule = policy.getAdvanceSchedule();
		if (advanceSchedule==null)
			return;
		
		List<DailyScheduleDetailItem> dailySchedules = advanceSchedule.getDailyScheduleDetailItems();
		if(dailySchedules==null || dailySchedules.size()==0)
			return;

		// Becomes true once any day has a non-empty throttle list; days without items are skipped
		// but stay in the list that is sent with code 1.
		boolean hasSetting=false;
		for(DailyScheduleDetailItem daily:dailySchedules)
		{
			ArrayList<ThrottleItem> items = daily.getThrottleItems();
			if(items==null || items.size()==0)
				continue;
			
			for(ThrottleItem item:items)
			{
				// an end time of 00:00 is passed on as 24:00, the end of the day
				if(item.getEndTime() != null 
						&& item.getEndTime().getHour()==0 
						&& item.getEndTime().getMinute()==0)
					item.setEndTime( new DayTime(24,0));
			}
			
			hasSetting=true;
		}	
		
		if(!hasSetting)
			return;
		
		long ret = RPSCommonService.getInstance().getRPSNativeFacade().rpsRepNetworkThrottling(1L, 
				policy.getId(), 
				dailySchedules);
		if(ret != 0L)
			logger.error("Failed to create replication throttling schedule.");
	}
	
	/**
	 * Unlike the create path, this always calls the facade unless the policy is null. It sends
	 * code 2 and the full day list when some day has throttle items, otherwise code 3 and null,
	 * for example when replication has been turned off or every day's list is empty.
	 */
	public void updateAdvanceSchedule(RPSPolicy policy){
		
		if(policy==null)
		{
			logger.error("No rps policy for this server, cannot schedule replication throttling job");
			return;
		}
		
		boolean hasSchedule=true;
		if (!policy.getRpsSettings().getRpsReplicationSettings().isEnableReplication())
			hasSchedule=false;
		
		AdvanceSchedule advanceSchedule = policy.getAdvanceSchedule();
		if (advanceSchedule==null)
			hasSchedule=false;
		
		List<DailyScheduleDetailItem> dailySchedules = null;
		if(!hasSchedule)
			dailySchedules=null;
		else
		{
			dailySchedules = advanceSchedule.getDailyScheduleDetailItems();
			
			// Reset here and set again only by a day with items, so a schedule whose days are all
			// empty falls through to code 3.
			hasSchedule=false;
			for(DailyScheduleDetailItem daily:dailySchedules)
			{
				ArrayList<ThrottleItem> items = daily.getThrottleItems();
				if(items==null || items.size()==0)
					continue;
				
				for(ThrottleItem item:items)
				{
					// an end time of 00:00 is passed on as 24:00, the end of the day
					if(item.getEndTime() != null 
							&& item.getEndTime().getHour()==0 
							&& item.getEndTime().getMinute()==0)
						item.setEndTime( new DayTime(24,0));
				}			
				hasSchedule=true;
			}
			
			if(!hasSchedule)
				dailySchedules=null;
		}
	
		long ret = 0;
		if(dailySchedules != null)
			ret = RPSCommonService.getInstance().getRPSNativeFacade().rpsRepNetworkThrottling(2L, 
					policy.getId(), 
					dailySchedules);
		else
			ret = RPSCommonService.getInstance().getRPSNativeFacade().rpsRepNetworkThrottling(3L, 
					policy.getId(), 
					null);
		if(ret != 0L)
        	logger.error("Failed to update replication throttling schedule.");
	}

	@Override
	protected AdvanceSchedule getAdvanceSchedule(RPSPolicy rpsPolicy) {
		return null;
	}

	@Override
	public void update(Observable o, Object arg) {

	}

	@Override
	protected void createSchedule(RPSServiceParameter param)
			throws SchedulerException {

	}

	@Override
	protected void createAdvanceSchedule(RPSServiceParameter param,
			AdvanceSchedule advanceSchedule) throws SchedulerException {

	}

	/**
	 * Uses the policy UUID carried in the parameter's client info, not getPolicyId(), and sends
	 * code 3 with null items, as the update path does when nothing is left to apply.
	 */
	@Override
	protected void removeJobSchedule(RPSServiceParameter param) {

		long ret = RPSCommonService.getInstance().getRPSNativeFacade().rpsRepNetworkThrottling(3L, 
				param.getClientInfo().GetPolicyUUID(), 
				null);
		if(ret != 0L)
        	logger.error("Remove replication throttling schedule failed.");
	}

	@Override
	protected void createMakeupJobSchedule(RPSServiceParameter param)
			throws Exception {
		

	}

	@Override
	protected RetryPolicy getRetryPolicy(RPSServiceParameter param) {

		return null;
	}

	@Override
	protected void removeMakeupJobSchedule(RPSServiceParameter param) {

	}

	@Override
	protected SimpleTriggerImpl createMakeupTrigger(String triggerName,
			String triggerGroup, RPSServiceParameter param) {

		return null;
	}

	@Override
	protected Class<? extends Job> getJobClass() {

		return null;
	}

}
