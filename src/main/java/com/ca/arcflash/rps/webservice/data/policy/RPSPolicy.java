/*
 * Root of a plan's XML. JAXB builds it with identifiers, a name, the RPS settings, and the
 * schedule, file copy, file archive and tape settings typed in other packages. Only id, name and
 * planUUID can be changed from code; the rest are filled by field binding and read through
 * getters. Any section missing from the file stays null, so callers check before walking into
 * rpsSettings or the configurations.
 */
package com.ca.arcflash.rps.webservice.data.policy;

import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.archive.ArchiveConfiguration;
import com.ca.arcflash.webservice.data.archive2tape.ArchiveConfig;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A plan, read by JAXB from its XML file in the plan folder.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RPSPolicy {
	/**
	 * id, policyid and planUUID are three separate fields, and nothing here keeps them equal.
	 */
	private String id;
	private String policyid;
	private String name;
	private String planUUID;
	private RPSSettings rpsSettings;
	private AdvanceSchedule advanceSchedule;
	private ArchiveConfiguration fileCopyConfiguration;
	private ArchiveConfiguration fileArchiveConfiguration;
	private ArchiveConfig archiveTotape;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPolicyid() {
		return policyid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPlanUUID() {
		return planUUID;
	}

	public void setPlanUUID(String planUUID) {
		this.planUUID = planUUID;
	}

	public RPSSettings getRpsSettings() {
		return rpsSettings;
	}

	public AdvanceSchedule getAdvanceSchedule() {
		return advanceSchedule;
	}

	public ArchiveConfiguration getFileCopyConfiguration() {
		return fileCopyConfiguration;
	}

	public ArchiveConfiguration getFileArchiveConfiguration() {
		return fileArchiveConfiguration;
	}

	public ArchiveConfig getArchiveTotape() {
		return archiveTotape;
	}
}
