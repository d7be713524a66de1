/*
 * Holds the settings for one entry as JAXB-annotated fields, each written as an XML attribute,
 * with plain getters and setters. Equality and hash code depend on clientUUID alone. RPSD2DMap
 * uses instances as HashMap keys and list entries, so two instances with the same clientUUID count
 * as one key there. RPSD2DMap's copy and XML conversion code read and write these fields through
 * the accessors.
 */
package com.ca.arcflash.rps.common;

import com.ca.arcflash.common.StringUtil;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB reads and writes the private fields directly and bypasses the accessors,
 * so the mixed Get/get method names have no effect on the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD) 
@XmlType(name = "RPSD2DServerInfo", propOrder = 
{ "d2dName", "d2dProtocol", "d2dPort",
		"d2dUsername", "d2dPassword", "policyUUID", 
		"loginUUID", "clientUUID", "clientName", 
		"linuxNode", "backupDestination", "d2dIPList", 
		"d2dSID", "vmUUID", "vmHostName", "proxyClientUUID", 
		"sourceServerUUID", "sourceServerName", "protectType", "fromSpog" }) 
public class RPSD2DServerInfo
{
    
    @XmlAttribute(name = "d2dName")
    private String d2dName;

    @XmlAttribute(name = "d2dProtocol")
    private String d2dProtocol;

    // Unmarshal leaves this at 0 when the attribute is absent.
    @XmlAttribute(name = "d2dPort")
    private long d2dPort;

    @XmlAttribute(name = "d2dUsername")
    private String d2dUsername;

    @XmlAttribute(name = "d2dPassword")
    private String d2dPassword;

    @XmlAttribute(name = "policyUUID")
    private String policyUUID;

    @XmlAttribute(name = "loginUUID")
    private String loginUUID;

    // This is the only value equals and hashCode look at. Changing it on an instance already
    // stored as a HashMap key makes that entry unreachable by lookup.
    @XmlAttribute(name = "clientUUID")
    private String clientUUID;

    @XmlAttribute(name = "clientName")
    private String clientName;

    // The XML attribute is named vm, not isVM; JAXB uses the annotation name.
    @XmlAttribute(name = "vm")
    private boolean isVM;

    @XmlAttribute(name = "linuxNode")
	private boolean linuxNode = false;

	@XmlAttribute(name = "backupDestination")
	private String backupDestination;

	// Written as one whitespace-separated attribute value.
	@XmlAttribute(name = "d2dIPList")
	private List<String> d2dIPList;

	@XmlAttribute(name = "d2dSID")
	private String d2dSID;

    @XmlAttribute(name = "vmUUID")
    private String vmUUID;

    @XmlAttribute(name = "vmHostName")
    private String vmHostName;

    @XmlAttribute(name = "proxyClientUUID")
    private String proxyClientUUID;

    @XmlAttribute(name = "sourceServerUUID")
    private String sourceServerUUID;
    
    @XmlAttribute(name = "sourceServerName")
    private String sourceServerName;
    
    @XmlAttribute(name = "protectType")
    private int protectType;
    
    @XmlAttribute(name = "fromSpog")
    private boolean fromSpog;
    
	// cloneMap copies hasAdvancedScheduler and taskUUID, but MyRPSType has no such fields. Through
	// XML they survive only for entries in d2dInfo lists, not for outer keys.
	@XmlAttribute(name = "hasAdvancedScheduler")
	private boolean hasAdvancedScheduler;
	
	@XmlAttribute(name = "taskUUID")
	private String taskUUID;
	
	// manualARUUID, jobUUID and arLaunchType are not set by RPSD2DMap's copy helper. They still
	// appear in XML for d2dInfo entries, because JAXB writes this class's fields directly.
	@XmlAttribute(name = "manualARUUID")
	private String manualARUUID;
	
	@XmlAttribute(name = "jobUUID")
	private String jobUUID;
	
	// The attribute name begins with a capital A, and XML attribute names are case-sensitive, so a
	// reader must match it exactly.
	@XmlAttribute(name = "ArLaunchType")
	private int arLaunchType;

	public boolean isFromSpog() {
		return fromSpog;
	}

	public void setFromSpog(boolean fromSpog) {
		this.fromSpog = fromSpog;
	}

	public boolean isHasAdvancedScheduler() {
		return hasAdvancedScheduler;
	}

	public void setHasAdvancedScheduler(boolean hasAdvancedScheduler) {
		this.hasAdvancedScheduler = hasAdvancedScheduler;
	}

	public String getTaskUUID() {
		return taskUUID;
	}

	public void setTaskUUID(String taskUUID) {
		this.taskUUID = taskUUID;
	}

	public String getManualARUUID() {
		return manualARUUID;
	}

	public void setManualARUUID(String manualARUUID) {
		this.manualARUUID = manualARUUID;
	}

	public String getJobUUID() {
		return jobUUID;
	}

	public void setJobUUID(String jobUUID) {
		this.jobUUID = jobUUID;
	}

	public int getArLaunchType() {
		return arLaunchType;
	}

	public void setArLaunchType(int arLaunchType) {
		this.arLaunchType = arLaunchType;
	}

	public String GetD2DName(){
        return this.d2dName;
    }
    
    public String GetD2DProtocol(){
        return this.d2dProtocol;
    }
    
    public long GetD2DPort(){
        return this.d2dPort;
    }
    
    public void SetD2DName(String name){
        this.d2dName = name;
    }
    
    public void SetD2DProtocol(String protocol){
        this.d2dProtocol = protocol;
    }
    
    public void SetD2DPort(long port){
        this.d2dPort = port;
    }
    
    public String GetD2DUsername(){
        return this.d2dUsername;
    }
    
    public String GetD2DPassword(){
        return this.d2dPassword;
    }
    
    public String GetPolicyUUID(){
        return this.policyUUID;
    }
    
    public String GetLoginUUID(){
        return this.loginUUID;
    }
    
    public void SetD2DUsername(String username){
        this.d2dUsername = username;
    }
    
    public void SetD2DPassword(String password){
        this.d2dPassword = password;
    }
    
    public void SetPolicyUUID(String uuid){
        this.policyUUID = uuid;
    }
    
    public void SetLoginUUID(String uuid){
        this.loginUUID = uuid;
    }
	public String getClientUUID() {
		return clientUUID;
	}

	public void setClientUUID(String clientUUID) {
		this.clientUUID = clientUUID;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public boolean isVM() {
		return isVM;
	}

	public void setVM(boolean isVM) {
		this.isVM = isVM;
	}

	public String getBackupDestination() {
		return backupDestination;
	}

	public void setBackupDestination(String backupDestination) {
		this.backupDestination = backupDestination;
	}

	public List<String> getD2dIPList() {
		return d2dIPList;
	}

	public void setD2dIPList(List<String> d2dIPList) {
		this.d2dIPList = d2dIPList;
	}

	public String getD2dSID() {
		return d2dSID;
	}

	public void setD2dSID(String d2dSID) {
		this.d2dSID = d2dSID;
	}

	public String getVmUUID() {
		return vmUUID;
	}

	public void setVmUUID(String vmUUID) {
		this.vmUUID = vmUUID;
	}

	public String getVmHostName() {
		return vmHostName;
	}

	public void setVmHostName(String vmHostName) {
		this.vmHostName = vmHostName;
	}

	public String getProxyClientUUID() {
		return proxyClientUUID;
	}

	public void setProxyClientUUID(String proxyClientUUID) {
		this.proxyClientUUID = proxyClientUUID;
	}
	
	 // Returns true only for another RPSD2DServerInfo whose clientUUID matches through
	 // StringUtil.equals. Every other field is ignored, so two entries with different d2dName or
	 // vmUUID but the same clientUUID are equal. Because the test is instanceof, a subclass
	 // instance can also compare equal.
	 @Override
	 public boolean equals(Object anotherInfo){
		if(anotherInfo !=null && (anotherInfo instanceof RPSD2DServerInfo)){
			RPSD2DServerInfo otherOne = (RPSD2DServerInfo)anotherInfo;
			return StringUtil.equals(clientUUID, otherOne.getClientUUID());
		}
		
		return false;
			
	}
	
	// Consistent with equals: a null clientUUID hashes to 0 and otherwise the String hash is used,
	// so equal instances share a hash.
	@Override
	public int hashCode(){
		return clientUUID == null ? 0 : clientUUID.hashCode();
	}

	public String getSourceServerUUID() {
		return sourceServerUUID;
	}

	public void setSourceServerUUID(String sourceServerUUID) {
		this.sourceServerUUID = sourceServerUUID;
	}

	public String getSourceServerName() {
		return sourceServerName;
	}

	public void setSourceServerName(String sourceServerName) {
		this.sourceServerName = sourceServerName;
	}

	public boolean isLinuxNode() {
		return linuxNode;
	}

	public void setLinuxNode(boolean linuxNode) {
		this.linuxNode = linuxNode;
	}

	// Plain int, 0 until set or when the attribute is missing from the XML.
	public int getProtectType() {
		return protectType;
	}

	public void setProtectType(int protectType) {
		this.protectType = protectType;
	}

}
