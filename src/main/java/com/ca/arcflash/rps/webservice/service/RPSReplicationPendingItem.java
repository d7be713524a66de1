/*
 * Plain holder for one pending replication entry, keyed by server, data store and client UUIDs
 * plus a job flag; it has no logic, and each field stays null or 0 until set.
 */
package com.ca.arcflash.rps.webservice.service;

public class RPSReplicationPendingItem {
    private String serverUUID;
    private String datastoreUUID;
    private String clientUUID;
    private long jobFlag;

    public String getServerUUID() {
        return serverUUID;
    }

    public void setServerUUID(String serverUUID) {
        this.serverUUID = serverUUID;
    }

    public String getDatastoreUUID() {
        return datastoreUUID;
    }

    public void setDatastoreUUID(String datastoreUUID) {
        this.datastoreUUID = datastoreUUID;
    }

    public String getClientUUID() {
        return clientUUID;
    }

    public void setClientUUID(String clientUUID) {
        this.clientUUID = clientUUID;
    }

    public long getJobFlag() {
        return jobFlag;
    }

    public void setJobFlag(long jobFlag) {
        this.jobFlag = jobFlag;
    }
}
