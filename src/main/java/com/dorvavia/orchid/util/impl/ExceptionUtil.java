package com.dorvavia.orchid.util.impl;

import com.dorvavia.orchid.ErrorMessageException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.util.LocaleUtil;
import com.dorvavia.util.LocalizedException;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExceptionUtil {

    /** CLASS Constant, used in logging only */
    protected static final String CLASS = ExceptionUtil.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
	
    /**
     * Reports a non-localized message to the caller. Use this
     * method if your error is localized already.
     * 
     * @param errorMessage
     *            the message to report
     * @param oc
     *            the context the message will be added to
     */
    public static void reportError (String errorMessage, OrchidContext oc )
    {
    	MessageUtil.addErrorMessage( oc, errorMessage );
    }
    
    /**
     * Reports an exeption to the caller. Use this method if you only want to display a fixed 
     * non-localized exception message, and still record a 'real' exception
     * message receiving 'exception'.
     */
    public static void reportError( Exception exception, String localizedErrorMessage, OrchidContext oc )
    {
    	reportError( localizedErrorMessage, oc );
    	logError( exception, localizedErrorMessage );
    }
    
    /**
     * Reports an exception that has a LocalizationManager
     * compatible unique identifier for the message, and plug in values. Makes both
     * record properly and lets ExceptionUtil generate the exception message
     */
    public static void reportError (LocalizedException exception, OrchidContext oc )
    {
    	String errorMessage = getLocalizedErrorMessage( exception, oc.getLocale(), oc.getMessageBundle() );
    	reportError( exception, errorMessage, oc );
    }

    public static void reportError (ErrorMessageException exception, OrchidContext oc )
    {
    	String errorMessage = getLocalizedErrorMessage( exception, oc.getLocale(), oc.getMessageBundle() );
        reportError( errorMessage, oc );
    }

    /** Reports an error that should be localised */
    public static void reportAndLocalizeError (String errorMessage, OrchidContext oc )
    {
        reportError (LocaleUtil.format( errorMessage, oc.getMessageBundle() ), oc);
    }

    /** Reports an error that should be localised */
    public static void reportAndLocalizeError ( Exception exception, String errorMessage, OrchidContext oc )
    {
        reportError( exception, LocaleUtil.format( errorMessage, oc.getMessageBundle() ), oc);
    }

    protected static void logError(Exception e, String localizedErrorMessage) {
    	logger.log( Level.WARNING, "Error reported: '" + localizedErrorMessage + "'", e );
    }
    
 	
	/**
	 * Returns the exception's original message, or look up a message from the message bundle 
	 * using the message id and parameter values. This lets each exception's messages be properly localized
	 */
    public static String getLocalizedErrorMessage (LocalizedException exception, Locale locale, ResourceBundle resourceBundle)
    {
        String localizedMessageName = exception.getLocalizedMessageName();
        Object[] parameters = exception.getLocalizedMessageParameters();

        if (localizedMessageName == null || localizedMessageName.length() == 0) {
            return exception.getMessage();
        }

        if (parameters == null || parameters.length == 0) {
            return LocaleUtil.format( localizedMessageName, resourceBundle );
        }
		
        return LocaleUtil.format( localizedMessageName, parameters, locale, resourceBundle );
    }

    /**
     * Returns the exception's original message, or look up a message from the message bundle 
     * using the message id and parameter values. This lets each exception's messages be properly localized
     */
    public static String getLocalizedErrorMessage (ErrorMessageException exception, Locale locale, ResourceBundle resourceBundle)
    {
        String localizedMessageName = exception.getLocalizedMessageName();
        Object[] parameters = exception.getLocalizedMessageParameters();
        String message = "";
        String causeMessage = "";

        if (localizedMessageName == null || localizedMessageName.length() == 0) {
            message = exception.getMessage();
        }
        else { 
            if (parameters == null || parameters.length == 0) {
              message = LocaleUtil.format( localizedMessageName, resourceBundle );
            }
            else {
              message = LocaleUtil.format( localizedMessageName, parameters, locale, resourceBundle );
            }
        }

        if (exception.getCause() instanceof LocalizedException &&
        ((LocalizedException)exception.getCause()).getLocalizedMessageName() != null) {
        	causeMessage = ExceptionUtil.getLocalizedErrorMessage( (LocalizedException)exception.getCause(), locale, resourceBundle );
            message = message + " " + causeMessage;
        }
        return message;
	}
    
}
