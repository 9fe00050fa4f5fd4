/*
 * Spring hands in the context when it creates this bean, and the static getBean reads it from a
 * shared field, so lookups work only after that.
 */
package com.melvavio.scube.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 从Spring上下文取bean
 */
public class BeanHelper implements ApplicationContextAware {

	private static ApplicationContext ctx;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		ctx = applicationContext;
	}

	public static Object getBean(String name) {
		return ctx.getBean(name);
	}
}
