/*
 * Base for controller tests: loads the application's root and MVC Spring contexts as a
 * parent-child pair with a test config file, and drives them through MockMvc. A fresh context
 * after each test method stops the in-memory users and setter changes of one test from reaching
 * the next.
 */
package com.melvavio.sample.website.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * 加载真实的Spring XML: 根上下文为servlet上下文的父上下文
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({ @ContextConfiguration("classpath:applicationContext.xml"),
		@ContextConfiguration("classpath:spring-mvc.xml") })
@TestPropertySource(properties = "configFilePath=classpath:test-config.properties")
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
public abstract class AbstractControllerTest {

	@Autowired
	private WebApplicationContext wac;

	protected MockMvc mvc;

	@Before
	public void setUpMvc() {
		// Rebuilt before each test because each test method gets a new web context.
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
	}

	// Posts data as a form parameter and decodes the body as UTF-8 so Chinese text compares
	// correctly.
	protected String call(String path, String data) throws Exception {
		return mvc.perform(post(path).param("data", data)).andReturn().getResponse()
				.getContentAsString(StandardCharsets.UTF_8);
	}
}
