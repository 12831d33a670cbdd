/*
 * Decodes an HTTP "chunked" transfer-encoded stream so that readers see only the chunk payloads.
 * Every read goes through internalRead, which does one of four things: serves bytes left in an
 * internal buffer, reads a hex size line, copies a small chunk straight into the caller's array,
 * or buffers a chunk larger than the request. If a size line cannot be parsed, or the underlying
 * stream ends inside a chunk, the class switches for good to passing the remaining bytes through
 * unchanged. A zero-size chunk marks the end of the data. The read, available and close methods
 * all synchronize on the same lock object.
 */
package com.dorvavia.html;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class Dechunker extends FilterInputStream
{
    protected final static String CLASS = Dechunker.class.getName();
	protected final static Logger logger = Logger.getLogger(CLASS);
    protected Object lock = new Object();

    /**
     * Size of the current chunk. Together with bufferPosition it tells how many bytes of it are
     * still to be delivered.
     */
    private int chunkLength = 0;
    private byte[] buffer = null;
    private int bufferPosition = 0;
    /**
     * Once set, internalRead returns the remaining bytes raw from the underlying stream without
     * looking for size lines.
     */
    private boolean skipChunking = false;
    /**
     * Set by the zero-length end chunk or by end of stream where a size line was expected; after
     * that every internalRead returns -1 without touching the underlying stream.
     */
    private boolean endChunkFound = false;

    public Dechunker(InputStream in) {
        super(in);
    }

    public int read() throws IOException {
        byte[] cb = new byte[1];
        if (read(cb) == -1) {
            return -1;
        }
        // Masks the signed byte so that values 128 to 255 come back positive, which keeps -1 free
        // to mean end of stream.
        return cb[0]&255;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

  	public int read(byte[] b, int off, int len) throws IOException {
  		synchronized(lock) {
  		    ensureOpen();

      		if (off < 0 || off > b.length || len < 0
      				|| off + len > b.length || off + len < 0) {
      			throw new IndexOutOfBoundsException();
      		} else if (len == 0) {
      			return 0;
      		}

            // internalRead may return 0 after buffering a large chunk, so the loop keeps reading
            // while available reports bytes. For example, a 10-byte request against a 4096-byte
            // chunk first returns 0, then the loop copies 10 buffered bytes.
            int n = internalRead(b, off, len);
            if (n < 0) {
                return n;
            }
            while (n < len  && available() > 0) {
                int n1 = internalRead(b, off + n, len - n);
			    if (n1 < 0) {
				    break;
                }
			    n += n1;
      		}
    	    return n;
        }
    }

    public long skip(long n) throws IOException {
        // Reads and discards through the decoder, so size lines and CR LF separators are never
        // counted as skipped bytes.
        long skipped = 0;
        byte[] ignored = new byte[(int)Math.min(1024, n)];
        while (skipped < n) {
            int tmp =
                read(ignored, 0, (int)Math.min(ignored.length, n - skipped));
            if (tmp < 0) {
                return skipped;
            }
            skipped += tmp;
        }

        return skipped;
    }

    public int available() throws IOException {
        synchronized(lock) {
            ensureOpen();
            // Buffered chunk bytes are reported first. Otherwise this is the underlying stream's
            // count, which includes size lines that have not been decoded yet.
            return (bufferPosition < chunkLength)
                ? (chunkLength - bufferPosition)
                : in.available();
        }
    }
    
    public void close() throws IOException {
        synchronized(lock) {
            if (in != null) {
                in.close();
            }
            in = null;
            buffer = null;
        }     
    }

    public synchronized void mark(int readlimit) {
        throw new UnsupportedOperationException();
    }

    public synchronized void reset() throws IOException {
        throw new UnsupportedOperationException();
    }
        
    public boolean markSupported() {
        return false;
    }

    private void ensureOpen() throws IOException {
        if (in == null) {
            throw new IOException("Stream closed");
        }
    }

    /**
     * Reads one line byte by byte, dropping every CR and stopping at LF. It returns null only when
     * the stream ends before any byte is read.
     */
    private String readLine() throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;

        while (true) {
            c = in.read();
            if (c < 0) {
                if (sb.length() == 0) {
                    return null;
                }
                break;
            } else if (c == '\r') {
                continue;
            } else if (c == '\n') {
                break;
            }
            sb.append((char)c);
        }
        
        return sb.toString();
    }

    private int internalRead(byte[] b, int off, int len) throws IOException {

        if (endChunkFound) {
            return -1;
        }

        // Remaining bytes of the current chunk must be delivered before a new size line is read.
        if (buffer != null && bufferPosition < chunkLength) {
            int n = Math.min(len, chunkLength - bufferPosition);
            System.arraycopy(buffer, bufferPosition, b, off, n);
            bufferPosition += n;
            return n;
        }

        if (skipChunking) {
            return in.read(b, off, len);
        }

        bufferPosition = 0;
        String numberValue = readLine();
        try {
            // Chunk extensions after a semicolon are dropped before the hex size is parsed, so
            // "1a;name=x" gives a size of 26.
            int semicolon = numberValue.indexOf(';');
            String sizeValue = (semicolon >= 0)
                ? numberValue.substring(0, semicolon) : numberValue;
            chunkLength = Integer.parseInt(sizeValue.trim(), 16);
            if (chunkLength < 0) {
                throw new NumberFormatException(numberValue);
            }
        } catch (Exception e) {
            logger.logp(Level.INFO, CLASS, "internalRead",
						"Failed to decode a \"chunked\" HTTP stream, " +
						"delivering remaining data \"raw\".");
            skipChunking = true;
            if (numberValue == null) {
                endChunkFound = true;
                return -1;
            }
            // return the string as if it was data, but don't return it, because
            // we don't want *immediate* EOF in case the caller didn't just call
            // available() to find out how much data we have. When calling
            // available(), if this class returns at least 1 it shouldn't ever
            // return -1 until the outer stream does, even if nothing has been
            // lost.
            buffer = (numberValue + "\n").getBytes();
            // The unparsable line plus a newline becomes buffered data, so the next read delivers
            // it instead of losing it.
            chunkLength = buffer.length;
            return 0;
        }
        if (chunkLength == 0) {
            logger.fine("End chunk found.");
            endChunkFound = true;
            return -1;	// EOF. Also, we mustn't try to read another line because
            			// that would block.
        }
        // A chunk that fits in the request is read straight into the caller's array.
        // bufferPosition then reaches chunkLength, so the next call reads a new size line.
        if (chunkLength <= len) {
            int n = readChunk(b, off, chunkLength);
            bufferPosition += n;
            return n;
        } else {
            // A larger chunk is buffered whole and 0 is returned; the loop in read then drains it
            // in pieces through the buffer branch.
            buffer = readLargeChunk(chunkLength);
            chunkLength = buffer.length;
            return 0;
        }
    }

    /**
     * Reads up to length bytes in pieces of at most 8192, stopping early if the stream ends, and
     * then consumes the line ending that follows the chunk.
     */
    private byte[] readLargeChunk(int length) throws IOException {
        ByteArrayOutputStream out =
            new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] piece = new byte[Math.min(length, 8192)];
        int n = 0;
        while (n < length) {
            int tmp = in.read(piece, 0, Math.min(piece.length, length - n));
            if (tmp < 0) {
                logger.logp(Level.INFO, CLASS, "readChunk",
                            "Failed to decode a \"chunked\" HTTP stream, " +
                            "reached end of stream too early.");
                skipChunking = true;
                return out.toByteArray();
            }
            out.write(piece, 0, tmp);
            n += tmp;
        }
        byte[] data = out.toByteArray();
        if (logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, CLASS, "readChunk",
                        "Chunk content:", new Object[] { new String(data, 0, n) });
        }

        readLine();	// Read trailing CR LF.
        return data;
    }

    /**
     * Reads until chunkLength bytes have arrived at b from off. Callers pass len equal to
     * chunkLength, so the array is never overrun.
     */
    private int readChunk(byte[] b, int off, int len) throws IOException {
        int n = 0;
		while (n < chunkLength) {
            int tmp = in.read(b, n + off, len - n);
            if (tmp < 0) {
		        logger.logp(Level.INFO, CLASS, "readChunk",
							"Failed to decode a \"chunked\" HTTP stream, " +
							"reached end of stream too early.");
                skipChunking = true;
                return n;
            }
            n += tmp;
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.logp(Level.FINEST, CLASS, "readChunk",
                        "Chunk content:", new Object[] { new String(b, off, n) });
        }

        readLine();	// Read trailing CR LF.
        return n;
    }
}
