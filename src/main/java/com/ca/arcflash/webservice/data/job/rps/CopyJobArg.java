/*
 * Adds no fields; its own type and its root element name copyJobArg mark a job argument as a copy
 * job when marshalled.
 */
package com.ca.arcflash.webservice.data.job.rps;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** Argument of a copy job. */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CopyJobArg extends BaseJobArgWithSourceInfo {
	private static final long serialVersionUID = 2239747471L;
}
