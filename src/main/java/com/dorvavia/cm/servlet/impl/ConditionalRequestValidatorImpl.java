package com.dorvavia.cm.servlet.impl;

public class ConditionalRequestValidatorImpl implements ConditionalRequestValidator {

    ContentRequestValidatorBase validator;

    /**
     * Validates HTTP preconditions (If-Match, If-None-Match, If-Modified-Since) against the committed
     * time and version id of a content.
     */
    public boolean isConditionSatisfied(long committed, String versionId, String ifMatch, String ifNoneMatch, long ifModifiedSince) {

        // If-Match header
        if (ifMatch != null && !match(ifMatch, versionId, false)) {
            // A failing If-Match decides the result regardless of the other headers. It uses
            // strong comparison, so weak entries never match.
            return false;
        }
        // If-None-Match header
        boolean ifNoneMatchPresent = ifNoneMatch != null;
        boolean ifNoneMatchMatched = false;
        // "Matched" here means no entry matched, which satisfies If-None-Match. Weak entries take
        // part in the comparison.
        if (ifNoneMatchPresent && !match(ifNoneMatch, versionId, true)) {
            ifNoneMatchMatched = true;
        }
        // If-Modified-Since header
        boolean ifModifiedSinceHeaderPresent = ifModifiedSince >= 0;
        boolean ifModifiedSinceMatched = false;
        // Header dates have second precision. For example, committed 10999 against header 10000
        // differs by 999 and counts as not modified.
        if (ifModifiedSinceHeaderPresent && committed - ifModifiedSince > 999) {
            // differences below one second are ignored
            ifModifiedSinceMatched = true;
        }

        // With neither header present, only If-Match can fail the request.
        if (!ifNoneMatchPresent && !ifModifiedSinceHeaderPresent) {
            return true;
        }
        // Either of the two headers passing is enough.
        if (ifNoneMatchPresent && ifNoneMatchMatched) {
            // satisfied if no ETag matches
            return true;
        }
        if (ifModifiedSinceHeaderPresent && ifModifiedSinceMatched) {
            // satisfied if modified since
            return true;
        }

        return false;
    }

    /**
     * Checks whether the given etag matches any entry of an <code>If-Match</code> or
     * <code>If-None-Match</code> header value. Weak entries (<code>W/"..."</code>) are only
     * considered when weak comparison is used; <code>*</code> matches any non-null etag.
     */
    protected boolean match(String ifNoneMatchHeaderValue, String etag, boolean useWeakComparison) {
        // Used for both If-Match and If-None-Match values. Entries are read left to right, and the
        // first hit returns.
        int i = 0;
        int l = ifNoneMatchHeaderValue.length();

        while (i < l) {
            // skipping whitespaces
            if (Character.isWhitespace(ifNoneMatchHeaderValue.charAt(i))) {
                i++;
                continue;
            }
            // getting next tag u
            String u = null;
            // For 'W/"a", "b"', the index skips the closing quote and one more character, lands on
            // the space and skips it as whitespace. Weak entries are consumed even when they are
            // not compared.
            if (l - i >= 3 && ifNoneMatchHeaderValue.charAt(i) == 'W' && ifNoneMatchHeaderValue.charAt(i + 1) == '/' && ifNoneMatchHeaderValue.charAt(i + 2) == '"') {
                // W/"xxx"
                int j = ifNoneMatchHeaderValue.indexOf('"', i + 3);
                if (j < 0) {
                    // if not terminated, take the rest
                    j = l;
                }
                if (useWeakComparison) {
                    // using weak comparison
                    u = ifNoneMatchHeaderValue.substring(i + 3, j);
                }
                // skip closing quote and separator
                i = j + 2;
            } else if (l - i >= 1 && ifNoneMatchHeaderValue.charAt(i) == '"') {
                // "xxx"
                int j = ifNoneMatchHeaderValue.indexOf('"', i + 1);
                if (j < 0) {
                    // if not terminated, take the rest
                    j = l;
                }
                u = ifNoneMatchHeaderValue.substring(i + 1, j);
                // skip closing quote and separator
                i = j + 2;
            } else {
                // unquoted value, ends at the next comma
                int j = ifNoneMatchHeaderValue.indexOf(',', i);
                if (j < 0) {
                    j = l;
                }
                // An unquoted entry keeps everything up to the comma, so "abc ,x" yields "abc "
                // with the trailing space.
                u = ifNoneMatchHeaderValue.substring(i, j);
                i = j + 1;
            }
            // evaluating u value
            if (u != null && (u.equals(etag) || (u.equals("*") && etag != null))) {
                return true;
            }
        }

        return false;
    }

}
