/*
 * Copies a mail's or mailing's id, status, counters and dates in one step, under the internal
 * object's lock, so the values agree with one another and later changes don't show. Instances are
 * what clients receive in serialized form. isFinished and isActive derive from the copied status
 * through the inherited helpers.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.mail.MailCommon;

import java.io.Serializable;
import java.util.Date;

/**
 * A serializable snapshot of a mail's or mailing's state, taken when it is handed to a client.
 */
public class MailExternalCommon extends MailImplCommon implements MailCommon, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String status;
    private int numberSent;
    private int numberErrors;
    private int numberRemaining;
    private int numberUncertain;
    private Date startDate;
    private Date actualStartDate;
    private Date finishedDate;

    public MailExternalCommon(MailInternalCommon mail) {
        // Holding the internal mail's lock ensures the sent, error, remaining and uncertain counts
        // all come from one moment, not from before and after a batch is recorded.
        synchronized (mail) {
            id = mail.getId();
            status = mail.getStatus();
            numberSent = mail.getNumberSent();
            numberErrors = mail.getNumberErrors();
            numberRemaining = mail.getNumberRemaining();
            numberUncertain = mail.getNumberUncertain();
            startDate = mail.getStartDate();
            actualStartDate = mail.getActualStartDate();
            finishedDate = mail.getFinishedDate();
        }
    }

    public int getNumberSent() {
        return numberSent;
    }

    public int getNumberErrors() {
        return numberErrors;
    }

    public int getNumberRemaining() {
        return numberRemaining;
    }

    public int getNumberUncertain() {
        return numberUncertain;
    }

    public boolean isFinished() {
        return isFinishedStatus(status);
    }

    public boolean isActive() {
        return isActiveStatus(status);
    }

    public String getStatus() {
        return status;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getActualStartDate() {
        return actualStartDate;
    }

    public Date getFinishedDate() {
        return finishedDate;
    }

    public String getId() {
        return id;
    }

    /**
     * Shows only the class name, id and status; counters and dates are left out.
     */
    public String toString() {
        return getClass().getName() + "[" + id + ", " + status + "]";
    }
}
