/*
 * Builds one localized, user-facing message for a failed call to a remote service and hands it,
 * together with the original exception, to the shared ErrorHandler. The caller's frontline key,
 * the service name key and the fixed p.service.* keys are all resolved through the Localizer in
 * the caller's context. Only Jersey client exceptions get the service name and an
 * HTTP-status-based reason appended.
 */
package com.dorvavia.cm.app.search.categorization.impl;

import com.dorvavia.cm.app.orchid.widget.impl.Localizer;
import com.dorvavia.cm.app.widget.ErrorHandler;
import com.dorvavia.orchid.context.OrchidContext;
import com.sun.jersey.api.client.UniformInterfaceException;

import javax.ws.rs.core.Response;

public class ServiceErrorHandler {
    private final ErrorHandler errorHandler;
    private final Localizer localizer;
    /**
     * A localizer key rather than display text; it is resolved per call in handleException.
     */
    private final String serviceName;

    public ServiceErrorHandler(ErrorHandler errorHandler,
            Localizer localizer, String serviceName) {
        this.errorHandler = errorHandler;
        this.localizer = localizer;
        this.serviceName = serviceName;
    }

    public void handleException(OrchidContext oc,
            String localizedFrontlineMessage, Exception e) {
        String serviceError = "";
        StringBuilder message = new StringBuilder();
        message.append(localizer.localize(oc, localizedFrontlineMessage));

        if (e instanceof UniformInterfaceException) {
            UniformInterfaceException clientException = ((UniformInterfaceException) e);
            Response.Status responseStatus = clientException.getResponse()
                    .getResponseStatus();
            // A null status means the numeric code has no Response.Status constant, so the raw
            // integer is shown after the reason text instead of a constant name.
            if (responseStatus == null) {
                serviceError = " "
                        + localizer.localize(oc, "p.service.notworking") + ", "
                        + localizer.localize(oc, "p.service.reason") + ": "
                        + clientException.getResponse().getStatus();
            } else switch (responseStatus) {
            case NOT_FOUND:
                serviceError = " "
                        + localizer.localize(oc, "p.service.unavailable");
                break;
            case INTERNAL_SERVER_ERROR:
                serviceError = " "
                        + localizer.localize(oc, "p.service.notworking");
                break;
            // Any other known status, such as 403, shows the constant's string form after the
            // reason text.
            default:
                serviceError = " "
                        + localizer.localize(oc, "p.service.notworking") + ", "
                        + localizer.localize(oc, "p.service.reason") + ": "
                        + responseStatus;
                break;
            }

            // Result shape: "<frontline>: <service><reason>." Each reason string starts with a
            // space, so it sits one space after the service name.
            message.append(": ");
            message.append(localizer.localize(oc, serviceName));
            message.append(serviceError);
            message.append(".");
        } else {
            // Any other exception adds only the closing period; the exception itself still reaches
            // the error handler.
            message.append(".");
        }

        errorHandler.handleError(message.toString(), e, oc);
    }

}
