/*
 * Stateless serializable bean whose only member is a fixed serialization version, bound by JAXB
 * through its fields.
 */
package com.ca.arcflash.webservice.data.archive;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** File copy policy of one source folder. */
@XmlAccessorType(XmlAccessType.FIELD)
public class FileCopyPolicy implements Serializable {
	private static final long serialVersionUID = 917971591L;
}
