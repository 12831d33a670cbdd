/*
 * Abstract Jersey servlet container that ignores servlet properties and configuration and builds
 * its resource configuration from a fixed class list. Both getDefaultResourceConfig overloads
 * delegate to one private method, which wraps getResourceClasses in a ClassNamesResourceConfig.
 * That list holds five exception mappers plus the injectable provider class each subclass
 * supplies.
 */
package com.dorvavia.cm.webservice.servlet;

import com.dorvavia.cm.webservice.service.exception.mapping.ClassCastExceptionMapper;
import com.dorvavia.cm.webservice.service.exception.mapping.IllegalArgumentMapper;
import com.dorvavia.cm.webservice.service.exception.mapping.PreconditionFailedExceptionMapper;
import com.dorvavia.cm.webservice.service.exception.mapping.UnknownAttributeExceptionMapper;
import com.dorvavia.cm.webservice.service.exception.mapping.WebServiceExceptionMapper;
import com.sun.jersey.api.core.ClassNamesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import com.sun.jersey.spi.container.servlet.WebConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.ws.rs.core.Application;

public abstract class WebServiceServletContainerBase extends
        ServletContainer {

    private static final long serialVersionUID = -7403232436308024162L;
    
    public WebServiceServletContainerBase() {
        super();
    }

    public WebServiceServletContainerBase(
            Class<? extends Application> appClass) {
        super(appClass);
    }

    public WebServiceServletContainerBase(Application app) {
        super(app);
    }

    /**
     * The ServletConfig and WebConfig variants both discard props and configuration, so init
     * parameters do not change which classes are registered.
     */
    protected ResourceConfig getDefaultResourceConfig(
            Map<String, Object> props, ServletConfig servletConfig)
            throws ServletException {
        return getDefaultResourceConfig();
    }

    private ResourceConfig getDefaultResourceConfig() {
        return new ClassNamesResourceConfig(getResourceClasses()
                .toArray(new Class[0]));
    }

    /**
     * Builds a fresh list on every call, so an override can call super and append its own resource
     * classes.
     */
    protected List<Class<? extends Object>> getResourceClasses() {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        // exception mappers
        classes.add(ClassCastExceptionMapper.class);
        classes.add(IllegalArgumentMapper.class);
        classes.add(PreconditionFailedExceptionMapper.class);
        classes.add(UnknownAttributeExceptionMapper.class);
        classes.add(WebServiceExceptionMapper.class);

        classes.add(getInjectableProvider());
        // The double cast only widens the generic type to match the return signature.
        return (List<Class<? extends Object>>) (List<?>) classes;
    }

    /**
     * The returned class is registered alongside the mappers, for example an InjectableProvider
     * such as GuiceJerseyProvider.
     */
    protected abstract Class<?> getInjectableProvider();

    protected ResourceConfig getDefaultResourceConfig(
            Map<String, Object> props, WebConfig wc) throws ServletException {

        return getDefaultResourceConfig();
    }
}
