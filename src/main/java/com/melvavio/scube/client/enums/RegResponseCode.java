/*
 * Result codes that a scube response or exception carries; SUCCESS marks a normal return.
 */
package com.melvavio.scube.client.enums;

/**
 * 调用结果码
 */
public enum RegResponseCode {
	SUCCESS,
	EXCEPTION,
	BIZ_EXCEPTION,
	SERVICE_EXCEPTION,
	TRANSPORT_EXCEPTION,
	FRAMEWORK_EXCEPTION
}
