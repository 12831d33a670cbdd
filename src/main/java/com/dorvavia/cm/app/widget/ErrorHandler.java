package com.dorvavia.cm.app.widget;

import com.dorvavia.orchid.ErrorMessageException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocalizedException;

/**
 * The String-only overload records a message meant for end users; the other overloads take an
 * exception or a developer-facing message.
 */
@PublicApi
public interface ErrorHandler {

    /**
     * Display an human readable error message.
     */
    public void handleError(OrchidContext oc, String msg);

    /**
     * Display a developer readable error message.
     */
    public void handleError(String msg, Exception e, OrchidContext oc);

    /**
     * Handle the given error message exception.
     */
    public void handleError(ErrorMessageException e, OrchidContext oc);
    
    /**
     * Handle the given exception, regardless of type.
     */
    public void handleError(LocalizedException e, OrchidContext oc);
}
