package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.app.impl.state.LogAware;
import com.dorvavia.cm.client.impl.exceptions.EJBCreateException;
import com.dorvavia.cm.client.impl.exceptions.EJBFinderException;
import com.dorvavia.cm.client.impl.exceptions.EJBRemoveException;
import com.dorvavia.cm.client.impl.exceptions.InvalidSessionKeyException;
import com.dorvavia.cm.client.impl.exceptions.LockException;
import com.dorvavia.cm.client.impl.exceptions.PermissionDeniedException;
import com.dorvavia.orchid.ErrorMessageException;
import com.dorvavia.orchid.util.impl.ExceptionUtil;
import com.dorvavia.pear.CreateException;
import com.dorvavia.util.LocaleUtil;
import com.dorvavia.util.LocalizedException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.FinderException;
import javax.ejb.RemoveException;

/**
 * This is a utility for reporting error messages.
 * <p>
 * The ErrorUtil maintains an internal list of error messages. 
 * Using this class to report errors will allow you to log errors in a 
 * consistent way. Keeping and reporting all errors in a list may also be 
 * useful when a single method call may cause more than one error.
 */
public class ErrorUtil
{
    protected final static String CLASS = ErrorUtil.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Holds messages in report order until reset() is called. The list is per-instance call state
     * and is not synchronized.
     */
    protected ArrayList errorMessages = new ArrayList();
    protected Locale locale;
    protected ResourceBundle resourceBundle;

    public ErrorUtil(Locale locale, ResourceBundle resourceBundle)
    {
        this();
        this.locale = locale;
        this.resourceBundle = resourceBundle;
    }

    public ErrorUtil()
    {
    }

    /**
     * Sets the locale used when generating the localized error message. 
     */
    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }
    
    /**
     * Sets the resource bundle used when generating the localized error 
     * message. 
     */
    public void setResourceBundle(ResourceBundle resourceBundle)
    {
        this.resourceBundle = resourceBundle;
    }
    
    /**
     * Returns the reported error messages.
     */
    public String[] getErrorMessages()
    {
        // toArray with a sized array returns a new array, so changing the result does not change
        // the stored list.
        return
            (String[]) errorMessages.toArray(new String[errorMessages.size()]);
    }

    /**
     * Removes all reported error messages.
     */
    public void reset()
    {
        errorMessages.clear();
    }

    /**
     * Report an error.
     * 
     * @param errorMessage localized error message
     */
    public void reportError(String errorMessage)
    {
        errorMessages.add(errorMessage);
    }

    /**
     * Report an exception that cause the error.
     * 
     * @param e the exception
     * @param localizedErrorMessage localized error message
     * @see Exception
     */
    public void reportError(Exception e, String localizedErrorMessage)
    {
        // The message is always recorded. A LogAware exception only decides whether it is also
        // logged.
        errorMessages.add(localizedErrorMessage);
        // Exceptions that are not LogAware are always logged.
        if(!(e instanceof LogAware) || ((LogAware)e).isShouldLog()) {
            logError(e, localizedErrorMessage);
        }
    }

    /**
     * Report an exception that cause the error.
     * 
     * @param e the exception
     * @see Exception
     */
    public void reportError(Exception e)
    {
        // Uses the instance locale and bundle, which stay null until they are set.
        reportError(e, getErrorMessage(e, locale, resourceBundle));
    }
    
    /**
     * Gets an error message for an exception that was raised, made of a
     * message for the failed operation and, when known, a message for
     * the cause of the exception.
     *   
     * @param e the exception
     * @param locale the locale to use when retrieving message string
     * @param resourceBundle the resource bundle to use when retrieving message
     * string
     * 
     * @return error message
     */
    public static String getErrorMessage(Exception e,
                                         Locale locale,
                                         ResourceBundle resourceBundle)
    {
        String errorOperationMessage = null;

        // A LocalizedException supplies its own operation text. Any other exception gets the
        // generic technical-error text.
        if (e instanceof LocalizedException) {
            errorOperationMessage = 
                ExceptionUtil.getLocalizedErrorMessage(
                    (LocalizedException)e, locale, resourceBundle);
        } else {
            errorOperationMessage = 
                LocaleUtil.format("cm.msg.TechnicalError", resourceBundle);
         }

        String errorCauseMessage = null;

        // Only the direct cause is inspected, and the first matching branch wins. A cause that
        // matches an earlier type never reaches the LocalizedException branch, so keep the order
        // when adding types.
        Throwable cause = e.getCause();

        if (cause instanceof LockException) {
            // LockException types other than 0 and 1 add no cause text.
            int type = ((LockException) cause).getType();
            if (0 == type) {
                errorCauseMessage =
                    LocaleUtil.format(
                        "cm.msg.ContentIsNotLocked", resourceBundle); 
            } else if (1 == type) {
                errorCauseMessage =
                    LocaleUtil.format(
                        "cm.msg.CallerIsUnknown", resourceBundle); 
            }
        } else if (cause instanceof PermissionDeniedException) {
            errorCauseMessage =
                LocaleUtil.format("cm.msg.PermissionDenied", resourceBundle); 
        } else if (cause instanceof InvalidSessionKeyException) {
            errorCauseMessage =
                LocaleUtil.format("cm.msg.NotLoggedIn", resourceBundle); 
        } else if (cause instanceof FinderException ||
                   cause instanceof EJBFinderException) {
            errorCauseMessage =
                LocaleUtil.format(
                    "cm.msg.CouldNotFindContent", resourceBundle); 
        } else if (cause instanceof CreateException ||
                   cause instanceof EJBCreateException) {
            errorCauseMessage =
                LocaleUtil.format(
                    "cm.msg.CouldNotCreateContent", resourceBundle); 
        } else if (cause instanceof RemoveException ||
                   cause instanceof EJBRemoveException) {
            errorCauseMessage =
                LocaleUtil.format(
                    "cm.msg.CouldNotRemoveContent", resourceBundle); 
        } else if (cause instanceof RemoteException) {
            errorCauseMessage =
                LocaleUtil.format(
                    "cm.msg.CouldNotCommunicateWithServer", resourceBundle); 
        } else if (cause instanceof LocalizedException) {
            errorCauseMessage =
                ExceptionUtil.getLocalizedErrorMessage(
                    (LocalizedException)cause, locale, resourceBundle);
        }

        // A null or empty cause adds nothing. With operation text "A" and cause text "B", the
        // result is "A: B".
        if (errorCauseMessage != null && errorCauseMessage.length() > 0) {
            errorOperationMessage = errorOperationMessage + ": " + errorCauseMessage;
        }

        return errorOperationMessage;
    }

    /**
     * Report an exception that cause the error.
     * <p>
     * This method takes an <code>ErrorMessageException</code> and reports a 
     * localized error message for it. Note that in order to use 
     * this method, the locale and resource bundle have to be 
     * set. This can be done using the methods <code>setLocale</code> and 
     * <code>setResourceBundle</code>.
     * <p>
     * A method reporting errors should begin with a <code>reset()</code>
     * call. That ensures that the error list is empty, ready to be filled
     * with new errors. Whenever an error occur in the method, it will be
     * reported using any of the <code>reportError</code> methods in this
     * class. The reported errors can then be accessed using
     * <code>getErrorMessages()</code>.
     * 
     * @param e an <code>ErrorMessageException</code>
     * @see Exception       
     */
    public void reportError(ErrorMessageException e)
    {
        // Overloads are chosen at compile time. An argument typed as ErrorMessageException lands
        // here, records its message and is never logged. The same object typed as Exception goes
        // to reportError(Exception) instead.
        String errorMessage =
            getLocalizedErrorMessage(e);

        errorMessages.add(errorMessage);
    }
    
    /**
     * A convenience method making a call to the method <code>reportError</code>.
     * This method will then locate a localized text message in a ResourceBundle 
     * using the supplied key before calling <code>reportError</code>.   
     * 
     * @param errorMessage the key used when calling 
     * <code>LocaleUtil.format(key, resourceBundle)</code>
     * 
     * @see #reportError(String)
     * @see LocaleUtil
     */
    public void reportAndLocalizeError(String errorMessage)
    {
        // The argument is a bundle key, not message text.
        reportError(LocaleUtil.format(errorMessage, resourceBundle));
    }

    /**
     * A convenience method making a call to the method 
     * <code>reportError(Exception, String)</code>.
     * This method will locate a localized text message in a 
     * ResourceBundle 
     * using the supplied key before calling 
     * <code>reportError(Exception, String)</code>.   
     * 
     * @param e the exception
     * @param errorMessage the key used when calling 
     * <code>LocaleUtil.format(errorMessage, resourceBundle)</code>
     * 
     * @see #reportError(Exception, String)
     * @see LocaleUtil
     */
    public void reportAndLocalizeError(Exception e, String errorMessage)
    {
        reportError(e, LocaleUtil.format(errorMessage, resourceBundle));
    }

    /**
     * Called only for reported exceptions, at WARNING with the exception attached. Subclasses may
     * override this to change logging.
     */
    protected void logError(Exception e, String localizedErrorMessage)
    {
        logger.logp(Level.WARNING, CLASS, "logError",
                    "Error reported: '" + localizedErrorMessage + "'", e);
    }

    /**
     * Generates a localized message appropriate for displaying in a web
     * application page, using the locale and resource bundle of this object.
     *
     * @param exception <code>LocalizedException</code> information
     * @return a <code>String</code> containing the localized message
     * @see LocalizedException
     * @see ErrorMessageException
     */
    public String getLocalizedErrorMessage(LocalizedException exception)
    {
        // Needs the locale and bundle set on this instance beforehand.
        return ExceptionUtil.getLocalizedErrorMessage(exception, locale, resourceBundle);
    }
}
