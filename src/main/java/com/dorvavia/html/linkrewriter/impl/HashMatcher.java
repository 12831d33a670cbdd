package com.dorvavia.html.linkrewriter.impl;

import java.util.Hashtable;

/**
 * Construct a HashMatcher and put your values with a depth of up to three,
 * null being the wildcard: this.put("href", null, "jsp", new Boolean(true));
 * this.put("src", null, "gif", new Boolean(false)); A lookup falls back to
 * the wildcard value of a level when its key is not found. If no default
 * was set, the result is null.
 **/
public class HashMatcher {

    /**
     * Never holds null values, because put removes the key instead.
     */
    Hashtable level = new Hashtable();
    Object defaultValue = null; // The "any" value

    /**
     * Construct level-0.
     */
    public void put(String key, Object value) {
        // A null key sets the wildcard; a null value removes the key.
        if (key == null) {
            defaultValue = value;
        } else if (value != null) {
            level.put(key, value);
        } else {
            level.remove(key);
        }
    }

    /**
     * Construct level-1.
     */
    public void put(String key0, String key1, Object leaf) {
        Object v0;

        if (key0 == null) {
            v0 = defaultValue;
        } else {
            v0 = level.get(key0);
        }

        // A leaf already stored under key0 is replaced by a new table, so that leaf is lost.
        if (v0 == null || !(v0 instanceof HashMatcher)) {
            v0 = new HashMatcher();
            this.put(key0, v0); // put new table
        }

        HashMatcher m0 = (HashMatcher) v0;

        m0.put(key1, leaf); // leaf = value
    }

    /**
     * Construct level-2.
     */
    public void put(String key0, String key1, String key2, Object leaf) {
        Object v0;

        if (key0 == null) {
            v0 = defaultValue;
        } else {
            v0 = level.get(key0);
        }

        if (v0 == null || !(v0 instanceof HashMatcher)) {
            v0 = new HashMatcher();
            this.put(key0, v0); // put new table
        }

        HashMatcher m0 = (HashMatcher) v0;

        m0.put(key1, key2, leaf); // leaf = value
    }

    /**
     * An unknown key falls back to the wildcard, which may itself be null.
     */
    public Object get(String key) {
        if (key == null) {
            return defaultValue;
        }

        Object v = level.get(key);

        if (v != null) {
            return v;
        }

        return defaultValue;
    }

    public Object get(String key0, String key1) {
        Object v0;

        if (key0 == null) {
            v0 = defaultValue;
        } else {
            v0 = get(key0);
        }

        // A leaf found before the last level answers for all deeper keys.
        if (v0 instanceof HashMatcher) {
            HashMatcher m0 = (HashMatcher) v0;

            return m0.get(key1);
        } else {
            return v0;
        }
    }

    public Object get(String key0, String key1, String key2) {
        Object v0;

        if (key0 == null) {
            v0 = defaultValue;
        } else {
            v0 = get(key0);
        }

        if (v0 instanceof HashMatcher) {
            HashMatcher m0 = (HashMatcher) v0;

            return m0.get(key1, key2);
        } else {
            return v0;
        }
    }

    /**
     * With this data: img/src/gif gives "abs" through the src wildcard, a/href/jsp gives "rew",
     * a/href/pdf and a/href/null give "nada", and notthere/... gives null.
     */
    public static void main(String[] argv) {
        // tag, attr, extension (null = any), value
        String[] demo = new String[] {
                "img", "src", null, "abs",
                "a", "href", "html", "rew",
                "a", "href", "jsp", "rew",
                "a", "href", null, "nada"
        };
        HashMatcher top = new HashMatcher();
        String key0;
        String key1;
        String key2;
        String value;

        for (int i = 0; i < demo.length; i += 4) {
            key0 = demo[i];
            key1 = demo[i + 1];
            key2 = demo[i + 2];
            value = demo[i + 3];
            top.put(key0, key1, key2, value);
        }

        System.out.println(top.get("img", "src", "gif"));

        System.out.println(top.get("a", "href", "jsp"));

        System.out.println(top.get("a", "href", "pdf"));

        System.out.println(top.get("notthere", "sdas", "pdf"));

        System.out.println(top.get("a", "href", null));
    }
}
