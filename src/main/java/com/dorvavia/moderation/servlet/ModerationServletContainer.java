/*
 * Sets up the Jersey servlet with a fixed list of classes: the Guice injection provider, the
 * moderation web service resource, the JSON binding provider and the exception mapper. Servlet
 * init parameters have no effect on which classes are registered.
 */
package com.dorvavia.moderation.servlet;

import com.dorvavia.moderation.webservice.ModerationWebService;
import com.dorvavia.moderation.webservice.exception.ModerationWebServiceExceptionMapper;
import com.sun.jersey.api.core.ClassNamesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import com.sun.jersey.spi.container.servlet.WebConfig;

import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Servlet container for the Moderation Server, registering its resources,
 * providers and the Guice based component injection.
 */
public class ModerationServletContainer extends ServletContainer {

	/**
	 * Both overrides ignore the given properties and config and return the same fixed
	 * configuration.
	 */
	@Override
	protected ResourceConfig getDefaultResourceConfig(Map<String, Object> props, ServletConfig webConfig) throws ServletException {
		return getDefaultResourceConfig();
	}
	
	private ResourceConfig getDefaultResourceConfig(){
		// Only the classes listed here are registered with Jersey, so a new resource or provider
		// must be added to this array before it takes effect.
		return new ClassNamesResourceConfig(
				new Class[] {
				// component injection
				GuiceProviderModeration.class,
				
				// The actual resources
				ModerationWebService.class,
				
				// Serialization bindings
				ModerationJSONProvider.class,
				
				// WebService exception handling
				ModerationWebServiceExceptionMapper.class
				});
	}

	/**
	 * The WebConfig overload returns the same list as the ServletConfig one, so the registered
	 * classes are the same whichever one Jersey calls.
	 */
	@Override
	protected ResourceConfig getDefaultResourceConfig(Map<String, Object> props, WebConfig webConfig) throws ServletException {
		return getDefaultResourceConfig();
	}
}
