/*
 * Registers a service provider in Spring under an interface type: getObject returns the configured
 * target, and getObjectType resolves targetClass by name.
 */
package com.melvavio.scube.client;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.util.ClassUtils;

/**
 * scube服务代理: 以服务接口名(targetClass)登记服务，产生的对象为服务提供方(target)
 */
public class ScubeClientProxy implements FactoryBean<Object> {

	// 服务接口名
	private String targetClass;
	// 服务提供方
	private Object target;

	@Override
	public Object getObject() {
		return target;
	}

	@Override
	public Class<?> getObjectType() {
		// Returns null while targetClass is unset, which Spring reads as a type not yet known; an
		// unknown class name throws.
		return targetClass == null ? null : ClassUtils.resolveClassName(targetClass, getClass().getClassLoader());
	}

	public String getTargetClass() {
		return targetClass;
	}

	public void setTargetClass(String targetClass) {
		this.targetClass = targetClass;
	}

	public void setTarget(Object target) {
		this.target = target;
	}
}
