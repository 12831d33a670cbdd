/*
 * Storage-layer exception that carries a status code, as its CMSServerException base does.
 * Constructors taking an IOException or RuntimeIOException reuse that exception's message and keep
 * it as the cause, with status code 60000. The other constructors pass the given code straight to
 * the base class.
 */
package com.dorvavia.service.cm.standard.storage;

import com.dorvavia.common.io.RuntimeIOException;
import com.dorvavia.service.cm.api.CMSServerException;

import java.io.IOException;

/**
 * Storage system exception ...
 */
public class CMSStorageException
    extends CMSServerException
{
    private static final long serialVersionUID = -1;

    public CMSStorageException(int statusCode)
    {
        super(statusCode);
    }

    public CMSStorageException(int statusCode, String msg)
    {
        super(statusCode, msg);
    }

    public CMSStorageException(int statusCode, String msg, Throwable cause)
    {
        super(statusCode, msg, cause);
    }

    public CMSStorageException(int statusCode, Throwable cause)
    {
        super(statusCode, cause);
    }

    /**
     * The message comes from the wrapped exception, so it is null when that exception has none.
     */
    public CMSStorageException(RuntimeIOException ioe)
    {
        this(ioe.getMessage(), ioe);
    }

    public CMSStorageException(String msg, RuntimeIOException ioe)
    {
        this(60000, msg, ioe);
    }

    public CMSStorageException(IOException ioe)
    {
        this(ioe.getMessage(), ioe);
    }

    public CMSStorageException(String msg, IOException ioe)
    {
        this(60000, msg, ioe);
    }

    /**
     * Rebuilds the exception as this class from the status code and message alone, leaving the
     * cause out.
     */
    @Override
    protected CMSServerException serializationSafeInstance(int statusCode, String message)
    {
        return new CMSStorageException(statusCode, message);
    }
}
