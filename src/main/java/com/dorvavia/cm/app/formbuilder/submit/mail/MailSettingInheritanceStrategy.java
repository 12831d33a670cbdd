/*
 * Inheritance strategy that always resolves to the same content, fixed by an external id, and
 * disregards the policy it is handed.
 */
package com.dorvavia.cm.app.formbuilder.submit.mail;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.policy.impl.InheritanceStrategy;
import com.dorvavia.cm.policy.Policy;

/**
 * MailSettingInheritanceStrategy inherits mailConfig to the MailSubmitAction in
 * a dynamic way.
 */
public class MailSettingInheritanceStrategy implements InheritanceStrategy {
    public ContentId getInheritedContent() {
        // The id is built anew on every call rather than kept in a field.
        ContentId standardMailConfigId = new ExternalContentId(
                "form.mail.StandardMailConfig");
        return standardMailConfigId;
    }

    public void setPolicy(Policy policy) {
        // Ignored
    }
}
