/*
 * Converts Jersey's WebApplicationExceptions into ErrorResponse entities in the client's requested
 * format while keeping the original HTTP status. The injected servlet and request objects are
 * combined into ContextParams to choose the media type; if that fails, the framework's own
 * response is returned unchanged.
 */
package com.dorvavia.data.common;

import com.dorvavia.data.service.ContextParams;
import com.dorvavia.data.service.ErrorResponse;
import com.dorvavia.data.service.ErrorResponseException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * ExceptionMapper that ensures that Jersey internal exceptions also return a
 * proper XML or JSON response.
 */
@Provider
public class JerseyInternalExceptionMapper implements
        ExceptionMapper<WebApplicationException>
{
    @Context
    private ServletContext sc;

    @Context
    private HttpHeaders headers;

    @Context
    private UriInfo uriInfo;
    
    @Context
    ServletConfig servletConfig;

    public JerseyInternalExceptionMapper()
    {
    }

    public Response toResponse(WebApplicationException e)
    {
        ContextParams contextParams;
        
        MediaType responseType;

        try {
            // Building ContextParams or resolving its response type may throw
            // ErrorResponseException; without a media type the entity cannot be rendered, so the
            // exception's own response is the fallback.
            contextParams = new ContextParams(sc, servletConfig, headers, uriInfo);
            
            responseType = contextParams.responseType();
        } catch (ErrorResponseException e1) {
            return e.getResponse();            
        }
        
        ErrorResponse entity;
        
        // For example, a wrong HTTP method on a valid path gives 405 and a message naming the
        // path; other statuses reuse the exception message, both with error code 40000.
        if (e.getResponse().getStatus() == 405) {
            entity = new ErrorResponse(40000, 
                    "Invalid HTTP method for path " + uriInfo.getPath());
        } else {
            entity = new ErrorResponse(40000, e.getMessage());
        }
        
        ResponseBuilder builder = Response.status(e.getResponse().getStatus()).entity(
                entity).type(responseType);

        return builder.build();
    }
}
