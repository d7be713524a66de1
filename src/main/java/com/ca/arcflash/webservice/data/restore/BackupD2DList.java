/*
 * Wraps the node records so they can be written and read as one XML document with a root element.
 * The getter hands out the list itself, so changes made through it change this object, and an
 * unset list stays null.
 */
package com.ca.arcflash.webservice.data.restore;

import java.io.Serializable;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** The nodes backed up to this server, as kept in its file. */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupD2DList implements Serializable {
	private static final long serialVersionUID = 974711220L;
	private List<BackupD2D> d2dList;

	public List<BackupD2D> getD2dList() {
		return d2dList;
	}

	public void setD2dList(List<BackupD2D> d2dList) {
		this.d2dList = d2dList;
	}
}
