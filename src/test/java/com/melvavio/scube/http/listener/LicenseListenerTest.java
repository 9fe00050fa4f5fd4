/*
 * Checks that the licence listener stops startup with a ScubeFrameworkException: the message
 * reports Invalid when the config loads but the licence is refused, and ERROR when the config file
 * is missing.
 */
package com.melvavio.scube.http.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.melvavio.scube.exception.ScubeFrameworkException;

import java.io.File;

import javax.servlet.ServletContextEvent;

import org.junit.Test;
import org.springframework.mock.web.MockServletContext;

public class LicenseListenerTest {

	private String start(File config) {
		MockServletContext context = new MockServletContext();
		// Given as a file: URL through the servlet context's init parameters.
		context.addInitParameter("configFilePath", "file:" + config.getAbsolutePath());
		return assertThrows(ScubeFrameworkException.class,
				() -> new LicenseListener().contextInitialized(new ServletContextEvent(context))).getMessage();
	}

	@Test
	public void refusesWithConfig() {
		assertEquals("Verify Application License: Invalid", start(new File("src/test/resources/test-config.properties")));
	}

	@Test
	public void failsWithoutConfig() {
		assertEquals("Verify Application License: ERROR", start(new File("target/no-such-config.properties")));
	}
}
