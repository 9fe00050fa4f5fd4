/*
 * Checks how ReflectUtil turns JSON into method arguments for one parameter and for several.
 */
package com.melvavio.scube.util;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class ReflectUtilTest {

	public static class Target {
		public Object one(Map<String, Integer> condition) {
			return condition.get("age") + 1;
		}

		public String several(String name, int age) {
			return name + age;
		}
	}

	@Test
	public void turnsJsonIntoArguments() throws Exception {
		String className = Target.class.getName();
		// The whole object becomes the Map argument, so age 30 returns 31; the array's elements
		// fill name and age in turn.
		assertEquals(31, ReflectUtil.getInvokeMethodReturn(className, "one", new Target(), "{\"age\":30}"));
		assertEquals("张三30", ReflectUtil.getInvokeMethodReturn(className, "several", new Target(), "[\"张三\",30]"));
	}
}
