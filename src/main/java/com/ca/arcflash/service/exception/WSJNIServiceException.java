/*
 * Subtype that adds no state and offers only the code-only and message-plus-code constructors;
 * callers can catch it apart from other ServiceExceptions.
 */
package com.ca.arcflash.service.exception;

/**
 * A ServiceException raised from a failed native call.
 */
public class WSJNIServiceException extends ServiceException {
	private static final long serialVersionUID = 1L;

	public WSJNIServiceException(String errorCode) {
		super(errorCode);
	}

	public WSJNIServiceException(String message, String errorCode) {
		super(message, errorCode);
	}
}
