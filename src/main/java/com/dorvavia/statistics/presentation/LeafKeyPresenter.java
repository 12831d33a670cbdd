/*
 * Presents the text after the last occurrence of a configurable separator in the key, optionally
 * URL-decoding it as UTF-8. The separator comes from the "separator" setting and defaults to "/".
 * Decoding is switched on by the boolean "decode" setting, which defaults to false.
 */
package com.dorvavia.statistics.presentation;

import com.dorvavia.pear.config.ConfigRead;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * get the last part of the path.
 */
public class LeafKeyPresenter implements KeyPresenter {

    public static final long serialVersionUID = 1L;

    protected static final String CLASS = LeafKeyPresenter.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    static final String SEPARATOR_PROPERTY = "separator";

    static final String UNESCAPING_PROPERTY = "decode";

    String separator = "/";

    /**
     * Created lazily and only when decoding is enabled, so a non-null result from getURLDecoder is
     * what turns decoding on; the decode call itself is static. Because the field is transient, it
     * is null after deserialization, and getURLDecoder creates it again on first use.
     */
    private transient URLDecoder decoder;

    private boolean unescape;

    String name;

    public LeafKeyPresenter(ConfigRead config) {
        if (config.isSet(SEPARATOR_PROPERTY)) {
            this.separator = config.getString(SEPARATOR_PROPERTY);
        }
        this.unescape = config.getBoolean(UNESCAPING_PROPERTY, false);
        name = config.getString("name");
    }

    public String getName() {
        return name;
    }

    private URLDecoder getURLDecoder() {
        if (decoder == null && unescape) {
            decoder = new URLDecoder();
        }
        return decoder;
    }

    public String presentKey(Object key) {
        final String CN = "presentKey";

        logger.entering(CLASS, CN, new Object[] {
            key
        });
        // A null key throws NullPointerException here, before the try.
        String leaf = key.toString();
        try {
            int separatorIndex = leaf.lastIndexOf(separator);

            // Example: for "/news/a%20b" the last "/" is at index 5, and 11 > 6, so the leaf is
            // "a%20b", which decodes to "a b". A separator at index 0, a trailing separator, or no
            // separator (-1) keeps the whole key and logs at FINE.
            if (0 < separatorIndex && leaf.length() > separatorIndex + separator.length()) {
                leaf = leaf.substring(separatorIndex + separator.length());
            } else {
                logger.logp(Level.FINE, CLASS, CN, "Couldn't parse key", new Object[] {
                    key, separator, new Integer(separatorIndex)
                });
            }
            if (getURLDecoder() != null && leaf != null) {
                try {
                    getURLDecoder();
                    // A malformed escape, such as a trailing "%", throws IllegalArgumentException,
                    // which the generic catch swallows, leaving the undecoded leaf. Only
                    // UnsupportedEncodingException is turned into a RuntimeException.
                    leaf = URLDecoder.decode(leaf, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    // should never occur, UTF-8 is a MUST according to the Java spec.
                    throw new RuntimeException("JVM doesn't support UTF-8!!!!!");
                } catch (Exception e) {
                    // just ignore
                }

            }
            return leaf;
        } finally {
            logger.exiting(CLASS, CN, leaf);
        }
    }

}
