/*
 * Wraps a stream so that once a read, skip, available, reset or close call fails with an
 * IOException, that same exception is kept. It is thrown again by every later read, skip,
 * available and reset before the wrapped stream is touched. mark and markSupported pass straight
 * through, and close does not check the stored exception first.
 */
package com.dorvavia.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Wraps an InputStream so that exceptions from any read operation is
 * saved in a member variable and re-thrown from later calls to the
 * reading methods in this class.
 */
public class ExceptionStoringInputStreamWrapper extends InputStream {
    protected static final String CLASS =
        ExceptionStoringInputStreamWrapper.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * Replaced only by a later failure of close, which is the one storing call that still reaches
     * the stream once this is set.
     */
    IOException exception;
    InputStream stream;

    /**
     * @param wrappee the contained stream that this class works as a
     * wrapper around.
     */
    public ExceptionStoringInputStreamWrapper(InputStream wrappee) {
        stream = wrappee;
    }

    /**
     * Rethrows any previous exception encountered when reading.
     */
    public void throwStoredException() throws IOException {
        // Public, so code holding the wrapper can check afterwards whether any earlier call
        // failed.
        if (exception != null) {
            throw exception;
        }
    }

    public int read() throws IOException {
        throwStoredException();

        try {
            int result = stream.read();

            return result;
        } catch (IOException e) {
            exception = e;
            throw e;
        }
    }

    public int read(byte[] buffer) throws IOException {
        // Routing through the three-argument form gives this overload the same stored-exception
        // check and storing.
        return read(buffer, 0, buffer.length);
    }

    public int read(byte[] buffer, int offset, int length)
            throws IOException {
        throwStoredException();

        try {
            int actualRead = stream.read(buffer, offset, length);

            return actualRead;
        } catch(IOException e) {
            exception = e;

            throw exception;
        }
    }

    public long skip(long bytes) throws IOException {
        throwStoredException();

        try {
            long skipped = stream.skip(bytes);

            return skipped;
        } catch (IOException e) {
            exception = e;

            throw exception;
        }
    }

    public int available() throws IOException {
        throwStoredException();

        try {
            int available = stream.available();

            return available;
        } catch (IOException e) {
            exception = e;

            throw exception;
        }
    }

    public void reset() throws IOException {
        throwStoredException();

        try {
            stream.reset();
        } catch(IOException e) {
            exception = e;

            throw exception;
        }
    }

    public void mark(int bytes) {
        stream.mark(bytes);
    }

    public boolean markSupported() {
        return stream.markSupported();
    }

    public void close() throws IOException {
        // close runs even after a stored failure, so the wrapped stream can still be released.
        try {
            stream.close();
        } catch(IOException e) {
            exception = e;

            throw exception;
        }
    }
}
