/*
 * Servlet listener that stops the web application from starting unless its license verifies. On
 * startup it reads the configFilePath init parameter and loads that properties file. It then
 * passes the license.path and license.pid values to VerifyLicense. A false result or any error
 * ends in a ScubeFrameworkException thrown out of contextInitialized. validate depends on
 * configFilePath being set first.
 */
package com.melvavio.scube.http.listener;

import com.melvavio.license.VerifyLicense;
import com.melvavio.scube.exception.ScubeFrameworkException;

import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public class LicenseListener  implements ServletContextListener{
	private static final Logger logger = LoggerFactory.getLogger(LicenseListener.class);

	private String configFilePath;

	private String licensePathKey ="license.path";

	private String licensePath;

	private String pidKey = "license.pid";

	private String pid;

	public boolean validate() {
		logger.info("Verify Application License");
		boolean valid = false;

		try {
			Properties pros = PropertiesLoaderUtils.loadProperties(new FileSystemResource(configFilePath));
			// A missing key yields null, which is passed on to VerifyLicense unchanged.
			licensePath = (String) pros.get(licensePathKey);
			logger.info("licensePath: {}",licensePath);
			
			pid = (String) pros.get(pidKey);
			logger.info("pid: {}",pid);

			VerifyLicense license = new VerifyLicense();
			license.setLicFilePath(licensePath);
			license.setPid(pid);
			valid = license.verify();
		}catch (Exception e) {
		  logger.error(e.getMessage());
		  throw new ScubeFrameworkException("Verify Application License: ERROR");
		}

		return valid;
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		configFilePath = sce.getServletContext().getInitParameter("configFilePath");
		// The first five characters are dropped unchecked, e.g. "file:/apps/config.properties"
		// becomes "/apps/config.properties".
		configFilePath = configFilePath.substring("file:".length());
		logger.info("configFilePath: {}",configFilePath);
		try {
		    if (!validate()) {
		        throw new ScubeFrameworkException("Verify Application License: Invalid");
		    }
		} catch (ScubeFrameworkException e) {
		    throw e;
        }

	}


	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}

	/**
	 * Runs verification outside a container by setting configFilePath directly, already without
	 * the "file:" prefix.
	 */
	public static void main(String [] args){
		LicenseListener license = new LicenseListener();
		license.configFilePath = "/apps/config/scube-app/config.properties";
		System.out.println("Verify Application License:"+license.validate());

	}

}
