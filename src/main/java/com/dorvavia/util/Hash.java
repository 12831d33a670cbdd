package com.dorvavia.util;

/**
 * Hash code helpers. The two-argument forms mix a value into an earlier hash, so a hash of
 * several values is built as hash(c, hash(b, hash(a))).
 */
public class Hash {
    private static final int SEED = 17;
    private static final int FACTOR = 31;

    public static int hash(int value) {
        return hash(value, SEED);
    }

    public static int hash(int value, int hash) {
        return hash * FACTOR + value;
    }

    /**
     * Null hashes as 0.
     */
    public static int hash(Object value) {
        return hash(value, SEED);
    }

    public static int hash(Object value, int hash) {
        return hash(value != null ? value.hashCode() : 0, hash);
    }

    public static int hash(char[] chars) {
        int hash = SEED;

        for (int i = 0; i < chars.length; i++) {
            hash = hash(chars[i], hash);
        }

        return hash;
    }
}
