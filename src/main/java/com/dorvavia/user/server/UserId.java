package com.dorvavia.user.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.Hash;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class that identifies a user. To create a unique user id call
 * <code>UserServer.createUserId()</code>.
 * 
 */
@PublicApi
public class UserId implements PrincipalId
{
    protected final static String CLASS = UserId.class.getName();

    protected final static Logger logger = Logger.getLogger(CLASS);

    static final long serialVersionUID = -4147205617896396478L;
    
    private String userIdString; // not null, 1 to 32 chars, all of them [0-9a-zA-Z]
    private int hash;           // calculated from the other fields, and cached for speed

    /**
     * Creates a UserId from a string that has at most 32 alphanumeric characters. You can
     * create this string by calling {@link UserServer#createUserId()} for example.
     * @param s The String version of the userId.
     * @exception java.lang.IllegalArgumentException If the string doesn't meet the pattern described above. 
     */
    public UserId(String s) throws IllegalArgumentException
    {
        // Checks run in order: null, empty, length, then each character, so the message names the
        // first rule broken. A 32-character id passes and a 33-character id fails.
        if (s==null) {
            throw new IllegalArgumentException("null userId string");
        }
        int len = s.length();
        if (len==0) {
            throw new IllegalArgumentException("empty userId string");
        }
        if (len > 32) {
            throw new IllegalArgumentException("too long userId string");
        }
        // Accepts only ASCII 0-9, A-Z and a-z, using range checks, so non-ASCII letters such as
        // 'é' fail. The cases in main probe each boundary: '/' just below '0', ':' just above '9',
        // '@' below 'A', '[' above 'Z', '`' below 'a' and '{' above 'z'.
        for (int i = 0; i < len; ++i) {
            char c = s.charAt(i);
            if (c < '0') {
                throw new IllegalArgumentException("bad char at index "+i+" of: "+s);
            }
            if (c > '9') {
                if (c < 'A') {
                    throw new IllegalArgumentException("bad char at index "+i+" of: "+s);
                }
                if (c > 'Z') {
                    if (c < 'a') {
                        throw new IllegalArgumentException("bad char at index "+i+" of: "+s);
                    }
                    if (c > 'z') {
                        throw new IllegalArgumentException("bad char at index "+i+" of: "+s);
                    }
                }
            }
        }
        userIdString = s;
        // A hash of 0 marks the value as not yet computed. If Hash.hash itself returns 0, the
        // value is simply recomputed on each call, which is still correct.
        hash = 0;
    }

    /**
     * Returns if this userId is equal to the parameter.
     * @param another The object to be compared to.
     */
    public boolean equals(Object another)
    {
        if (another==null) {
            return false;
        }
        if (another instanceof UserId) {
            // Equality uses only the id string and is case-sensitive, so "abc" and "ABC" are
            // different users.
            return ((UserId) another).getPrincipalIdString().equals(userIdString);
        }
        // A plain String with the same characters also matches, and the comparison is logged as a
        // warning.
        if (another instanceof String) {
            logger.logp(Level.WARNING, CLASS, "equals", "comparing UserId to String");
            if (another.equals(userIdString)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the hashCode of this UserId.
     */
    public int hashCode()
    {
        // Lazy cache. The string never changes, so threads that compute it at the same time store
        // the same value.
        if (hash == 0) {
            int len = userIdString.length();
            char[] chars = new char[len];
            userIdString.getChars(0,len,chars,0);
            hash = Hash.hash(chars);
        }
        return hash;
    }

    /**
     * Returns the string representation of the user id, without the
     * prefix and suffix added by {@link UserId#toString}.
     * @return A String with the string representation of this UserId.
     */
    public String getPrincipalIdString()
    {
        return userIdString;
    }

    /**
     * Returns a string prefixed with "UserId(" and suffixed with ')'
     * for debugging.
     */
    public String toString()
    {
        return "UserId("+userIdString+')';
    }
    
    /**
     * With no arguments, runs the boundary cases. With a number, times that many constructions of
     * a 32-character id and prints the average. A non-numeric argument throws
     * NumberFormatException, and 0 loops prints NaN.
     */
    public static void main(String args[]) {
        if (args.length == 0) {
            test("012789abcxyzABCXYZ");
            test(null);
            test("");
            test("01234567890123456789012345678912");
            test("012345678901234567890123456789123");
            test("0/.");
            test("9:;");
            test("A@?");
            test("Z[\\");
            test("a`_");
            test("z{|");
        } else {
            int loops = Integer.parseInt(args[0]);
            long start = System.currentTimeMillis();
            for (int i=0; i<loops; ++i) {
                new UserId("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
            }
            long stop = System.currentTimeMillis();
            System.out.println(""+((double)(stop-start)/loops)+" ms/loop");
        }
    }
    /**
     * Prints the input, then either ok or the rejection message; a null input prints as "null".
     */
    public static void test(String uids) {
        System.out.print(uids+" -> ");
        try {
            new UserId(uids);
            System.out.println("ok");
        } catch (IllegalArgumentException e) {
            System.out.println("fail: "+e.getMessage());
        }
    }
}
