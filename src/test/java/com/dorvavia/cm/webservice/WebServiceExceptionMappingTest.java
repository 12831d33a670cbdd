/*
 * Checks the HTTP status each web service gives its exceptions. For the content XML service, a
 * table of exception and expected status drives ExceptionHandlerStandardException. The handler
 * must pass each exception to ResponseErrorHandler.handleError with the same response and that
 * status. The JAX-RS exception mappers are called directly, and the status and Content-Type of the
 * Response they build are read.
 */
package com.dorvavia.cm.webservice;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.same;
import static org.mockito.Mockito.verify;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;

import com.dorvavia.cm.servlet.impl.PreconditionFailedException;
import com.dorvavia.cm.webservice.action.BadRequestException;
import com.dorvavia.cm.webservice.action.MalformedPathException;
import com.dorvavia.cm.webservice.action.ResourceNotFoundException;
import com.dorvavia.cm.webservice.action.UnsupportedMediaTypeException;
import com.dorvavia.cm.webservice.exception.NotAcceptableException;
import com.dorvavia.cm.webservice.exception.NotFoundException;
import com.dorvavia.cm.webservice.exception.PermissionDeniedException;
import com.dorvavia.cm.webservice.exceptionhandler.ExceptionHandlerStandardException;
import com.dorvavia.cm.webservice.exceptionhandler.MethodNotAllowedException;
import com.dorvavia.cm.webservice.service.exception.mapping.WebServiceExceptionMapper;
import com.dorvavia.data.common.ErrorResponseExceptionMapper;
import com.dorvavia.data.service.ErrorResponseException;
import com.dorvavia.moderation.webservice.exception.ModerationWebServiceException;
import com.dorvavia.moderation.webservice.exception.ModerationWebServiceExceptionMapper;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import junit.framework.TestCase;

/**
 * Each web service's exceptions and the HTTP status they are answered with.
 */
public class WebServiceExceptionMappingTest extends TestCase
{
    public void testTheContentXmlWebServiceAnswersEachExceptionWithItsStatus() throws Exception
    {
        // Each row pairs an exception with its expected status. MalformedPathException,
        // BadRequestException and IllegalArgumentException all share 400. IllegalStateException
        // has no status of its own and is expected to fall through to 500.
        Object[][] cases = {
            { new MalformedPathException("path"), 400 },
            { new ResourceNotFoundException("missing"), 404 },
            { new NotAcceptableException("type"), 406 },
            { new BadRequestException("bad"), 400 },
            { new IllegalArgumentException("argument"), 400 },
            { new PreconditionFailedException("etag"), 412 },
            { new UnsupportedMediaTypeException("media"), 415 },
            { new MethodNotAllowedException("method", "GET, POST"), 405 },
            { new IllegalStateException("other"), 500 },
        };
        for (Object[] c : cases) {
            // New mocks for every row keep each verify, including the Allow header check, limited
            // to the calls made for that row alone.
            ResponseErrorHandler errorHandler = mock(ResponseErrorHandler.class);
            HttpServletResponse response = mock(HttpServletResponse.class);
            Exception exception = (Exception) c[0];
            // The second argument is passed as null, so the handler must map these exceptions
            // without it.
            new ExceptionHandlerStandardException(errorHandler).handleException(exception, null, response);
            // The message is matched with anyString, so only the response, the status and the very
            // same exception instance are pinned down.
            verify(errorHandler).handleError(same(response), eq(((Integer) c[1]).intValue()), anyString(), same(exception));
            // A 405 must also list the allowed methods in an Allow header, copied from the
            // exception's second constructor argument.
            if (exception instanceof MethodNotAllowedException) {
                verify(response).setHeader("Allow", "GET, POST");
            }
        }
    }

    public void testTheJerseyServicesMapTheirExceptionsToTheStatusTheyCarry() throws Exception
    {
        // Each mapper uses the status its exception carries. NotFoundException gives 404 and
        // PermissionDeniedException 403. The moderation exception gives whatever Response.Status
        // it was built with, so CONFLICT becomes 409.
        assertEquals(404, new WebServiceExceptionMapper().toResponse(new NotFoundException("gone")).getStatus());
        assertEquals(403, new WebServiceExceptionMapper().toResponse(new PermissionDeniedException("no")).getStatus());
        assertEquals(409, new ModerationWebServiceExceptionMapper().toResponse(new ModerationWebServiceException(
            Response.Status.CONFLICT, "p.contentUpdateConflict", "changed", "1.2")).getStatus());

        // The last constructor argument, 403, becomes the response status, and the media type
        // given first becomes the Content-Type.
        Response json = new ErrorResponseExceptionMapper().toResponse(
            new ErrorResponseException(MediaType.APPLICATION_JSON_TYPE, "denied", 40300, 403));
        assertEquals(403, json.getStatus());
        assertTrue(json.getMetadata().getFirst("Content-Type").toString().startsWith("application/json"));
        // With a null media type the mapper falls back to XML. startsWith allows a charset
        // parameter after the type.
        assertTrue(new ErrorResponseExceptionMapper().toResponse(new ErrorResponseException(null, "bad", 40000, 400))
            .getMetadata().getFirst("Content-Type").toString().startsWith("application/xml"));
    }
}
