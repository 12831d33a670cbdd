package com.dorvavia.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The writing end of a pipe read through an {@link InputStreamPipe}; may be written from any
 * thread.
 */
public class OutputStreamPipe extends OutputStream {
    private final InputStreamPipe _sink;

    public OutputStreamPipe(InputStreamPipe sink) throws IOException {
        _sink = sink;
    }

    public void write(int b) throws IOException {
        _sink.receive(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] bytes, int offset, int length) throws IOException {
        _sink.receive(bytes, offset, length);
    }

    public void close() {
        _sink.closeWriter();
    }
}
