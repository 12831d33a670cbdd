package com.dorvavia.common.codecs;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding and decoding (java.util.Base64 underneath).
 */
public class Base64 {
    /** Option: no line breaks in the encoded text. Without it lines break after 76 characters. */
    public static final int DONT_BREAK_LINES = 8;

    public static String encodeBytes(byte[] bytes, int options) {
        java.util.Base64.Encoder encoder = (options & DONT_BREAK_LINES) != 0
            ? java.util.Base64.getEncoder()
            : java.util.Base64.getMimeEncoder(76, new byte[] { '\n' });

        return encoder.encodeToString(bytes);
    }

    /**
     * Line breaks and other characters outside the alphabet are skipped.
     * @throws IllegalArgumentException if the text is not valid base64
     */
    public static byte[] decode(String encoded) {
        return java.util.Base64.getMimeDecoder().decode(encoded.getBytes(StandardCharsets.ISO_8859_1));
    }
}
