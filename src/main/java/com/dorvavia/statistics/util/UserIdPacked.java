/*
 * Packs a user id string into one of two forms, a long or UTF-8 bytes, chosen once in the
 * constructor. Equality, hashing and toString all work on whichever form was chosen, and toString
 * turns either form back into text.
 */
package com.dorvavia.statistics.util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * A user id kept compactly as a time bin key: a decimal id as a long, anything else as its
 * UTF-8 bytes.
 */
public class UserIdPacked implements Serializable {
    static final long serialVersionUID = -767392264916575254L;

    protected long number = -1;
    protected byte[] bytes;

    public UserIdPacked(String userId) {
        // Only 1 to 18 digits with no leading zero become a number. Eighteen digits always fit in
        // a long, and a string like "007" is kept as bytes so that toString still gives "007" and
        // not "7".
        if (userId.length() > 0 && userId.length() < 19 && userId.charAt(0) != '0'
            && userId.matches("[0-9]+")) {
            number = Long.parseLong(userId);
        } else {
            try {
                bytes = userId.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof UserIdPacked)) {
            return false;
        }
        UserIdPacked other = (UserIdPacked) obj;
        return number == other.number && Arrays.equals(bytes, other.bytes);
    }

    public int hashCode() {
        return bytes != null ? Arrays.hashCode(bytes) : (int) (number ^ (number >>> 32));
    }

    public String toString() {
        if (bytes == null) {
            return String.valueOf(number);
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
