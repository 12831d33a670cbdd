package com.dorvavia.siteengine.dispatcher.mode.filter;

import java.util.regex.Pattern;

public class MatcherAcceptHeader {
    private final String acceptHeaderValue;

    /**
     * Separators are a bare comma, or a parameter list up to and including the next comma or the
     * end. So "text/html;q=0.9,a/b" splits into "text/html" and "a/b".
     */
    private static final Pattern headerSplitPattern = Pattern.compile("(,)|(;[^,]*,?)");

    public MatcherAcceptHeader(String acceptHeaderValue) {
        this.acceptHeaderValue = acceptHeaderValue;
    }

    public boolean match(String testString) {
        boolean match = false;
        // A null header never matches. Each entry is compared exactly, with no case folding.
        if (testString != null) {
            String[] headerValues = headerSplitPattern.split(testString);
            for (int i = 0; i < headerValues.length; i++) {
                if (acceptHeaderValue.equals(headerValues[i])) {
                    match = true;
                    break;
                }
            }
        }
        return match;
    }

}
