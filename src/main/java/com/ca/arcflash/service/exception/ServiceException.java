/*
 * Checked exception that carries an error code and optional message arguments; the code doubles as
 * the message unless a separate message is given.
 */
package com.ca.arcflash.service.exception;

/**
 * A service failure with its error code (a FlashServiceErrorCode value) and the arguments of
 * the code's message. Thrown through the SOAP endpoints as a fault, so it has a String
 * constructor and setters for its properties.
 */
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;
	private String errorCode;
	/**
	 * Null unless set through the array constructor or the setter.
	 */
	private Object[] multipleArguments;

	/**
	 * The code is also used as the exception message.
	 */
	public ServiceException(String errorCode) {
		super(errorCode);
		this.errorCode = errorCode;
	}

	public ServiceException(String errorCode, Object[] arguments) {
		super(errorCode);
		this.errorCode = errorCode;
		this.multipleArguments = arguments;
	}

	/**
	 * With two strings, the first is the message and the second the code, as in new
	 * ServiceException("No console proxy is set", "EdgeConnectError").
	 */
	public ServiceException(String message, String errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public Object[] getMultipleArguments() {
		return multipleArguments;
	}

	public void setMultipleArguments(Object[] multipleArguments) {
		this.multipleArguments = multipleArguments;
	}
}
