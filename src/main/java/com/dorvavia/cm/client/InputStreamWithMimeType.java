/*
 * Input stream filter that passes bytes through unchanged and carries a MIME type string alongside
 * them.
 */
package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.FilterInputStream;
import java.io.InputStream;

@PublicApi
public class InputStreamWithMimeType
    extends FilterInputStream
{
    /**
     * Set once in the constructor, which does not check it for null.
     */
    private final String _mimeType;

    public InputStreamWithMimeType(InputStream in, String mimeType)
    {
        super(in);
        _mimeType = mimeType;
    }

    public String getMimeType() {
        return _mimeType;
    }
}
