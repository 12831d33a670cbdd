/*
 * Defines the checked exception of the dorvavia API. Each constructor forwards its message, root
 * cause, message key and message parameters unchanged to the matching LocalizedException
 * constructor.
 */
package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocalizedException;

/**
   This class represents all checked exceptions thrown in the dorvavia
   API.
*/

@PublicApi
public class CMException
    extends LocalizedException
{
    /**
     * A fixed serialVersionUID keeps serialized instances compatible across recompiles.
     */
    private static final long serialVersionUID = 1;

    public CMException(String msg)
    {
        super(msg);
    }

    public CMException(Throwable rootCause)
    {
        super(rootCause);
    }

    public CMException(String msg, Throwable rootCause)
    {
        super(msg, rootCause);
    }

    /**
     * The argument order (Throwable, String) separates this from the (String, String) message and
     * key constructor.
     */
    public CMException(Throwable rootCause, String msgKey)
    {
        super(rootCause, msgKey);
    }

    public CMException(String msg, String msgKey)
    {
        super(msg, msgKey);
    }

    /**
     * For a call with two strings, Java picks the non-varargs (String, String) constructor over
     * this one, and likewise (String, String, Throwable) wins when the third argument is a
     * Throwable.
     */
    public CMException(String msg, String msgKey, Object ... msgParams)
    {
        super(msg, msgKey, msgParams);
    }

    public CMException(String msg, String msgKey, Throwable rootCause)
    {
        super(msg, msgKey, rootCause);
    }

    public CMException(String msg, String msgKey, Object[] msgParams, Throwable rootCause)
    {
        super(msg, msgKey, msgParams, rootCause);
    }
}
