/*
 * Serializable JAXB bean holding a list of ArchiveSourceItem; the list is null until set and is
 * stored and returned by reference, not copied.
 */
package com.ca.arcflash.webservice.data.archive2tape;

import java.io.Serializable;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** What a plan archives to tape. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ArchiveSource implements Serializable {
	private static final long serialVersionUID = 250276218L;
	private List<ArchiveSourceItem> sourceItems;

	public List<ArchiveSourceItem> getSourceItems() {
		return sourceItems;
	}

	public void setSourceItems(List<ArchiveSourceItem> sourceItems) {
		this.sourceItems = sourceItems;
	}
}
