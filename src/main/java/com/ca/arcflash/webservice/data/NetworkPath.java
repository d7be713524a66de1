/*
 * Declares no data fields, so JAXB marshals it as an empty element and Java serialization writes
 * only its class descriptor.
 */
package com.ca.arcflash.webservice.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A network path behind a mapped drive, as the engine reports it. */
@XmlAccessorType(XmlAccessType.FIELD)
public class NetworkPath implements Serializable {
	private static final long serialVersionUID = 3512975651L;
}
