package com.dorvavia.cm.webservice.contentxml;

/**
 * Thrown if some aspect of the content XML was not valid.
 */
public class InvalidContentXmlException extends InvalidXmlException 
{
    public InvalidContentXmlException(String message, Exception e)
    {
        super(message, e);
    }

    public InvalidContentXmlException(String message)
    {
        super(message);
    }

    /**
     * Cause-only form, used when unsupported operations or syntax errors are reported as bad
     * input.
     */
    public InvalidContentXmlException(Exception e)
    {
        super(e);
    }
}
