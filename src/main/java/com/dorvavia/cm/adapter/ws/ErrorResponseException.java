/*
 * Checked exception pairing an ErrorResponse body with the HTTP status to send it under;
 * ErrorResponseExceptionMapper turns it into a response.
 */
package com.dorvavia.cm.adapter.ws;

import com.dorvavia.service.cm.api.CMSException;

public class ErrorResponseException extends Exception {
	private static final long serialVersionUID = -343342467869725258L;

	private final ErrorResponse _errorResponse;

	/**
	 * Separate from the ErrorResponse's own statusCode, which is the application code carried in
	 * the body.
	 */
	private final int _httpStatusCode;

	public ErrorResponseException(ErrorResponse errorResponse, int httpStatusCode)
	{
		_errorResponse = errorResponse;
		_httpStatusCode = httpStatusCode;
	}

	/**
	 * Copies the CMSException's status code and message into the body.
	 */
	public ErrorResponseException(CMSException e, int httpStatusCode)
	{
		this(new ErrorResponse(e.getStatusCode(), e.getMessage()), httpStatusCode);
	}

	public ErrorResponseException(String message, int statusCode, int httpStatusCode)
	{
		this(new ErrorResponse(statusCode, message), httpStatusCode);
	}

	public ErrorResponse getErrorResponse()
	{
		return _errorResponse;
	}

	public int getHttpStatusCode() {
		return _httpStatusCode;
	}
}
