/*
 * Turns one of three exact strings into a default version number and a primary view value, both
 * fixed at construction. Any other string, including null, throws IllegalArgumentException
 * carrying that string as its message. The comparisons call equals on the literals, so a null
 * argument reaches the throw instead of failing earlier.
 */
package com.dorvavia.cm.client.impl;

import com.dorvavia.cm.VersionedContentId;

public class DefaultVersionConverter
{
    private final int defaultVersion;
    private final int primaryView;

    public DefaultVersionConverter(String defaultVersionString)
    {
        // "DEFAULT-STAGE" takes its version from the VersionedContentId constant; the other two
        // branches use fixed numbers.
        if ("DEFAULT-STAGE"
                .equals(defaultVersionString)) {
            defaultVersion = VersionedContentId.DEFAULT_STAGE_VERSION;
            primaryView = 1;
        } else if ("LATEST-COMMITTED"
                .equals(defaultVersionString)) {
            defaultVersion = -8;
            primaryView = 0;
        } else if ("LATEST"
                .equals(defaultVersionString)) {
            defaultVersion = -7;
            primaryView = -1;
        } else {
            throw new IllegalArgumentException(defaultVersionString);
        }
    }

    public int getDefaultVersion()
    {
        return defaultVersion;
    }

    public int getPrimaryView()
    {
        return primaryView;
    }
}
