package com.dorvavia.common.codecs;

/**
 * Base64 encoding and decoding, handed on to com.dorvavia.util.Base64: decoding skips line breaks and other
 * characters outside the alphabet, and gives an empty array for text that is not base64.
 */
public class Base64 {
    /** Option: no line breaks in the encoded text. Without it lines break after 76 characters. */
    public static final int DONT_BREAK_LINES = 8;

    public static String encodeBytes(byte[] bytes, int options) {
        return (options & DONT_BREAK_LINES) != 0 ? com.dorvavia.util.Base64.encodeBytes(bytes)
            : java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(bytes);
    }

    public static byte[] decode(String encoded) {
        return com.dorvavia.util.Base64.decode(encoded);
    }
}
