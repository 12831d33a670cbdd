package com.dorvavia.mail;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

/**
 * Settings for sending a mail: start date, extra headers, recipients and originator. Sent to the
 * newsletter server, hence Serializable.
 */
@PublicApi
public class MailSettings implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Date startDate = new Date();
    private MailHeaders headers = new MailHeaders();
    private Collection recipients;
    private String originator = "";

    /**
     * The date delivery starts; defaults to the time the settings were made.
     */
    public Date getStartDate()
    {
        return startDate;
    }

    public void setStartDate(Date startDate)
    {
        this.startDate = startDate;
    }

    /**
     * Headers that replace those of the content.
     */
    public MailHeaders getHeaders()
    {
        return headers;
    }

    public void setHeaders(MailHeaders headers)
    {
        this.headers = headers;
    }

    /**
     * A Collection of Recipient; null or empty means the default recipients.
     */
    public Collection getRecipients()
    {
        return recipients;
    }

    public void setRecipients(Collection recipients)
    {
        this.recipients = recipients;
    }

    /**
     * The return path; empty means the newsletter's originator.
     */
    public String getOriginator()
    {
        return originator;
    }

    public void setOriginator(String originator)
    {
        this.originator = originator;
    }
}
