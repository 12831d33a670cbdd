package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.util.impl.ExceptionUtil;
import com.dorvavia.util.LocalizedException;

public class ErrorMessageFactory {

	/**
	 * Create user errors from LocalizedException by reading the error message from the message bundle
	 */
    public String createErrorMessage(OrchidContext oc, LocalizedException le) {
    	// The message is resolved with the context's locale and message bundle, so the text
    	// follows the current user's language.
    	String localizedErrorMessage = ExceptionUtil.getLocalizedErrorMessage(le, oc.getLocale(), oc.getMessageBundle());
    	return localizedErrorMessage;
    }

  
}
