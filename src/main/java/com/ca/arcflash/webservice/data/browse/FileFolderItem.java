/*
 * Serializable bean with no fields, only a fixed serialization version; JAXB binds it through
 * field access.
 */
package com.ca.arcflash.webservice.data.browse;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A file or folder listing that the engine returns when browsing a path. */
@XmlAccessorType(XmlAccessType.FIELD)
public class FileFolderItem implements Serializable {
	private static final long serialVersionUID = 2279861989L;
}
