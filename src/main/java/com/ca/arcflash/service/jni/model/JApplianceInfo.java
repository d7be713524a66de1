/*
 * Plain bean holding a boolean flag, a model string and a detail string, set through setters
 * without checks.
 */
package com.ca.arcflash.service.jni.model;

/** Appliance facts read by the native side. */
public class JApplianceInfo {
	/**
	 * false until set.
	 */
	private boolean flag;
	private String model;
	private String detail;

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

}
