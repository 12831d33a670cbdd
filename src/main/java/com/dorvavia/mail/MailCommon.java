package com.dorvavia.mail;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Date;

/**
 * The MailCommon interface can be shared between objects that can be tracked. This is
 * the superinterface of {@link Mail}.
 */

@PublicApi
public interface MailCommon
{
    /**
     * Returns the number of Internet mails successfully delivered so far.
     */

    int getNumberSent();

    /**
     * Returns the number of Internet mails that could not be delivered so far.
     */

    int getNumberErrors();

    /**
     * Returns the number of Internet mails that will be sent at a later time.
     */

    int getNumberRemaining();

    /**
     * Returns the number of Internet mails for which delivery is uncertain.
     */

    int getNumberUncertain();

    /**
     * Returns <code>true</code> if no more deliveries will be attempted.
     */

    boolean isFinished();

    /**
     * Returns <code>true</code> if the delivery is active.
     */

    boolean isActive();

    /**
     * Returns a String describing the current status or errors that occurred.
     */

    String getStatus();

    /**
     * Returns the date this delivery was started.
     */

    Date getStartDate();

    /**
     * Returns the date this delivery started its processing of recipients.
     */

    Date getActualStartDate();

    /**
     * Returns the date when delivery was completed, or <code>null</code> if
     * no completion date is available.
     */

    Date getFinishedDate();

    /**
     * Returns the unique ID of this delivery.
     */

    String getId();
}
