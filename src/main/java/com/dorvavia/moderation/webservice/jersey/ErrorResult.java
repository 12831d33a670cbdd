/*
 * Holds the message and failed id sent as the JSON body of a moderation error response; the mapper
 * fills it through the setters.
 */
package com.dorvavia.moderation.webservice.jersey;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ErrorResult
{
    private String message;
    private String failedId;

    public ErrorResult()
    {
    }

    public ErrorResult(String message, String failedId)
    {
        this.message = message;
        this.failedId = failedId;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    public void setFailedId(String failedId)
    {
        this.failedId = failedId;
    }

    public String getFailedId()
    {
        return failedId;
    }
}
