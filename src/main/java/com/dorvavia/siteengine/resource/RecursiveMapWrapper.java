package com.dorvavia.siteengine.resource;

import java.util.Map;

/**
 * Template lookups never touch the map until a Key is turned into a string, so a chain like
 * $str.foo.bar only builds the key "foo.bar".
 */
public class RecursiveMapWrapper implements MapWrapper
{
    private Map map;

    public RecursiveMapWrapper(Map map)
    {
        this.map = map;
    }

    /**
     * Get the given key.
     *
     * If the key doesn't exist, its string form is "???<key>???".
     */
    public Object get(String key)
    {
        // Returns a Key even for unknown names, so traversal never fails part way.
        return new Key(key);
    }

    /**
     * Represents a single key in a map.
     */
    public final class Key
    {
        private String key;

        public Key(String key) {
            this.key = key;
        }

        /**
         * Returns the sub key with the given name of this key.
         */
        public Key get(String key) {
            String newKey;

            if (this.key == null) {
                newKey = key;
            } else {
                // Segments join with a dot: Key "foo" then get("bar") gives "foo.bar".
                newKey = this.key + '.' + key;
            }

            return new Key(newKey);
        }

        /**
         * Returns the String value for this key, "" if there is no key,
         * or "???<key>???" if the key does not exist in the map.
         */
        public String toString() {
            if (key == null) {
                return "";
            }
            // A key mapped to null is shown the same way as a missing key.
            if (map.get(key) == null) {
                return "???" + key + "???";
            } else {
                // Values must be Strings; any other type throws ClassCastException.
                return (String) map.get(key);
            }
        }
    }
}
