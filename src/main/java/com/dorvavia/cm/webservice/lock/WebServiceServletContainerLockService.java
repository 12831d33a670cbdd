/*
 * Servlet container for the lock web service. It registers the lock resource, a set of exception
 * mappers that turn failure types into HTTP responses, and the classes from the base container. It
 * also names the Guice-backed provider that injects the resource's dependencies.
 */
package com.dorvavia.cm.webservice.lock;

import com.dorvavia.cm.webservice.lock.exception.mapping.CMExceptionMapper;
import com.dorvavia.cm.webservice.lock.exception.mapping.CMSConflictExceptionMapper;
import com.dorvavia.cm.webservice.lock.exception.mapping.CMSSecurityExceptionMapper;
import com.dorvavia.cm.webservice.lock.exception.mapping.CMSServerExceptionMapper;
import com.dorvavia.cm.webservice.lock.exception.mapping.CMSServiceUnavailableExceptionMapper;
import com.dorvavia.cm.webservice.lock.exception.mapping.ConflictExceptionMapper;
import com.dorvavia.cm.webservice.lock.exception.mapping.ExceptionMapper;
import com.dorvavia.cm.webservice.lock.exception.mapping.IOExceptionMapper;
import com.dorvavia.cm.webservice.lock.exception.mapping.JsonGenerationExceptionMapper;
import com.dorvavia.cm.webservice.lock.exception.mapping.JsonMappingExceptionMapper;
import com.dorvavia.cm.webservice.lock.exception.mapping.NotFoundExceptionMapper;
import com.dorvavia.cm.webservice.lock.exception.mapping.NumberFormatExceptionMapper;
import com.dorvavia.cm.webservice.lock.exception.mapping.ParseExceptionMapper;
import com.dorvavia.cm.webservice.lock.exception.mapping.QueryParamExceptionMapper;
import com.dorvavia.cm.webservice.servlet.WebServiceServletContainerBase;

import java.util.ArrayList;
import java.util.List;

public class WebServiceServletContainerLockService extends WebServiceServletContainerBase {
    @SuppressWarnings("unchecked")
    @Override
    protected List<Class<? extends Object>> getResourceClasses() {
        // A new list is built on each call; the base class's list is only read.
        List<Class<? extends Object>> resourceClasses = new ArrayList<Class<? extends Object>>();

        resourceClasses.add(LockWebService.class);

        // Mappers cover the failures LockWebService and LockServiceFrontEnd can raise: parsing and
        // number errors, JSON and I/O errors, CM server, security and conflict errors, bad query
        // parameters and not-found.
        resourceClasses.add(ParseExceptionMapper.class);
        resourceClasses.add(NumberFormatExceptionMapper.class);
        resourceClasses.add(JsonMappingExceptionMapper.class);
        resourceClasses.add(JsonGenerationExceptionMapper.class);
        resourceClasses.add(IOExceptionMapper.class);
        resourceClasses.add(CMSServiceUnavailableExceptionMapper.class);
        resourceClasses.add(CMSServerExceptionMapper.class);
        resourceClasses.add(CMSSecurityExceptionMapper.class);
        resourceClasses.add(CMSConflictExceptionMapper.class);
        resourceClasses.add(CMExceptionMapper.class);
        resourceClasses.add(ConflictExceptionMapper.class);
        resourceClasses.add(QueryParamExceptionMapper.class);
        resourceClasses.add(NotFoundExceptionMapper.class);
        resourceClasses.add(ExceptionMapper.class); // Catch-all for unhandled exceptions.

        // The base container's classes are appended after the lock-specific ones.
        resourceClasses.addAll(super.getResourceClasses());

        return resourceClasses;
    }

    @Override
    protected Class<?> getInjectableProvider() {
        // Jersey creates this provider class, and its constructor builds the injector from the
        // servlet context.
        return GuiceProviderLockWebService.class;
    }
}
