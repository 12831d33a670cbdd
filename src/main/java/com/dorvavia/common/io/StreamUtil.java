package com.dorvavia.common.io;

import com.dorvavia.common.logging.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Basic utility methods concering streams
 * 
 * Related to classes in <code>com.dorvavia.common.io</code>:
 * <ul>
 *  <li>{@link com.dorvavia.common.io.FileUtil}</li>
 * </ul>
 */
public class StreamUtil {
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Copies in 1 KB chunks until end of stream, then flushes the output. Neither stream is
     * closed. A read of zero bytes just loops again.
     */
    public static void connect(InputStream is, OutputStream os)
            throws IOException {

        byte[] buff = new byte[1024];

        for (int size = is.read(buff); size >= 0; size = is.read(buff)) {
            os.write(buff, 0, size);
        }

        os.flush();
    }

    /**
     * Like connect, but closes both streams before returning (or throwing an
     * exception).
     */
    public static void connectAndClose(InputStream is, OutputStream os)
            throws IOException {
        // Both closes run even if copying fails. Close errors are logged, not thrown, so the copy
        // exception is the one that propagates.
        try {
            connect(is, os);
        }
        finally {
            close(is);
            close(os);
        }
    }

    public static void connect(Reader in, Writer out) throws IOException {

        char[] buff = new char[1024];

        for (int size = in.read(buff); size >= 0; size = in.read(buff)) {
            out.write(buff, 0, size);
        }

        out.flush();
    }

    /**
     * Assert that a object is serializable, i.e. implements
     * {@link java.io.Serializable}. Null is accepted.
     * 
     * @param object The object to check
     * @throws IllegalArgumentException if the object is not serializable
     */
    public static void assertSerializable(Object object) {
        // Only the object's own class is checked, not whether its fields are serializable.
        if (object == null) {
            return;
        }

        if (!(object instanceof Serializable)) {
            throw new IllegalArgumentException("Not serializable " + object);
        }
    }

    /**
     * Closes an OutputStream without throwing any exception. If something goes
     * wrong, a warning will be logged.
     */
    public static void close(OutputStream s) {
        if (null == s) {
            return;
        }

        try {
            s.close();
        }
        catch (IOException e) {
            LOG.log(Level.WARNING, "Got exception when closing OutputStream.",
                    e);
        }
    }

    /**
     * Closes an InputStream without throwing any exception. If something goes
     * wrong, a warning will be logged.
     */
    public static void close(InputStream s) {
        if (null == s) {
            return;
        }

        try {
            s.close();
        }
        catch (IOException e) {
            LOG.log(Level.WARNING, "Got exception when closing InputStream.", e);
        }
    }

    /**
     * Make sure that we try to read trough the whole stream. The return value
     * will differ from buffer.length only if we reached end of file.
     * 
     * @return the number of bytes read into the buffer
     * @throws IOException
     */
    public static int readFully(InputStream in, byte[] buffer)
            throws IOException {
        // A single read may return fewer bytes than asked, so reading repeats until the buffer is
        // full or the stream ends. An empty buffer returns 0 after one zero-length read.
        int offset = 0;
        int bytesLeftToRead = buffer.length;

        for (int bytesRead = in.read(buffer, offset, bytesLeftToRead); bytesRead >= 0; bytesRead = in
                .read(buffer, offset, bytesLeftToRead)) {
            offset += bytesRead;
            bytesLeftToRead -= bytesRead;

            if (bytesLeftToRead == 0) {
                break;
            }
        }

        return offset;
    }
    
    /**
     * Read the provided stream into a string. The stream is interpreted as text stream 
     * containing the encoding value provided.
     * 
     * This function is obviously not suitable for reading large streams, but can be 
     * used in order to read for example a serialized XML variable stored on a jar file
     * on the classpath.
     */
    public static String readFullyToString(InputStream stream, String charset) throws IOException {
        StringWriter sw = new StringWriter();
        // Charset.forName throws for an unknown or illegal name before anything is read. The
        // stream is not closed.
        InputStreamReader reader = new InputStreamReader(stream, Charset.forName(charset));
        StreamUtil.connect(reader, sw);
        return sw.toString();
    }

  
    /**
     * Reads the provided stream into a string in a background thread.
     */
    public static Future<String> readFullyToStringInBackground(final InputStream stream, final String charset) {
        // Each call starts a new single-thread executor. An IOException from reading reaches the
        // caller through Future.get, wrapped in an ExecutionException.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> future = executor.
                submit(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return readFullyToString(stream, charset);
                    }
                });
        executor.shutdown();
        return future;
    }
}
