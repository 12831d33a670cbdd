/*
 * Lets Jersey fill fields marked with Guice's @Inject from a Guice injector that is built once in
 * the constructor. The constructor collects the CM client and the Solr client from the
 * application, the text-mining client from the servlet context, and the access-check flag from the
 * servlet init parameters, then passes them to MetadataServiceModule. getInjectable picks a lookup
 * key per injection point, and each Injectable resolves its instance lazily through the shared
 * injector whenever Jersey asks for the value.
 */
package com.dorvavia.metadata.service;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.InternalApplicationUtil;
import com.dorvavia.search.solr.SolrSearchClient;
import com.dorvavia.textmining.TextMiningClient;
import com.dorvavia.textmining.TextMiningClientInContext;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

@Provider
public class GuiceProviderMetadataService implements InjectableProvider<Inject, Type> {
    private Injector injector;

    public GuiceProviderMetadataService(@Context ServletContext sc, @Context ServletConfig servletConfig) {
        CmClient cmClient;
        SolrSearchClient solrClient;

        try {
            cmClient = InternalApplicationUtil.getCmClient(sc);
            // The component registered under this name is assumed to be a SolrSearchClient; any
            // other type fails here with a ClassCastException.
            solrClient = (SolrSearchClient) InternalApplicationUtil.getPafApplicationComponent(sc, "search_solrClientPublic");
        } catch (ApplicationException e) {
            // Failing construction keeps the service from starting without its CM and Solr
            // clients.
            throw new RuntimeException(e);
        }

        // Only the exact string "true" enables checks; a missing parameter (null) or "TRUE" leaves
        // them off.
        boolean requireAccessChecks = "true".equals(servletConfig.getInitParameter("requireAuthentication"));
        TextMiningClientInContext textMiningClientInContext = new TextMiningClientInContext();
        // Reads the text-mining client kept in the servlet context, which MetadataContextListener
        // sets up when the context starts.
        TextMiningClient textMiningClient = textMiningClientInContext.getFromServletContext(sc);

        injector = Guice.createInjector(new MetadataServiceModule(cmClient, textMiningClient, solrClient, requireAccessChecks));
    }

    @Override
    public Injectable<?> getInjectable(ComponentContext componentContext, Inject injectAnnotation, final Type targetType) {
        // Generic or other non-Class types are declined with null, leaving them to other
        // providers.
        if(!(targetType instanceof Class)) {
            return null;
        }

        // The first @Named annotation decides the key, so a field such as @Named("requireAuth")
        // boolean resolves to the constant bound under that name rather than to any boolean.
        for (Annotation annotation : componentContext.getAnnotations()) {
            if(annotation instanceof com.google.inject.name.Named) {
                final Key<?> key = Key.get(targetType, annotation);

                if (annotation instanceof com.google.inject.name.Named) {
                    return new Injectable<Object>() {
                        public Object getValue() {
                            return injector.getInstance(key);
                        }
                    };
                }
            }
        }

        // Without @Named, the instance is looked up by its raw class alone.
        return new Injectable<Object>() {
            public Object getValue() {
                return injector.getInstance((Class) targetType);
            }
        };

    }

    @Override
    public ComponentScope getScope() {
        return ComponentScope.Singleton;
    }
}
