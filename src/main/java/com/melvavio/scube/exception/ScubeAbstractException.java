/*
 * Unchecked base for scube errors. Each subclass fixes its RegResponseCode at construction, and
 * ScubeClientCaller rethrows these unchanged so the code reaches the caller.
 */
package com.melvavio.scube.exception;

import com.melvavio.scube.client.enums.RegResponseCode;

/**
 * scube异常基类，携带各自的结果码
 */
public abstract class ScubeAbstractException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final RegResponseCode regResponseCode;

	protected ScubeAbstractException(RegResponseCode regResponseCode, String message, Throwable cause) {
		super(message, cause);
		this.regResponseCode = regResponseCode;
	}

	public RegResponseCode getRegResponseCode() {
		return regResponseCode;
	}
}
