/*
 * Adds backup settings (method, period retention flag, catalog switch and archive configuration)
 * to the source-aware job argument, and can be built from any other job argument by taking over
 * its inherited fields.
 */
package com.ca.arcflash.webservice.data.job.rps;

import com.ca.arcflash.webservice.data.archive.ArchiveConfiguration;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** Argument of a backup job. */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupJobArg extends BaseJobArgWithSourceInfo {
	private static final long serialVersionUID = 1987328928L;
	private int jobMethod;
	private int periodRetentionFlag;
	private boolean enableCatalog;
	private ArchiveConfiguration archiveConfig;

	public BackupJobArg() {
	}

	/** A backup argument with the common fields of another argument. */
	public BackupJobArg(BaseJobArg arg) {
		// Runs through BaseJobArgWithSourceInfo's constructor, so source fields come along only
		// when arg has them; the four backup fields stay 0, 0, false and null even when arg is
		// itself a BackupJobArg.
		super(arg);
	}

	public int getJobMethod() {
		return jobMethod;
	}

	public void setJobMethod(int jobMethod) {
		this.jobMethod = jobMethod;
	}

	public int getPeriodRetentionFlag() {
		return periodRetentionFlag;
	}

	public void setPeriodRetentionFlag(int periodRetentionFlag) {
		this.periodRetentionFlag = periodRetentionFlag;
	}

	public boolean isEnableCatalog() {
		return enableCatalog;
	}

	public void setEnableCatalog(boolean enableCatalog) {
		this.enableCatalog = enableCatalog;
	}

	public ArchiveConfiguration getArchiveConfig() {
		return archiveConfig;
	}

	public void setArchiveConfig(ArchiveConfiguration archiveConfig) {
		this.archiveConfig = archiveConfig;
	}
}
