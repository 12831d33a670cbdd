package com.dorvavia.common.lang;

/**
 * Utility functions for C # style null safe object methods.
 */
public class ObjectUtil {
    public static final String NULL_STRING = "<null>";
    /**
     * The hash returned for null here and in ArrayUtil.hash.
     */
    public static final int NULL_HASH = 4711;

    /**
     * Returns the result of toString if object != null, return the string
     * "<null>" otherwise.
     */
    public static String toString(Object o) {
        return toString(o, NULL_STRING);
    }

    /**
     * Returns the result of toString if object != null, return null null
     * otherwise.
     */
    public static String toStringOrNull(Object o) {
        return toString(o, null);
    }

    private static String toString(Object o, String nullResponse) {
        // Shared by toString and toStringOrNull. They differ only in what a null argument
        // produces.
        return (o != null ? o.toString() : nullResponse);
    }
    
    /**
     * Returns the result of hashCode if object != null, returns NULL_HASH
     * otherwise.
     * 
     * Note that the defined values of equals() and hash() for a given object
     * o will not work as expected for some collections if o is part of that
     * collection when it's hash() return NULL_HASH and it is later changed 
     * and puts someting int o that results in an object hash value != NULL_HASH.
     * The collection will in this case be unable to maintain it's state correctly
     * and operations involving it's contents will most likely fail in some randomish
     * ways.
     */
    public static int hash(Object object) {
        return (object != null ? object.hashCode() : NULL_HASH);
    }
    
    /**
     * Compares two objects for equality. Two nulls are regarded as equal.
     * 
     * @return true if o1 == null ? o2 == null : o1.equals(o2)
     * 
     */
    public static boolean equals(Object o1, Object o2) {
        // o1.equals is only called with a non-null argument. A null o2 against a non-null o1 is
        // false without calling equals.
        return (o1 == null ? o2 == null : (o2 != null ? o1.equals(o2) : false));
    }
    
    /**
     * Compares to Comparable objects. If one is null the other will be regarded
     * as being a higher value.
     * @return 0 if both are null, otherwise -1 or 1 if one is null, otherwise
     *         comparable1.compareTo(comparable2)
     */
    @SuppressWarnings("unchecked")
    public static int compare(Comparable comparable1, Comparable comparable2) {
        if (comparable1 == null || comparable2 == null) {
            // Null sorts before any non-null value. For example, compare(null, "a") is -1,
            // compare("a", null) is 1, and two nulls give 0.
            return equals(comparable1, comparable2) ? 0 : (comparable1 == null ? -1 : 1);
        } else {
            // A raw call, so Comparables of unrelated types can throw ClassCastException from
            // compareTo.
            return comparable1.compareTo(comparable2);
        }
    }
}
