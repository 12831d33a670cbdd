/*
 * Forwards every DataInput read unchanged to the wrapped source, so a subclass can override only
 * the reads whose behaviour it changes and inherit the rest. The protected constructor means
 * instances come from subclasses or this package.
 */
package com.dorvavia.common.io;

import java.io.DataInput;
import java.io.IOException;

/**
 * <p>Use this class to extend when you are customizing <code>DataInput</code>
 * functionality.</p>
 */
public class DataInputWrapper implements DataInput {
    /**
     * The single delegate for all reads, fixed at construction. The wrapper adds no buffering or
     * state of its own, so reads through the wrapper and direct reads on this object share one
     * position.
     */
    private final DataInput _in;

    protected DataInputWrapper(DataInput in) {
        _in = in;
    }

    /*
     * @see java.io.DataInput#readBoolean()
     */
    public boolean readBoolean() throws IOException {
        return _in.readBoolean();
    }

    /*
     * @see java.io.DataInput#readByte()
     */
    public byte readByte() throws IOException {
        return _in.readByte();
    }

    /*
     * @see java.io.DataInput#readChar()
     */
    public char readChar() throws IOException {
        return _in.readChar();
    }

    /*
     * @see java.io.DataInput#readDouble()
     */
    public double readDouble() throws IOException {
        return _in.readDouble();
    }

    /*
     * @see java.io.DataInput#readFloat()
     */
    public float readFloat() throws IOException {
        return _in.readFloat();
    }

    /*
     * @see java.io.DataInput#readFully(byte[])
     */
    public void readFully(byte[] b) throws IOException {
        // Per the DataInput contract this blocks until b is full and throws EOFException if the
        // input ends first.
        _in.readFully(b);
    }

    /*
     * @see java.io.DataInput#readFully(byte[], int, int)
     */
    public void readFully(byte[] b, int off, int len) throws IOException {
        _in.readFully(b, off, len);
    }

    /*
     * @see java.io.DataInput#readInt()
     */
    public int readInt() throws IOException {
        return _in.readInt();
    }

    /*
     * @see java.io.DataInput#readLine()
     */
    public String readLine() throws IOException {
        return _in.readLine();
    }

    /*
     * @see java.io.DataInput#readLong()
     */
    public long readLong() throws IOException {
        return _in.readLong();
    }

    /*
     * @see java.io.DataInput#readShort()
     */
    public short readShort() throws IOException {
        return _in.readShort();
    }

    /*
     * @see java.io.DataInput#readUnsignedByte()
     */
    public int readUnsignedByte() throws IOException {
        return _in.readUnsignedByte();
    }

    /*
     * @see java.io.DataInput#readUnsignedShort()
     */
    public int readUnsignedShort() throws IOException {
        return _in.readUnsignedShort();
    }

    /*
     * @see java.io.DataInput#readUTF()
     */
    public String readUTF() throws IOException {
        // Reads a length-prefixed modified UTF-8 string as DataInput defines it.
        return _in.readUTF();
    }

    /*
     * @see java.io.DataInput#skipBytes(int)
     */
    public int skipBytes(int n) throws IOException {
        // May skip fewer than n bytes, so callers must use the returned count rather than assume
        // n.
        return _in.skipBytes(n);
    }
}
