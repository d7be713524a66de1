/*
 * Inherits everything from FlashJobMonitor and gives conversion jobs their own JAXB type and
 * serialVersionUID.
 */
package com.ca.arcflash.webservice.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Monitor of a conversion (virtual standby) job. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ConvertJobMonitor extends FlashJobMonitor {
	private static final long serialVersionUID = 1466880890L;
}
