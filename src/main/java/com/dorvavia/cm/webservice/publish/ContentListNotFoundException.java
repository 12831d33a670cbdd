/*
 * Unchecked exception that ContentListResolver throws when it cannot return a named content list.
 */
package com.dorvavia.cm.webservice.publish;

public class ContentListNotFoundException extends RuntimeException
{
    public ContentListNotFoundException(String message)
    {
        super(message);
    }
}
