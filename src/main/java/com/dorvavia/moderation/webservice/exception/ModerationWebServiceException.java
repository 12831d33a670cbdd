/*
 * Carries what is needed to answer a failed moderation web service call: an HTTP status, an error
 * key for the client, a message, the id that failed and an optional log level and cause.
 * ModerationWebServiceExceptionMapper reads these through the getters to build the response, and
 * it logs only when a log level is set. Because it is unchecked, it can be thrown from resource
 * code without being declared.
 */
package com.dorvavia.moderation.webservice.exception;

import java.util.logging.Level;

import javax.ws.rs.core.Response;

public class ModerationWebServiceException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Error keys sent to the client in the X-Dorvavia-Error-Key header.
     */
    public static final String BACKEND_NOT_AVALIABLE = "p.backEndNotAvailable";
    public static final String COULD_NOT_PARSE_ID = "p.couldNotParseId";
    public static final String COULD_NOT_PARSE_STATE = "p.couldNotParseState";

    public static final String CONTENT_NOT_FOUND = "p.contentNotFound";

    public static final String COULD_NOT_UPDATE_CONTENT = "p.couldNotUpdateContent";

    public static final String CONTENT_UPDATE_CONFLICT = "p.contentUpdateConflict";

    public static final String MODERATION_NOT_ALLOWED = "p.moderationNotAllowed";


    private final String _errorKey;
    /**
     * Null means the mapper answers the request without writing any log entry.
     */
    private final Level _logLevel;
    private final Response.Status _responseCode;
    private final String _failedId;

    public ModerationWebServiceException(Response.Status responseCode, String errorKey, String message, String failedId)
    {
        // The short form passes null for both log level and cause, so exceptions built this way
        // are never logged by the mapper.
        this(responseCode, errorKey, message, failedId, null, null);
    }

    public ModerationWebServiceException(Response.Status responseCode, String errorKey, String message, String failedId, Level logLevel, Throwable cause)
    {
        super(message, cause);
        this._responseCode = responseCode;
        this._errorKey = errorKey;
        this._failedId = failedId;
        this._logLevel = logLevel;
    }

    public Level getLogLevel()
    {
        return _logLevel;
    }

    @Override
    public String toString()
    {
        // The failed id is left out of this text; it reaches the client only through the response
        // body.
        return String.format("Web service error, responseCode='%s', errorKey='%s' message='%s'.", _responseCode, _errorKey, getMessage());
    }

    public Response.Status getResponseCode()
    {
        return _responseCode;
    }

    public String getErrorKey()
    {
        return _errorKey;
    }

    public String getFailedId()
    {
        return _failedId;
    }
}
