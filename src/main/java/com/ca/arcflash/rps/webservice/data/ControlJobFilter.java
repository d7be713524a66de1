package com.ca.arcflash.rps.webservice.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Filter of a job control request to the engine.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ControlJobFilter {
	/** Control type: cancel the matching jobs of this server. */
	public static final long CONTROL_TYPE_CANCEL_LOCAL = 1L;
}
