/*
 * Plain mutable bean carrying a single path string; it has no JAXB annotations and does not
 * implement Serializable.
 */
package com.ca.arcflash.jni.common;

/** Catalog job script folder returned by the native queryJobQueue. */
public class JCatalogJobScriptInfo {
	private String catalogScriptPath;

	public String getCatalogScriptPath() {
		return catalogScriptPath;
	}

	public void setCatalogScriptPath(String catalogScriptPath) {
		this.catalogScriptPath = catalogScriptPath;
	}

}
