/*
 * Error form of StatusResponse, marshalled under the root element "error"; it adds no fields and
 * only overrides toString to print the status code and message.
 */
package com.dorvavia.data.service;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * JSON/XML representation of a response indicating an error.
 */

@XmlRootElement(name = "error")
@PublicApi
public class ErrorResponse extends StatusResponse {
    /**
     * JAXB needs a no-argument constructor to create the object.
     */
    public ErrorResponse() {
    }

    public ErrorResponse(int statusCode, String message) {
        super(statusCode, message);
    }

    @Override
    public String toString() {
        return "ErrorResponse [status=" + statusCode + ", message=" + message + "]";
    }
}
