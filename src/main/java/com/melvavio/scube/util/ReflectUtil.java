/*
 * Looks up a public method by class and method name, and calls it on a bean with arguments parsed
 * from JSON.
 */
package com.melvavio.scube.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

/**
 * 反射调用工具
 */
public class ReflectUtil {

	/**
	 * 按名称查找类的公有方法
	 */
	public static Method lookupMethod(String className, String methodName) throws ClassNotFoundException,
			NoSuchMethodException {
		// getMethods includes inherited public methods; with overloads, the first match in the
		// array wins, and that order is not fixed.
		for (Method method : Class.forName(className).getMethods()) {
			if (method.getName().equals(methodName)) {
				return method;
			}
		}
		throw new NoSuchMethodException(className + "." + methodName);
	}

	/**
	 * 调用bean的方法: 一个参数时整个JSON文本为该参数，多个参数时JSON数组的每个元素依次为一个参数
	 */
	public static Object getInvokeMethodReturn(String interfaceName, String methodName, Object bean, String json)
			throws Exception {
		Method method = lookupMethod(interfaceName, methodName);
		Type[] types = method.getGenericParameterTypes();
		Object[] args = new Object[types.length];
		// Example: one(Map) with {"age":30} gets a Map, and several(String,int) with ["张三",30]
		// gets "张三" and 30. With no parameters the JSON is ignored.
		if (types.length == 1) {
			args[0] = JSON.parseObject(json, types[0]);
		} else if (types.length > 1) {
			JSONArray array = JSON.parseArray(json);
			for (int i = 0; i < types.length; i++) {
				args[i] = array.getObject(i, types[i]);
			}
		}
		// Exceptions thrown by the method come wrapped in InvocationTargetException.
		return method.invoke(bean, args);
	}
}
