/*
 * Serializable bean with no fields beyond its fixed serialization version, which JAXB binds
 * through field access.
 */
package com.ca.arcflash.webservice.data.archive;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Archive policy of one source folder. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ArchivePolicy implements Serializable {
	private static final long serialVersionUID = 999804989L;
}
