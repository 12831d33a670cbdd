package com.dorvavia.common.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implements a concatenated input stream that sequentally reads data from
 * underlying streams.
 */
public class ConcatInputStream extends InputStream {
    /** Underlying input streams */
    final InputStream[] is;
    /** Index of the current stream to read */
    volatile int ptr;

    /**
     * Constructs a ConcatInputStream object with two underlying streams.
     * @param in1 the first underlying stream
     * @param in2 the second underlying stream
     */
    public ConcatInputStream(InputStream in1, InputStream in2) {
        if(in1 == null || in2 == null) {
            throw new NullPointerException("Null argument to "+
                                           "ConcatInputStream constructor not allowed");
        }
        is = new InputStream[2];
        is[0] = in1;
        is[1] = in2;
        ptr = 0;
    }

    /**
     * Reads next byte from underlying streams.
     * @return the next byte of data, or -1 if the end of underlying streams
     * is reached.
     * @exception IOException  if an I/O error has occurred.
     */
    public int read() throws IOException {
        int b = -1;
        // Skips past exhausted streams, so one call returns the first byte of the next non-empty
        // stream, or -1 only once every stream has ended.
        for( ; b < 0 && ptr < is.length; ) {
            b = is[ptr].read();
            if(b < 0) {
                //EOF on previous source;
                //close it and jump to the next source
                is[ptr].close();
                ptr++;
            }
        }
        return b;
    }

    /**
     * Reads array of bytes from underlying stream.
     * @param buf array that is filled in
     * @param off offset in array to start writing data
     * @param len maximum number of bytes to read
     * @return actual number of bytes read, or -1 if the end of underlying
     * streams is reached.
     * @exception IOException  if an I/O error has occurred.
     */
    public int read(byte buf[], int off, int len) throws IOException {
        int n = -1;
        for( ; n < 0 && ptr < is.length; ) {
            // A single call never spans two streams, so fewer than len bytes may come back at a
            // boundary. A len of 0 returns 0 without advancing.
            n = is[ptr].read(buf, off, len);
            if(n < 0) {
                //EOF on previous source,
                //close it and jump to the next source
                is[ptr].close();
                ptr++;
            }
        }
        return n;
    }


    /**
     * Closes this input stream and releases all resources
     * associated with underlying streams.
     * @exception IOException  if an I/O error has occurred.
     */
    public void close() throws IOException {
        // Streams already passed were closed while reading, so only the current and later ones are
        // closed here; a second close does nothing.
        for(; ptr < is.length;) {
            is[ptr].close();
            ptr++;
        }
    }

    /**
     * Returns the number of bytes that can be read from the current
     * stream without blocking.
     * @return the number of bytes that can be read from current stream
     * without blocking.
     * @exception IOException  if an I/O error has occurred.
     */
    public int available() throws IOException {
        // Reports only the current stream, so more bytes may be readable across the remaining
        // streams.
        return ptr < is.length ? is[ptr].available() : 0;
    }
}
