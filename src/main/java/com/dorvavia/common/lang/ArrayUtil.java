package com.dorvavia.common.lang;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * collection of useful static array methods.
 *
 */
public class ArrayUtil extends ObjectUtil {
    /**
     * Used by toString(Object, String) when the delimiter passed is null.
     */
    public static final String DEFAULT_DELIMITER = ", ";

    /**
     * Converts an array of bytes to it's hex string representation.
     *
     * @param   array   the byte array.
     *
     * @return  string of hex characters.
     */
    public static String toHexString(byte[] array) {
        // A null array gives an empty string, not "<null>".
        if (array != null) {
            StringBuffer hexString = new StringBuffer();
            
            for(int i = 0; i < array.length; i ++) {
                String hexValue = Integer.toHexString(array[i] & 0xff);
                
                // Pads single-digit values to two characters. For example, 10 becomes "a" and is
                // written as "0a".
                if(hexValue.length() == 1)
                    hexString.append("0");

                hexString.append(hexValue);
            }
            
            return hexString.toString();
        }
        
        return "";
    }
    
    /**
     * Returns null for a null array. Otherwise each element is wrapped in a new array of the same
     * length.
     */
    public static Integer[] box(int array[]) {
        if (array != null) {
            Integer rc[] = new Integer[array.length];
            
            for (int i = 0; i < array.length; i++) {
                rc[i] = new Integer(array[i]);
            }
            
            return rc;
        }
        
        return null;
    }

    public static Long[] box(long array[]) {
        if (array != null) {
            Long rc[] = new Long[array.length];
            
            for (int i = 0; i < array.length; i++) {
                rc[i] = new Long(array[i]);
            }
            
            return rc;
        }
        
        return null;
    }

    public static int[] unbox(Integer array[]) {
        if (array != null) {
            int rc[] = new int[array.length];

            for (int i = 0; i < array.length; i++) {
                // A null element throws NullPointerException.
                rc[i] = array[i].intValue();
            }

            return rc;
        }

        return null;
    }

   public static int[] unboxStringToInt(Object array[]) {
        return unboxStringToInt(array, 10);
    }

    /**
     * Each element is parsed from its toString() in the given radix. For example, "ff" with base
     * 16 gives 255. A null element throws NullPointerException, and an unparsable one throws
     * NumberFormatException.
     */
    public static int[] unboxStringToInt(Object array[], int base) {
        if (array != null) {
            
            int rc[] = new int[array.length];

            for (int i = 0; i < array.length; i++) {
                rc[i] = Integer.parseInt(array[i].toString(), base);
            }

            return rc;
        }

        return null;
    }

    
    /**
     * Display the objects in array
     */
    public static String toString(Object array) throws IllegalArgumentException {
        // Uses List formatting, so {1, 2} gives "[1, 2]". A non-array argument throws
        // IllegalArgumentException from asList.
        return ((array != null) ? asList(array).toString() : "<null>");
    }

    /**
     * Display the objects in array using delimiter to separate values.
     */
    public static String toString(Object array, String delimiter) throws IllegalArgumentException {
        if (array == null)
            return "<null>";

        // The result has no brackets. For example, {1, 2, 3} with "|" gives "1|2|3", and an empty
        // array gives "".
        if(delimiter == null)
            delimiter = DEFAULT_DELIMITER;
        
        Class type = array.getClass();
        
        if (!type.isArray())
            throw new IllegalArgumentException(array + " is not an array.");
        
        StringBuffer buf = new StringBuffer();
        
        // Reflection also handles primitive arrays, whose elements are boxed before being
        // appended.
        int length = Array.getLength(array);
        
        if (length > 0) {
            buf.append(Array.get(array, 0));
            
            for (int i = 1; i < length; i++)
                buf.append(delimiter + Array.get(array, i));
        }
        
        return buf.toString();
    }
    
    /**
     * Returns this array as a List.
     */
    public static List asList(Object array) throws IllegalArgumentException {
        if (array == null)
            return null;
        
        Class type = array.getClass();
        
        if (!type.isArray())
            throw new IllegalArgumentException(array + " is not an array.");
    
        int length = Array.getLength(array);
        
        // The list is a new copy, so later changes to the array are not seen. Primitive elements
        // are boxed.
        List list = new ArrayList(length);
        
        for (int i = 0; i < length; i++) {
            list.add(Array.get(array, i));
        }
        
        return list;
    }
    
    /**
     * Compare two objects that can be either arrays or something else using
     * equals.
     */
    public static boolean equals(Object a1, Object a2) {
        // Two nulls are equal. A single null is never equal to anything.
        if (a1 == null || a2 == null) {
            return (a1 == null ? a2 == null : false);
        }
        
        Class a1c = a1.getClass();
        Class a2c = a2.getClass();
    
        // Primitive arrays need the matching Arrays.equals overload. Any other array class here is
        // a reference array, so the final Object[] cast succeeds.
        if (a1c == a2c && a1c.isArray()) {
            if (a1c == boolean[].class)
                return Arrays.equals((boolean[])a1, (boolean[])a2);
            else if (a1c == byte[].class)
                return Arrays.equals((byte[])a1, (byte[])a2);
            else if (a1c == char[].class)
                return Arrays.equals((char[])a1, (char[])a2);
            else if (a1c == double[].class)
                return Arrays.equals((double[])a1, (double[])a2);
            else if (a1c == float[].class)
                return Arrays.equals((float[])a1, (float[])a2);
            else if (a1c == int[].class)
                return Arrays.equals((int[])a1, (int[])a2);
            else if (a1c == long[].class)
                return Arrays.equals((long[])a1, (long[])a2);
            else if (a1c == short[].class)
                return Arrays.equals((short[])a1, (short[])a2);
            else
                return Arrays.equals((Object[])a1, (Object[])a2);
        } else if (a1 instanceof Object[] && a2 instanceof Object[]) {
            // Reference arrays of different classes, such as String[] and Object[], are still
            // compared element by element.
            return Arrays.equals((Object[])a1, (Object[])a2);
        } else {        
            // Plain objects use equals(). A primitive array paired with an object of another class
            // also ends up here.
            return a1.equals(a2);
        }
    }

    /**
     * Compute a hash code of object. If object is not an array this method
     * will delegate to object.hashCode, else the hash codes of all array
     * elements will be combined into a total hash value.
     */
    public static int hash(Object object) {
        if (object == null) {
            return NULL_HASH;
        }
        
        Class type = object.getClass();
        
        if (!type.isArray()) {
            return object.hashCode();
        } else {
            int length = Array.getLength(object);
            // Seeded with the length and folded with 31. For example, int[]{1, 2} gives 2, then
            // 63, then 1955. An empty array hashes to 0.
            int hash = length;

            for (int i = 0; i < length; i++) {
                Object element = Array.get(object, i);
                    
                hash = 31 * hash + (element == null ? 0 : element.hashCode());
            }
            
            return hash;
        }
    }
    
    /**
     * A map key class wrapping an array of Objects to make it usable in
     * equivalence comparing HashMaps.
     */
    public static class Key {
        /**
         * Stored as given, not copied. Changing the contents while this key is in a map changes
         * its hashCode.
         */
        private final Object[] array;
        
        /**
         * Create a new key.
         *
         * @param  array  the array to be wrapped by this key object.
         */
        public Key(Object[] array) {
            this.array = array;
        }
        
        /**
         * A <code>Key</code> object is consireded equal to another if their
         * respective arrays have equal content.
         */
        public boolean equals(Object o) {
            if (o instanceof Key)
                return ArrayUtil.equals(array, ((Key)o).array);
            else
                return false;
        }
        
        /**
         * A <code>Key</code> object's hash code is set to the hashcode
         * of it's embedded array.
         */
        public int hashCode() {
            // A null array hashes to NULL_HASH.
            return ArrayUtil.hash(array);
        }
        
        /**
         * The <code>toString</code> method for a <code>Key</code> object
         * will return a string representing it's embedded array.
         */
        public String toString() {
            // Uses the List style of ArrayUtil.toString(Object), or "<null>" for a null array.
            return ArrayUtil.toString(array);
        }
    }
}
