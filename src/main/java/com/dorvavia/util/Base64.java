package com.dorvavia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding and decoding of bytes, serialized objects and streams (java.util.Base64
 * underneath). Encoded text has no line breaks; decoding skips line breaks and other characters
 * outside the alphabet, and gives an empty array for text that is not base64.
 */
public class Base64 {
    /** Stream mode: decode what is written. */
    public static final int DECODE = 0;

    /** Stream mode: encode what is written. */
    public static final int ENCODE = 1;

    public static String encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decode(String encoded) {
        return decode(encoded.getBytes(StandardCharsets.ISO_8859_1));
    }

    public static byte[] decode(byte[] encoded, int offset, int length) {
        byte[] part = new byte[length];
        System.arraycopy(encoded, offset, part, 0, length);

        return decode(part);
    }

    private static byte[] decode(byte[] encoded) {
        try {
            return java.util.Base64.getMimeDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    /**
     * Serializes the object and encodes the bytes.
     */
    public static String encodeObject(Serializable object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();

            return encodeBytes(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not serialize " + object, e);
        }
    }

    /**
     * Decodes and deserializes an object written by encodeObject.
     */
    public static Object decodeToObject(String encoded) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(decode(encoded)));

            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not deserialize base64 object", e);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Could not deserialize base64 object", e);
        }
    }

    /**
     * Encodes (mode ENCODE) or decodes (mode DECODE) what is written to it into the wrapped
     * stream. Close it to write the last group.
     */
    public static class OutputStream extends FilterOutputStream {
        private final int _mode;

        private final ByteArrayOutputStream _encoded;

        public OutputStream(java.io.OutputStream out, int mode) {
            super(mode == ENCODE ? java.util.Base64.getEncoder().wrap(out) : out);
            _mode = mode;
            _encoded = mode == ENCODE ? null : new ByteArrayOutputStream();
        }

        public void write(int b) throws IOException {
            if (_mode == ENCODE) {
                out.write(b);
            } else {
                _encoded.write(b);
            }
        }

        public void write(byte[] bytes, int offset, int length) throws IOException {
            if (_mode == ENCODE) {
                out.write(bytes, offset, length);
            } else {
                _encoded.write(bytes, offset, length);
            }
        }

        public void close() throws IOException {
            if (_mode != ENCODE) {
                out.write(decode(_encoded.toByteArray()));
            }

            super.close();
        }
    }
}
