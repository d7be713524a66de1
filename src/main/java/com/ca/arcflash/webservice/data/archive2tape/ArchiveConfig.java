/*
 * Serializable JAXB bean wrapping one ArchiveSource, which is null until set; the getter returns
 * that same instance, so edits made through it change this config.
 */
package com.ca.arcflash.webservice.data.archive2tape;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** Archive to tape settings of a plan. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ArchiveConfig implements Serializable {
	private static final long serialVersionUID = 255921066L;
	private ArchiveSource source;

	public ArchiveSource getSource() {
		return source;
	}

	public void setSource(ArchiveSource source) {
		this.source = source;
	}
}
