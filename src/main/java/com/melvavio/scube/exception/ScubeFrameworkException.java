/*
 * Failure of the framework itself, such as a refused startup licence check; code
 * FRAMEWORK_EXCEPTION, with no cause.
 */
package com.melvavio.scube.exception;

import com.melvavio.scube.client.enums.RegResponseCode;

public class ScubeFrameworkException extends ScubeAbstractException {

	private static final long serialVersionUID = 1L;

	public ScubeFrameworkException(String message) {
		super(RegResponseCode.FRAMEWORK_EXCEPTION, message, null);
	}
}
