/*
 * Checked base exception for XML input that cannot be accepted, built from a message, a cause or
 * both.
 */
package com.dorvavia.cm.webservice.contentxml;

public class InvalidXmlException extends Exception
{
    public InvalidXmlException(String message, Exception e)
    {
        super(message, e);
    }

    public InvalidXmlException(String message)
    {
        super(message);
    }

    public InvalidXmlException(Exception e)
    {
        super(e);
    }
}
