/*
 * Reads classpath resources through the current thread's context class loader and returns them as
 * a stream, byte array or string. The private copy loop feeds both the byte-array form and the
 * string form. buildResourcePath forms the lookup name from a base and a relative path.
 */
package com.dorvavia.metrics.impl.presentation;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ClassLoaderResource
{
    /**
     * Returns null when the loader finds nothing. A caller that gets a stream is responsible for
     * closing it.
     */
    public InputStream getFile(String path)
        throws IOException
    {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        InputStream is = classLoader.getResourceAsStream(path);
        return is;
    }

    /**
     * Copies in 32 KB chunks until read returns -1. A missing resource becomes a
     * FileNotFoundException naming the path.
     */
    private void getFile( String path, OutputStream os)
        throws FileNotFoundException, IOException
    {
        InputStream is = getFile( path);
        if( is == null)
            throw new FileNotFoundException( path);
           
        byte [] buf = new byte[32768];            
        while( true)
        {
            int n = is.read( buf, 0, buf.length);
            if( n < 0)
                break;
            os.write( buf, 0, n);               
        }
        os.flush();
        is.close();
    }

    public byte[] getFileAsByteArray( String path)
        throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        getFile( path, baos);
        baos.close();
        return baos.toByteArray();
    }

    /**
     * A null encoding decodes the bytes with the platform default charset.
     */
    public String getFileAsString( String path, String encoding)
        throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        getFile( path, baos);
        baos.close();
        if( encoding != null)
            return baos.toString(encoding);
        else
            return baos.toString();
    }

    /**
     * No normalization is applied: base res and path a/b.css give res/a/b.css.
     */
    public String buildResourcePath( String path, String resourceBase)
    {
        return resourceBase + "/" + path;
    }
}
