/*
 * Checked exception signalling that an image is too big; the widget's upload and paste paths catch
 * it from importImage and report a size error to the user.
 */
package com.dorvavia.cm.app.imagemanager;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * This exception is thrown when an image is too big.
 */
@PublicApi
public class ImageTooBigException extends Exception
{
    public ImageTooBigException()
    {
        super();
    }

    public ImageTooBigException(String message)
    {
        super(message);
    }

    public ImageTooBigException(Throwable cause)
    {
        super(cause);
    }

    public ImageTooBigException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
