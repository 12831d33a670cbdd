/*
 * Builds each id by hashing the name, the secret, the current time with a per-instance counter,
 * and 16 fresh random bytes through MD5, then writing the 16-byte digest as lowercase hex.
 */
package com.dorvavia.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates unique ids of 32 hexadecimal characters (usable as user ids), from the given name and
 * secret, the time, a counter and random bytes.
 */
public class IdGenerator {
    private final String _name;
    private final String _secret;
    private final SecureRandom _random = new SecureRandom();
    /**
     * The counter gives two ids made in the same millisecond different time text.
     */
    private final AtomicLong _counter = new AtomicLong();

    public IdGenerator(String name, String secret) {
        _name = name;
        _secret = secret;
    }

    public String createId() {
        byte[] randomBytes = new byte[16];
        _random.nextBytes(randomBytes);

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // String.valueOf turns a null name or secret into the text "null" instead of throwing.
            md5.update(String.valueOf(_name).getBytes("UTF-8"));
            md5.update(String.valueOf(_secret).getBytes("UTF-8"));
            md5.update((System.currentTimeMillis() + ":" + _counter.incrementAndGet()).getBytes("UTF-8"));
            md5.update(randomBytes);

            byte[] digest = md5.digest();
            StringBuilder id = new StringBuilder(32);

            for (int i = 0; i < digest.length; i++) {
                // Each byte gives two hex digits, high nibble first; masking with 0xF undoes sign
                // extension, so byte -1 gives "ff".
                id.append(Character.forDigit((digest[i] >> 4) & 0xF, 16));
                id.append(Character.forDigit(digest[i] & 0xF, 16));
            }

            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 not available", e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 not available", e);
        }
    }
}
