/*
 * Pushes messages into the Orchid context: errors are passed as given, while warnings are first
 * looked up by key in the context's message bundle.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.util.LocaleUtil;

public class ErrorHandler {

    /**
     * Adds the given error message to the context.
     */
	 public void displayError(OrchidContext oc, String errorMessage) {
        MessageUtil.addErrorMessage(oc, errorMessage);
     }
	   
	 public void displayLocalizedWarning(OrchidContext oc, String key) {
	        String message = LocaleUtil.format(key, oc.getMessageBundle());
	        MessageUtil.setWarningMessage(oc, message);
	 }
}
