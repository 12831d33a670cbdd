package com.dorvavia.mail;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Collection;

/**
 * The Mail interface can be used to track the lifetime of the associated
 * mail delivery.
 */

@PublicApi
public interface Mail extends MailCommon
{
    /**
     * Recipient collections by delivery outcome; the matching counts are declared in MailCommon.
     */
    Collection getFailedRecipients();

    Collection getSentRecipients();

    Collection getRemainingRecipients();

    /**
     * Returns a Collection of recipients to which delivery of the message
     * was attempted, but which the success of is uncertain.
     */

    Collection getUncertainRecipients();
}
