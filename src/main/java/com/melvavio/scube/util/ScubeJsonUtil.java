/*
 * Serializes ScubeResponse objects to JSON text with fastjson.
 */
package com.melvavio.scube.util;

import com.alibaba.fastjson.JSON;
import com.melvavio.scube.client.model.ScubeResponse;

/**
 * scube响应的JSON转换
 */
public class ScubeJsonUtil {

	public static String handler(ScubeResponse response) {
		return JSON.toJSONString(response);
	}

	/**
	 * value 写为服务返回结果的JSON文本
	 */
	public static String handlerWithValue(ScubeResponse response) {
		// Replaces value with its own JSON text, so clients get a string they must parse again;
		// the response passed in is changed.
		response.setValue(getRtnFromObj(null, response.getValue()));
		return handler(response);
	}

	public static String getRtnFromObj(Class<?> clazz, Object obj) {
		return JSON.toJSONString(obj);
	}
}
