/*
 * Sends each write to the wrapped writer unless ignore is set, and independently copies it to a
 * second writer when one was given and always-write is on.
 */
package com.dorvavia.render;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

public class IgnoreWriter extends FilterWriter
{
    Writer _w;
    Writer _alwaysWriter;
    /**
     * Both switches can be changed between writes, so output can be split mid-stream.
     */
    boolean _ignore = false;
    boolean _alwaysWrite = true;

    /**
     * Package-private; always may be null, in which case only the wrapped writer receives output.
     */
    IgnoreWriter(Writer w, Writer always)
    {
        super(w);
        _w = w;
        _alwaysWriter = always;
    }

    public void setIgnore(boolean b)
    {
        _ignore = b;
    }

    public void setAlwaysWrite(boolean b)
    {
        _alwaysWrite = b;
    }

    public void write(int c) throws IOException
    {
        if (!_ignore)
        {
            super.write(c);
        }

        if ((_alwaysWriter != null) && (_alwaysWrite))
        {
            _alwaysWriter.write(c);
        }
    }

    public void write(char[] cbuf, int off, int len) throws IOException
    {
        if (!_ignore)
        {
            super.write(cbuf, off, len);
        }

        if ((_alwaysWriter != null) && (_alwaysWrite))
        {
            _alwaysWriter.write(cbuf, off, len);
        }
    }

    public void write(String str, int off, int len) throws IOException
    {
        if (!_ignore)
        {
            super.write(str, off, len);
        }

        if ((_alwaysWriter != null) && (_alwaysWrite))
        {
            _alwaysWriter.write(str, off, len);
        }
    }

    /**
     * Flushes the second writer whenever it exists, even when always-write is off.
     */
    public void flush() throws IOException
    {
        super.flush();

        if (_alwaysWriter != null)
        {
            _alwaysWriter.flush();
        }
    }
}
