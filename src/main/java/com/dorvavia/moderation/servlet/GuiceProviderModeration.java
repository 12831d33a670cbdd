/*
 * Lets Jersey fill Guice @Inject points from one Guice injector. The constructor fetches the CM
 * client and the internal Solr search client from the web application's components and builds the
 * injector from them once. getInjectable then gives Jersey, for each target class, an Injectable
 * that asks the shared injector for an instance.
 */
package com.dorvavia.moderation.servlet;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.dorvavia.application.Application;
import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.search.solr.PostFilteredSearchClient;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.lang.reflect.Type;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

@Provider
public class GuiceProviderModeration implements InjectableProvider<Inject, Type> {
	
	private CmClient _cmClient;
    private PostFilteredSearchClient _solrSearchClient;
	
	private Injector _injector;
	
	public GuiceProviderModeration(@Context ServletContext servletContext)
    {
        Application app = ApplicationServletUtil.getApplication(servletContext);
        _cmClient = (CmClient) app.getApplicationComponent("cm_client");
        _solrSearchClient = (PostFilteredSearchClient) app.getApplicationComponent("search_solrClientInternal");

        _injector = Guice.createInjector(new ModerationServerModule(_cmClient, _solrSearchClient));
    }

	public ComponentScope getScope() {
		return ComponentScope.Singleton;
	}

	public Injectable<?> getInjectable(ComponentContext ic, Inject annotation,
			final Type targetType) {

		// Only plain classes are served; parameterized or other generic types get null, which
		// means this provider does not inject them.
		if (!(targetType instanceof Class))
			return null;

		return new Injectable<Object>() {
			public Object getValue() {
				// The instance is resolved on each getValue call, not when the Injectable is
				// created, so each call follows the binding scopes set in the injector.
				return _injector.getInstance((Class<?>) targetType);
			}
		};
	}
}
