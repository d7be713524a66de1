/*
 * Serializable JAXB bean holding a single flag that starts false, so an item that is created but
 * never set reads as disabled.
 */
package com.ca.arcflash.webservice.data.archive2tape;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Whether backups of one kind (daily, weekly, monthly) go to tape. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ArchivePeriodItem implements Serializable {
	private static final long serialVersionUID = 136867824L;
	private boolean enabled;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
