/*
 * Serializable bean with no fields yet: JAXB field access and a fixed serialization version are
 * all it declares.
 */
package com.ca.arcflash.webservice.data.archive;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** One source folder of a file copy or archive. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ArchiveSourceInfoConfiguration implements Serializable {
	private static final long serialVersionUID = 732252956L;
}
