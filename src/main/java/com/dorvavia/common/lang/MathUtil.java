package com.dorvavia.common.lang;

public class MathUtil {
    
    /**
     * Largest power of two an int can hold: 2^30 = 1073741824.
     */
    public static final int MAX_POW2_INTEGER = 1 << 30;
    
    /**
     * Finds the next power of 2 value from a given 32 bits start value. The
     * smallest power of 2 strictly greater than the start value is returned
     * (1 for a start value of 0).
     * 
     * @param x a non-negative integer value less than MAX_POW2_INTEGER
     * @return next greater power of 2 value
     * @throws IllegalArgumentException in case of a negative input parameter
     *                                  or one not less than MAX_POW2_INTEGER
     */
    public static int findNextPow2(int x)
    {
        // Inputs below 2^30 keep the result at most 2^30, so it cannot overflow.
        if (x<0 || x>=MAX_POW2_INTEGER) {
            throw new IllegalArgumentException(
                "Invalid value ("+x+"). The value must be positive and" +
                " less than or equal to " + MAX_POW2_INTEGER);
        }

        // Copies the highest set bit into every lower bit, giving 2^k - 1, and the +1 gives the
        // next power. For example, 5 becomes 7 and then 8, 8 becomes 15 and then 16, and 0 gives
        // 1.
        x |= x >>> 1;
        x |= x>>> 2;
        x |= x >>> 4;
        x |= x >>> 8;
        x |= x >>> 16;
        x+=1;

        return x;
    }
}
