/*
 * Signals a call that did not finish within its timeout; code TRANSPORT_EXCEPTION, with no cause.
 */
package com.melvavio.scube.exception;

import com.melvavio.scube.client.enums.RegResponseCode;

public class ScubeTransportException extends ScubeAbstractException {

	private static final long serialVersionUID = 1L;

	public ScubeTransportException(String message) {
		super(RegResponseCode.TRANSPORT_EXCEPTION, message, null);
	}
}
