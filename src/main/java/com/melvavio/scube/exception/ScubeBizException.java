/*
 * Business-rule failure, such as a file that could not be stored or found; code BIZ_EXCEPTION,
 * with no cause.
 */
package com.melvavio.scube.exception;

import com.melvavio.scube.client.enums.RegResponseCode;

public class ScubeBizException extends ScubeAbstractException {

	private static final long serialVersionUID = 1L;

	public ScubeBizException(String message) {
		super(RegResponseCode.BIZ_EXCEPTION, message, null);
	}
}
