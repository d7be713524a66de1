/*
 * Carries the settings of a node-deletion job script. These cover the job's identity, type and
 * options, the nodes involved, a destination path with credentials, the RPS, policy and data store
 * it belongs to, and a scheduled time. The class has no logic: each member is a field with a
 * getter and setter, and nothing checks values or ties one field to another. Node entries are
 * NodeInfo objects kept in nodeList.
 */
package com.ca.arcflash.rps.jni.model;

import java.util.ArrayList;
import java.util.List;

public class JDeleteNodesJobScript
{
	
	/**
	 * NodeInfo is an inner (non-static) class, so each instance needs an enclosing script, created
	 * as script.new NodeInfo(), and it keeps a reference to that script. Its fields start as null,
	 * false and 0 until set.
	 */
	public class NodeInfo
	{
		private String nodeName;
		private String nodeID;
		private boolean isVM;
		private int nodeType;
		private String hostName;
		
		public int getNodeType()
		{
			return nodeType;
		}
		public void setNodeType(int nodeType)
		{
			this.nodeType = nodeType;
		}
		public boolean isVM()
		{
			return isVM;
		}
		public void setVM(boolean isVM)
		{
			this.isVM = isVM;
		}
		public String getHostName()
		{
			return hostName;
		}
		public void setHostName(String hostName)
		{
			this.hostName = hostName;
		}
		public String getNodeName()
		{
			return nodeName;
		}
		public void setNodeName(String nodeName)
		{
			this.nodeName = nodeName;
		}
		public String getNodeID()
		{
			return nodeID;
		}
		public void setNodeID(String nodeID)
		{
			this.nodeID = nodeID;
		}
	}
	

	
	/**
	 * All long fields start at 0 and all String fields at null until a setter runs, so a new
	 * script reports jobID 0 and a null destinationPath.
	 */
	private long version;
	private long jobID;
	private long jobType;
	/**
	 * nodeItems is stored apart from nodeList, and nothing here keeps it equal to nodeList.size().
	 * A script holding three NodeInfo entries still reports 0 here until setNodeItems(3) is
	 * called.
	 */
	private long nodeItems;
	/**
	 * Starts as an empty list so getNodeList().add(...) works on a fresh script. setNodeList can
	 * replace it, including with null.
	 */
	private List<NodeInfo> nodeList = new ArrayList<NodeInfo>(); 
	private String destinationPath;
	private String destinationUserName;
	private String destinationPassword;
	private String comments;
	private long options;
	private long jobAttribute;
	
	private String RPSName;
	private String RPSUUID;
	private String policyName;
	private String policyGUID;
	private String dataStoreUUID;
	private String dataStoreName;
	/**
	 * Stored as the raw long it is given; no unit or conversion is applied here.
	 */
	private long scheduledTime;
	
	public long getVersion()
	{
		return version;
	}
	public void setVersion(long version)
	{
		this.version = version;
	}
	public long getJobID()
	{
		return jobID;
	}
	public void setJobID(long jobID)
	{
		this.jobID = jobID;
	}
	public long getJobType()
	{
		return jobType;
	}
	public void setJobType(long jobType)
	{
		this.jobType = jobType;
	}
	public long getNodeItems()
	{
		return nodeItems;
	}
	public void setNodeItems(long nodeItems)
	{
		this.nodeItems = nodeItems;
	}
	/**
	 * Returns the live list, not a copy, so adding or removing entries through it changes this
	 * script.
	 */
	public List<NodeInfo> getNodeList()
	{
		return nodeList;
	}
	/**
	 * Keeps the caller's list object itself, so later changes the caller makes to that list show
	 * up here.
	 */
	public void setNodeList(List<NodeInfo> nodeList)
	{
		this.nodeList = nodeList;
	}
	public String getDestinationPath()
	{
		return destinationPath;
	}
	public void setDestinationPath(String destinationPath)
	{
		this.destinationPath = destinationPath;
	}
	public String getDestinationUserName()
	{
		return destinationUserName;
	}
	public void setDestinationUserName(String destinationUserName)
	{
		this.destinationUserName = destinationUserName;
	}
	public String getDestinationPassword()
	{
		return destinationPassword;
	}
	public void setDestinationPassword(String destinationPassword)
	{
		this.destinationPassword = destinationPassword;
	}
	public String getComments()
	{
		return comments;
	}
	public void setComments(String comments)
	{
		this.comments = comments;
	}
	public long getOptions()
	{
		return options;
	}
	public void setOptions(long options)
	{
		this.options = options;
	}
	public long getJobAttribute()
	{
		return jobAttribute;
	}
	public void setJobAttribute(long jobAttribute)
	{
		this.jobAttribute = jobAttribute;
	}
	public String getRPSName()
	{
		return RPSName;
	}
	public void setRPSName(String rPSName)
	{
		RPSName = rPSName;
	}
	public String getRPSUUID()
	{
		return RPSUUID;
	}
	public void setRPSUUID(String rPSUUID)
	{
		RPSUUID = rPSUUID;
	}
	public String getPolicyName()
	{
		return policyName;
	}
	public void setPolicyName(String policyName)
	{
		this.policyName = policyName;
	}
	public String getPolicyGUID()
	{
		return policyGUID;
	}
	public void setPolicyGUID(String policyGUID)
	{
		this.policyGUID = policyGUID;
	}
	public String getDataStoreUUID()
	{
		return dataStoreUUID;
	}
	public void setDataStoreUUID(String dataStoreUUID)
	{
		this.dataStoreUUID = dataStoreUUID;
	}
	public String getDataStoreName()
	{
		return dataStoreName;
	}
	public void setDataStoreName(String dataStoreName)
	{
		this.dataStoreName = dataStoreName;
	}
	public long getScheduledTime()
	{
		return scheduledTime;
	}
	public void setScheduledTime(long scheduledTime)
	{
		this.scheduledTime = scheduledTime;
	}
}
