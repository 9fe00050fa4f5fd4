/*
 * Wraps any other failure of a service call and keeps the original cause; code SERVICE_EXCEPTION.
 */
package com.melvavio.scube.exception;

import com.melvavio.scube.client.enums.RegResponseCode;

public class ScubeServiceException extends ScubeAbstractException {

	private static final long serialVersionUID = 1L;

	public ScubeServiceException(String message, Throwable cause) {
		super(RegResponseCode.SERVICE_EXCEPTION, message, cause);
	}
}
