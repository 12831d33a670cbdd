package com.dorvavia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * The reading end of a pipe fed by an {@link OutputStreamPipe}. Unlike PipedInputStream any
 * number of threads may write, and writers may come and go: reads block until data is written or
 * the pipe is closed.
 */
public class InputStreamPipe extends InputStream {
    private byte[] _buffer = new byte[4096];
    private int _start;
    private int _count;
    private boolean _closed;

    /**
     * Called by the writing end; grows the buffer as needed.
     */
    synchronized void receive(byte[] bytes, int offset, int length) throws IOException {
        if (_closed) {
            throw new IOException("Pipe closed");
        }

        if (_count + length > _buffer.length) {
            byte[] newBuffer = new byte[Math.max(_buffer.length * 2, _count + length)];
            copyOut(newBuffer, 0, _count);
            _buffer = newBuffer;
            _start = 0;
        }

        for (int i = 0; i < length; i++) {
            _buffer[(_start + _count + i) % _buffer.length] = bytes[offset + i];
        }

        _count += length;
        notifyAll();
    }

    /**
     * Called when the writing end is closed: readers get end of stream once the data is read.
     */
    synchronized void closeWriter() {
        _closed = true;
        notifyAll();
    }

    public synchronized int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);

        return n < 0 ? -1 : one[0] & 0xFF;
    }

    public synchronized int read(byte[] bytes, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }

        while (_count == 0) {
            if (_closed) {
                return -1;
            }

            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException("Interrupted while reading pipe");
            }
        }

        int n = Math.min(length, _count);
        copyOut(bytes, offset, n);
        _start = (_start + n) % _buffer.length;
        _count -= n;

        return n;
    }

    public synchronized int available() {
        return _count;
    }

    public void close() {
        closeWriter();
    }

    private void copyOut(byte[] target, int offset, int length) {
        for (int i = 0; i < length; i++) {
            target[offset + i] = _buffer[(_start + i) % _buffer.length];
        }
    }
}
