package com.dorvavia.cm.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * A data structure that keeps information about the
 * policy prepare method result. It has support for
 * holding validation error information in a tree.
 */
@PublicApi
public class PrepareResult
{

    private boolean error = false;
    /**
     * treeError is sticky: setError(false) never clears it. addChild only checks a child when it
     * is added, so isTreeError also asks the children for errors set on them afterwards.
     */
    private boolean treeError = false;

    private ArrayList childResults;

    private String policyLabel, message, localizeMessage;
    private Exception exception;

    /**
     * Constructor with policy label that identifies which policy that the
     * data is from.
     * @param policyLabel the label of the policy
     */
    public PrepareResult(String policyLabel)
    {
        this.policyLabel = policyLabel;
        childResults = new ArrayList();
    }


    /**
     * Returns the policy label.
     * @return the policy label.
     */
    public String getPolicyLabel()
    {
        return policyLabel;
    }


    /**
     * Set the error flag that indicates that the validation was not OK.
     * If the error flag is true also the treeError flag is set to true.
     * @param error true if the validation failed
     */
    public void setError(boolean error)
    {
        this.error = error;
        if (error) {
            treeError = true;
        }
    }

    /**
     * Returns the error flag.
     * @return the error flag.
     */
    public boolean isError()
    {
        return error;
    }

    /**
     * If this PrepareResult has an error (i.e. error flag is set) or
     * if any children in the tree has an error, then this method returns
     * true. If all children results returns false from this method and the
     * error flag is false, then this method returns false.
     * @return true if there is any error in this result or any children in
     * the tree
     */
    public boolean isTreeError()
    {
        if (treeError) {
            return true;
        }
        for (int i = 0; i < childResults.size(); i++) {
            Object child = childResults.get(i);
            if (child instanceof PrepareResult &&
                (((PrepareResult)child).isError() || ((PrepareResult)child).isTreeError())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Set a plain message for the failure, i.e. a message that will
     * be presented as such to the user as an explanation of the error.
     * @param message the plain message.
     */
    public void setMessage(String message)
    {
        this.message = message;
    }

    /**
     * Gets the plain message for the failure.
     * @return the plain message for the failure.
     */
    public String getMessage()
    {
        return message;
    }


    /**
     * Set the message name of a localized message. To use for language localization.
     * @param localizeMessage the name of a localize message name
     */
    public void setLocalizeMessage(String localizeMessage)
    {
        this.localizeMessage = localizeMessage;
    }


    /**
     * Gets the localize message name for the failure.
     * @return the localize message name.
     */
    public String getLocalizeMessage()
    {
        return localizeMessage;
    }

    /**
     * Adds a child PrepareResult to this PrepareResult.
     * If the child is null then nothing is added and this method returns.
     * @param child A PrepareResult to add as a child to this PrepareResult.
     */
    public void addChild(PrepareResult child)
    {
        if (child == null) {
            return;
        }
        childResults.add(child);

        if (child.isError() || child.isTreeError()) {
            treeError = true;
        }
    }

    /**
     * Gets a collection of all PrepareResult children.
     * @return A collection of all PrepareResult children.
     */
    public List getChildResults()
    {
        // Returns the internal list itself; children added through it bypass the treeError update
        // in addChild.
        return childResults;
    }


    /**
     * Sets the exception.
     * @param e the exception that caused the failure
     */
    public void setException(Exception e)
    {
        exception = e;
    }


    /**
     * Returns the exception.
     * @return the exception, or null if none is set.
     */
    public Exception getException()
    {
        return exception;
    }


    /**
     * Returns a validation failure message. If a localize message name is set,
     * it is looked up in the given ResourceBundle. Otherwise, if the exception
     * is a CMException with a localized message name, that name is looked up.
     * Otherwise the plain message is used, then the exception's message, and
     * finally "No message". A name that cannot be looked up is returned as is.
     * If a policy label is set, the (looked up) label is prepended.
     * @param messageBundle the bundle with localized messages
     * @return the validation message
     */
    public String getValidationMessage(ResourceBundle messageBundle)
    {
        String niceMessage;

        if (localizeMessage != null && localizeMessage.length() > 0) {
            niceMessage = format(localizeMessage, messageBundle);
        }
        else if (exception != null && exception instanceof CMException &&
                 ((CMException)exception).getLocalizedMessageName() != null) {
            CMException cme = (CMException)exception;
            niceMessage = format(cme.getLocalizedMessageName(), messageBundle);
        }
        else if (message != null && message.length() > 0) {
            niceMessage = message;
        }
        else if (exception != null) {
            // getMessage may be null, in which case the result is null, or ends in "null" once the
            // label is prepended.
            niceMessage = exception.getMessage();
        }
        else {
            niceMessage = "No message";
        }

        if (policyLabel != null && policyLabel.length() > 0) {
            // The label is looked up for this call only; the stored label is kept.
            String label = format(policyLabel, messageBundle);
            niceMessage = label + ": " + niceMessage;
        }

        return niceMessage;
    }

    /**
     * A null bundle or key returns the key unchanged, and so does a key the bundle cannot supply
     * as a string.
     */
    private String format(String key, ResourceBundle messageBundle)
    {
        if (messageBundle == null || key == null) {
            return key;
        }

        try {
            return messageBundle.getString(key);
        } catch (Exception e) {
            return key;
        }
    }
}
