/*
 * Adds an InstantVMConfig to the source-aware job argument; it has no @XmlRootElement, so JAXB
 * writes it only inside another element or wrapped in a JAXBElement.
 */
package com.ca.arcflash.webservice.data.job.rps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Argument of an instant VM job. */
@XmlAccessorType(XmlAccessType.FIELD)
public class IVMJobArg extends BaseJobArgWithSourceInfo {
	private static final long serialVersionUID = 160388481L;
	private InstantVMConfig instantVMConfig;

	public InstantVMConfig getInstantVMConfig() {
		return instantVMConfig;
	}

	public void setInstantVMConfig(InstantVMConfig instantVMConfig) {
		this.instantVMConfig = instantVMConfig;
	}
}
