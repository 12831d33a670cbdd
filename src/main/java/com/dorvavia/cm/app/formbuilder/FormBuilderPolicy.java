/*
 * Exposes a form's settings by reading named child policies: the submit action picked in a
 * selector, the button labels, a confirmation page, a show-values-on-post checkbox and the error
 * messages. The ErrorBundle methods all delegate to the "errorMessages" child. The confirmation
 * page is looked up lazily and kept in a field, and a setter can replace it.
 */
package com.dorvavia.cm.app.formbuilder;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.formbuilder.error.ErrorBundle;
import com.dorvavia.cm.app.formbuilder.error.ErrorBundleMessagesPolicy;
import com.dorvavia.cm.app.formbuilder.error.ErrorLinkPolicy;
import com.dorvavia.cm.app.formbuilder.error.ErrorPolicy;
import com.dorvavia.cm.app.formbuilder.submit.SubmitAction;
import com.dorvavia.cm.app.formbuilder.submit.SubmitActionPolicy;
import com.dorvavia.cm.app.policy.CheckboxPolicy;
import com.dorvavia.cm.app.policy.SelectableSubFieldPolicy;
import com.dorvavia.cm.app.policy.SingleReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Logger;

@PublicApi
public class FormBuilderPolicy extends FormBasePolicy
    implements ErrorBundle
{
    private static String CLASS = FormBuilderPolicy.class.getName();
    static Logger logger = Logger.getLogger(CLASS);

    private Policy confirmationPage;

    /**
     * The selector's selected subfield name is used to fetch that child from the selector itself,
     * not from this form. The back-reference to this form is set before the action is requested.
     */
    public SubmitAction getSubmitAction() throws CMException {
        SelectableSubFieldPolicy actionSelector = (SelectableSubFieldPolicy) getChildPolicy("submitActionSelector");
        String submitActionName = actionSelector.getSelectedSubFieldName();
        SubmitActionPolicy submitActionPolicy = (SubmitActionPolicy) actionSelector.getChildPolicy(submitActionName);
        submitActionPolicy.setFormBuilderPolicy(this);
        return submitActionPolicy.getSubmitAction();
    }

    /**
     * @throws CMException 
     * @return label of the submit button
     */
    public String getSubmitButtonLabel() throws CMException {
        // Returns "" when the child is missing or has a null value, through getSingleValue.
        return getSingleValue("submitButtonLabel");
    }

    /**
     * @return label of the reset button
     * @throws CMException 
     */
    public String getResetButtonLabel() throws CMException {
        return getSingleValue("resetButtonLabel");
    }

    public Policy getConfirmationPage()
        throws CMException
    {
        // A null result is not cached, so a form with no confirmation page reads the reference
        // again on every call.
        if (confirmationPage == null) {
            confirmationPage = getConfirmationPagePolicy();
        }

        return confirmationPage;
    }

    /**
     * Passing null clears the cache, so the next getConfirmationPage reads the referenced page
     * from content again.
     */
    public void setConfirmationPage(Policy submitDestination) {
        this.confirmationPage = submitDestination;
    }

    private Policy getConfirmationPagePolicy()
        throws CMException
    {
        SingleReference confirmationPageReference =
            (SingleReference) getChildPolicy("confirmationPage");

        ContentId confirmationPageContentId = confirmationPageReference.getReference();

        // An empty reference gives a null page instead of a lookup.
        if (confirmationPageContentId != null) {
            return getCMServer().getPolicy(confirmationPageContentId);
        } else {
            return null;
        }
    }

    public boolean isShowFormValuesOnPost()
        throws CMException
    {
        CheckboxPolicy showFormOnPost = (CheckboxPolicy) getChildPolicy("showFormValuesOnPost");
        return showFormOnPost.getChecked();
    }

    public ErrorBundleMessagesPolicy getErrorBundleMessagesPolicy()
        throws CMException
    {
        // Fetched anew on each call; the three error methods below all go through it.
        return (ErrorBundleMessagesPolicy) getChildPolicy("errorMessages");
    }

    public ErrorPolicy createErrorFromLink(ErrorLinkPolicy policy)
        throws CMException
    {
        return getErrorBundleMessagesPolicy().createErrorFromLink(policy);
    }

    public ErrorPolicy getError(int errorNumber)
        throws CMException
    {
        return getErrorBundleMessagesPolicy().getError(errorNumber);
    }

    public SingleReference getParentErrorBundleReference()
        throws CMException
    {
        return getErrorBundleMessagesPolicy().getParentErrorBundleReference();
    }
}
