package com.dorvavia.data.service;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.ws.rs.core.MediaType;

/**
 * Ensure that a response of the correct type is returned when an error occurs.
 * The exception holds the preferred return type, the error response and the
 * proper HTTP status code.
 */
@PublicApi
public class ErrorResponseException extends Exception {
    /**
     * The media type the error body is written in.
     */
    private final MediaType _type;
    private final ErrorResponse _errorResponse;
    /**
     * The HTTP status sent, kept apart from the API code inside the error body.
     */
    private final int _httpStatusCode;

    public ErrorResponseException(MediaType contentType, ErrorResponse errorResponse, int httpStatusCode) {
        this._type = contentType;
        _errorResponse = errorResponse;
        _httpStatusCode = httpStatusCode;
    }

    /**
     * statusCode goes into the body and httpStatusCode onto the response, for example 412_00 in
     * the body with HTTP 412.
     */
    public ErrorResponseException(MediaType type, String message, int statusCode, int httpStatusCode) {
        this(type, new ErrorResponse(statusCode, message), httpStatusCode);
    }

    public ErrorResponse getErrorResponse() {
        return _errorResponse;
    }

    public int getHttpStatusCode() {
        return _httpStatusCode;
    }

    public MediaType getContentType() {
        return _type;
    }
}
