/*
 * Checked exception that only wraps another exception as its cause, with no message of its own.
 */
package com.dorvavia.cm.webservice.contentxml;

import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Logger;

public class ContentWriteException extends Exception
{
    protected static Logger LOG = LogUtil.getLog();

    public ContentWriteException(Exception exception)
    {
        super(exception);
    }

}
