/*
 * Carries one int cloud type code, bound to XML as a field. It reads 0 until set, and the meaning
 * of each code is not defined here.
 */
package com.ca.arcflash.webservice.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** The cloud this server runs in, by cloud type. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServerCloudInfo implements Serializable {
	private static final long serialVersionUID = 571391469L;
	private int cloudType;

	public int getCloudType() {
		return cloudType;
	}

	public void setCloudType(int cloudType) {
		this.cloudType = cloudType;
	}
}
