/*
 * Jersey injectable provider that supplies a DataApiUtil wherever one is requested with @Context.
 * The container injects the servlet context, servlet config, headers and URI info into its fields.
 * Each call to the returned injectable's getValue builds a new DataApiUtil from those four
 * objects.
 */
package com.dorvavia.data.common;

import com.dorvavia.data.service.DataApiUtil;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.PerRequestTypeInjectableProvider;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

@Provider
public class DataApiUtilProvider extends PerRequestTypeInjectableProvider<Context, DataApiUtil>
{
    @Context
    private ServletContext servletContext;
    
    @Context
    private HttpHeaders httpHeaders;

    @Context
    private UriInfo uriInfo;

    @Context
    private ServletConfig servletConfig;
    
    public DataApiUtilProvider()
    {
        // Passing the type to the superclass makes Jersey consult this provider only for
        // DataApiUtil injection points.
        super(DataApiUtil.class);
    }
    
    @Override
    public Injectable<DataApiUtil> getInjectable(ComponentContext componentContext, Context annotation)
    {
        return new Injectable<DataApiUtil>()
        {
            
            public DataApiUtil getValue()
            {
                return new DataApiUtil(servletContext, servletConfig, httpHeaders, uriInfo);
            }
        };
    }    
}
