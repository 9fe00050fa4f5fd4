/*
 * Carries a call's result code, message and return value back to the client, and optionally the
 * exception behind a failure, which stays out of the JSON.
 */
package com.melvavio.scube.client.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.melvavio.scube.client.enums.RegResponseCode;

/**
 * scube响应
 */
public class ScubeResponse {

	/**
	 * Serialized through its getter as the enum name, such as "SUCCESS", which clients compare as
	 * a string.
	 */
	private RegResponseCode regResponseCode;
	private String regMessage;
	private Object value;
	private Throwable exception;

	/**
	 * Leaves every field null; fill it through the setters.
	 */
	public ScubeResponse() {
	}

	public ScubeResponse(RegResponseCode regResponseCode, String regMessage) {
		this.regResponseCode = regResponseCode;
		this.regMessage = regMessage;
	}

	public RegResponseCode getRegResponseCode() {
		return regResponseCode;
	}

	public void setRegResponseCode(RegResponseCode regResponseCode) {
		this.regResponseCode = regResponseCode;
	}

	public String getRegMessage() {
		return regMessage;
	}

	public void setRegMessage(String regMessage) {
		this.regMessage = regMessage;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	// 异常不写入JSON
	@JSONField(serialize = false)
	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}
}
