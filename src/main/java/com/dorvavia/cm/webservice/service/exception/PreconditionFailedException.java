/*
 * Carries a ready-built JAX-RS Response inside an unchecked exception, so code can abort and have
 * that exact response returned to the client.
 */
package com.dorvavia.cm.webservice.service.exception;

import javax.ws.rs.core.Response;

public class PreconditionFailedException extends RuntimeException {

    private final Response response;

    public PreconditionFailedException(Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return this.response;
    }

}
