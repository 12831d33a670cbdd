/*
 * Case-insensitive regular-expression check for whether a string contains a match anywhere; an
 * empty expression disables matching, so contains then returns false.
 */
package com.dorvavia.paywall;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Whitelist {
    private final Pattern pattern;

    public Whitelist(String whitelist) {
        if (!whitelist.isEmpty()) {
            pattern = Pattern.compile(whitelist, Pattern.CASE_INSENSITIVE);
        } else {
            pattern = null;
        }
    }

    public boolean contains(String str) {
        boolean isWhitelisted = false;

        if (pattern != null && str != null) {
            Matcher matcher = pattern.matcher(str);
            // Uses find rather than matches, so the pattern "bot" accepts "MyBot/1.0" without
            // anchors.
            isWhitelisted = matcher.find();
        }

        return isWhitelisted;
    }
}
