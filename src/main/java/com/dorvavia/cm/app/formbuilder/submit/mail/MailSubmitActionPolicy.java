/*
 * Policy behind the mail submit action: it creates the action and supplies the mail configuration,
 * the form name used as subject and the error shown when sending fails. setFormBuilderPolicy must
 * be called before getFormName, since the form builder policy is held only after that call.
 */
package com.dorvavia.cm.app.formbuilder.submit.mail;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.formbuilder.FormBasePolicy;
import com.dorvavia.cm.app.formbuilder.FormBuilderPolicy;
import com.dorvavia.cm.app.formbuilder.error.ErrorLinkPolicy;
import com.dorvavia.cm.app.formbuilder.submit.SubmitAction;
import com.dorvavia.cm.app.formbuilder.submit.SubmitActionPolicy;
import com.dorvavia.cm.app.policy.impl.InheritedContentReferencePolicy;
import com.dorvavia.cm.client.CMException;

import java.util.logging.Logger;

public class MailSubmitActionPolicy extends FormBasePolicy implements
        SubmitActionPolicy {
    private static String CLASS = MailSubmitActionPolicy.class.getName();

    static Logger logger = Logger.getLogger(CLASS);

    private FormBuilderPolicy formBuilderPolicy;

    /**
     * Each call returns a new action bound to this policy.
     */
    public SubmitAction getSubmitAction() {
        return new MailSubmitAction(this);
    }

    public MailConfigPolicy getMailConfigPolicy() throws CMException {
        // The mailConfig child is read as a content reference, and the CM server loads the
        // referenced content, which must be a MailConfigPolicy or the cast throws.
        InheritedContentReferencePolicy inheritedMailConfigPolicy = (InheritedContentReferencePolicy) getChildPolicy("mailConfig");

        ContentId mailConfigContentId = inheritedMailConfigPolicy.getReference();

        MailConfigPolicy mailConfigPolicy = (MailConfigPolicy) getCMServer()
                .getPolicy(mailConfigContentId);

        return mailConfigPolicy;
    }

    public String getFormName() throws CMException {
        return formBuilderPolicy.getName();
    }

    public ErrorLinkPolicy getMailCouldNotBeSentError() throws CMException {
        return (ErrorLinkPolicy) getChildPolicy("error");
    }

    public void setFormBuilderPolicy(FormBuilderPolicy formBuilderPolicy) {
        this.formBuilderPolicy = formBuilderPolicy;
    }
}
