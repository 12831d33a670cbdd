/*
 * Maps an exception from request handling to an HTTP status and passes it, together with the
 * exception's message, to a ResponseErrorHandler that writes the response. Known types map to 400,
 * 404, 406, 412, 415 or 405. Anything else is logged as severe and sent as 500. Exceptions thrown
 * while writing the response are logged at warning level and not passed on to the caller.
 */
package com.dorvavia.cm.webservice.exceptionhandler;

import com.dorvavia.cm.servlet.impl.PreconditionFailedException;
import com.dorvavia.cm.webservice.ResponseErrorHandler;
import com.dorvavia.cm.webservice.action.BadRequestException;
import com.dorvavia.cm.webservice.action.MalformedPathException;
import com.dorvavia.cm.webservice.action.ResourceNotFoundException;
import com.dorvavia.cm.webservice.action.UnsupportedMediaTypeException;
import com.dorvavia.cm.webservice.exception.NotAcceptableException;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExceptionHandlerStandardException implements ExceptionHandler {

    private static final Logger LOG = LogUtil.getLog();
    private final ResponseErrorHandler responseErrorHandler;

    public ExceptionHandlerStandardException(ResponseErrorHandler responseErrorHandler) {
        this.responseErrorHandler = responseErrorHandler;
    }

    @Override
    public void handleException(Exception exception, HttpServletRequest request, HttpServletResponse response) {
        // The message may be null; it is passed on as is.
        String message = exception.getMessage();

        try {
            // Checks run in order and the first instanceof match wins, so a type that matches
            // several branches gets the status of the earliest one.
            if (exception instanceof MalformedPathException) {
                responseErrorHandler.handleError(response, HttpServletResponse.SC_BAD_REQUEST, message, exception);
            } else if (exception instanceof ResourceNotFoundException) {
                responseErrorHandler.handleError(response, HttpServletResponse.SC_NOT_FOUND, message, exception);
            } else if (exception instanceof NotAcceptableException) {
                responseErrorHandler.handleError(response, HttpServletResponse.SC_NOT_ACCEPTABLE, message, exception);
            } else if (exception instanceof BadRequestException) {
                responseErrorHandler.handleError(response, HttpServletResponse.SC_BAD_REQUEST, message, exception);
            } else if (exception instanceof IllegalArgumentException) {
                responseErrorHandler.handleError(response, HttpServletResponse.SC_BAD_REQUEST, message, exception);
            } else if (exception instanceof PreconditionFailedException) {
                responseErrorHandler.handleError(response, HttpServletResponse.SC_PRECONDITION_FAILED, message, exception);
            } else if (exception instanceof UnsupportedMediaTypeException) {
                responseErrorHandler.handleError(response, HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, message, exception);
            } else if (exception instanceof MethodNotAllowedException) {
                // The Allow header is set before handleError writes the response, so it goes out
                // with the 405; its value is whatever getAllowedMethods returns.
                response.setHeader("Allow", ((MethodNotAllowedException) exception).getAllowedMethods());
                responseErrorHandler.handleError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, message, exception);
            } else {
                // Only unmapped exceptions are logged here; mapped ones are passed to the error
                // handler without a log entry.
                LOG.log(Level.SEVERE, "Error while processing webservice request: " + message, exception);
                responseErrorHandler.handleError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message, exception);
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Error while processing request", e);
        }
    }

}
