/*
 * Looks up a file name's MIME content type in one shared MimetypesFileTypeMap, and returns null
 * for a null name.
 */
package com.dorvavia.common.activation;

import javax.activation.MimetypesFileTypeMap;

public class MimeUtil
{
    private static final MimetypesFileTypeMap MIME_TYPES =
        new MimetypesFileTypeMap();
    
    public static String getMimeType(String fileName)
    {
        return (fileName != null ? MIME_TYPES.getContentType(fileName) : null); 
    }
}
