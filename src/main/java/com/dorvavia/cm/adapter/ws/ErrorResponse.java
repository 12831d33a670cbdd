/*
 * JAXB entity for an error element carrying an application status code and a message, which can be
 * turned back into a CMS exception.
 */
package com.dorvavia.cm.adapter.ws;

import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.service.cm.api.StatusCode;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Class intended as entity for HTTP error responses.
 */
@XmlRootElement(name = "error")
public class ErrorResponse {
    @XmlElement
    public int statusCode;

    @XmlElement
    public String message;

    /**
     * JAXB needs the no-argument constructor to unmarshal responses.
     */
    public ErrorResponse() {
    }

    public ErrorResponse(int status, String message) {
        this.statusCode = status;
        this.message = message;
    }

    /**
     * Translate this error response to an exception.
     */
    public CMSServerException exception() {
        // Codes that StatusCode classifies as unavailability become
        // CMSServiceUnavailableException; all others become a plain CMSServerException.
        if (StatusCode.isUnavailableException(statusCode)) {
            return new CMSServiceUnavailableException(statusCode, message);
        } else {
            return new CMSServerException(statusCode, message);
        }
    }

    @Override
    public String toString() {
        return "ErrorResponse [status=" + statusCode + ", message=" + message + "]";
    }
}
