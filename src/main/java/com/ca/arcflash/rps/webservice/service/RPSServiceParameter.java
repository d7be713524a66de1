/*
 * Holds the arguments of one job-scheduling request passed between RPS job services: policy,
 * server and client info, data store, trigger, retry policy, job data map and a few flags. It is a
 * plain holder with no validation, and unset fields stay null, false or 0. For example,
 * RPSReplicationThrottleService.removeJobSchedule reads only getClientInfo().GetPolicyUUID() from
 * it.
 */
package com.ca.arcflash.rps.webservice.service;

import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.common.RPSDataStoreInfo;
import com.ca.arcflash.webservice.data.backup.RetryPolicy;
import com.ca.arcflash.webservice.data.merge.MergeAPISource;

import java.util.Map;

import org.quartz.impl.triggers.AbstractTrigger;

public class RPSServiceParameter {

    private String policyId;
    private RPSD2DServerInfo serverInfo;
    private RPSDataStoreInfo datastoreInfo;
    /**
     * RPSReplicationThrottleService.removeJobSchedule takes the policy UUID from this client info
     * rather than from policyId.
     */
    private RPSD2DServerInfo clientInfo;
    private boolean triggerByJob;
    private boolean isManual;

    private MergeAPISource mergeAPISource;
    /**
     * The wildcard type accepts any concrete Quartz trigger subclass, such as SimpleTriggerImpl.
     */
    private AbstractTrigger<?> trigger;
    private RetryPolicy retryPolicy;

    /**
     * Stored by reference: setDataMap keeps the caller's map itself, so later changes to that map
     * show up here.
     */
    private Map<String, Object> dataMap;
    private boolean tryAfterRestart;
    private boolean removed;
    
    /**
     * Job trigger delay in seconds
     */
    private long jobTriggerDelayInSeconds;

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public RPSD2DServerInfo getServerInfo() {
        return serverInfo;
    }

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public void setServerInfo(RPSD2DServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public RPSDataStoreInfo getDatastoreInfo() {
        return datastoreInfo;
    }

    public void setDatastoreInfo(RPSDataStoreInfo datastoreInfo) {
        this.datastoreInfo = datastoreInfo;
    }

    public RPSD2DServerInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(RPSD2DServerInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public boolean isTriggerByJob() {
        return triggerByJob;
    }

    public void setTriggerByJob(boolean triggerByJob) {
        this.triggerByJob = triggerByJob;
    }

    public boolean isManual() {
        return isManual;
    }

    public void setManual(boolean isManual) {
        this.isManual = isManual;
    }

    public MergeAPISource getMergeAPISource() {
        return mergeAPISource;
    }

    public void setMergeAPISource(MergeAPISource mergeAPISource) {
        this.mergeAPISource = mergeAPISource;
    }

    public AbstractTrigger<?> getTrigger() {
        return trigger;
    }

    public void setTrigger(AbstractTrigger<?> trigger) {
        this.trigger = trigger;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    public boolean isTryAfterRestart() {
        return tryAfterRestart;
    }

    public void setTryAfterRestart(boolean tryAfterRestart) {
        this.tryAfterRestart = tryAfterRestart;
    }
    
    /**
     * The upper-case Get and Set prefixes mean JavaBeans introspection, which looks for get and
     * set, does not see this pair as a property.
     */
    public long GetJobTriggerDelayInSeconds()
    {
        return jobTriggerDelayInSeconds;
    }
    
    public void SetJobTriggerDelayInSeconds(long value)
    {
        jobTriggerDelayInSeconds = value;
    }
}
