/*
 * Exercises the JSON gateway: a path such as /userService_add calls that service method with the
 * data parameter, and each answer carries a result code, a message and a value.
 */
package com.melvavio.sample.website.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class HttpControllerTest extends AbstractControllerTest {

	@Test
	public void addedUsersAreQueriedByCondition() throws Exception {
		assertEquals("SUCCESS", JSON.parseObject(call("/userService_add", "{\"name\":\"张三\",\"age\":30}"))
				.getString("regResponseCode"));
		call("/userService_add", "{\"name\":\"李四\",\"age\":40}");

		JSONObject answer = JSON.parseObject(call("/userService_query", "{\"name\":\"张三\"}"));
		assertEquals("SUCCESS", answer.getString("regResponseCode"));
		// value is itself JSON text of the returned page, so it is parsed a second time.
		JSONArray records = JSON.parseObject(answer.getString("value")).getJSONArray("records");
		assertEquals(1, records.size());
		assertEquals("张三", records.getJSONObject(0).getString("name"));
		assertEquals(30, records.getJSONObject(0).getIntValue("age"));
	}

	@Test
	public void unknownServiceOrMethodAnswersErrorJson() throws Exception {
		// An unknown bean name fails the bean lookup and comes back as SERVICE_EXCEPTION naming
		// the service.
		JSONObject answer = JSON.parseObject(call("/noSuch_query", "{}"));
		assertEquals("SERVICE_EXCEPTION", answer.getString("regResponseCode"));
		assertTrue(answer.getString("regMessage").contains("noSuch"));

		// An unknown method name fails the method lookup; the message names the method.
		answer = JSON.parseObject(call("/userService_remove", "{}"));
		assertEquals("SERVICE_EXCEPTION", answer.getString("regResponseCode"));
		assertTrue(answer.getString("regMessage").contains("remove"));
	}

	@Test
	public void optionsAnswersNothing() throws Exception {
		// An OPTIONS request is answered with an empty body.
		assertEquals("", mvc.perform(options("/userService_query")).andReturn().getResponse().getContentAsString());
	}
}
