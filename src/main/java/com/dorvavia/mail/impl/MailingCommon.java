/*
 * Defines the mailing status strings and the sets used to classify them. A status is active only
 * if it is Queued or Sending, and finished only if it is Finished, so Broken is valid but neither.
 * The static sets are rebuilt each time an instance is constructed.
 */
package com.dorvavia.mail.impl;

import java.util.Collection;
import java.util.HashSet;

public class MailingCommon {
    protected static final String STATUS_SENDING = "Sending";
    protected static final String STATUS_FINISHED = "Finished";
    protected static final String STATUS_QUEUED = "Queued";
    protected static final String STATUS_BROKEN = "Broken";
    protected static Collection validStates;
    protected static Collection activeStates;

    public MailingCommon() {
        validStates = new HashSet<String>();
        validStates.add(STATUS_SENDING);
        validStates.add(STATUS_FINISHED);
        validStates.add(STATUS_QUEUED);
        validStates.add(STATUS_BROKEN);

        activeStates = new HashSet<String>();
        activeStates.add(STATUS_QUEUED);
        activeStates.add(STATUS_SENDING);
    }

    protected boolean isActiveStatus (String status) {
        return activeStates.contains(status);
    }

    protected boolean isFinishedStatus (String status) {
        return STATUS_FINISHED.equals(status);
    }
}
