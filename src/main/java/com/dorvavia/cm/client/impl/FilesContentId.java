/*
 * Builds a content id from a dotted name by parsing major, minor and version numbers out of it,
 * then passes them with the raw name to the superclass. Each parser works on the same name
 * independently of the others. A missing or unparsable part falls back to -1 for major and minor
 * and to -2 for version.
 */
package com.dorvavia.cm.client.impl;

import com.dorvavia.cm.ExternalContentId;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FilesContentId extends ExternalContentId
{
    protected final static String CLASS = FilesContentId.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    public FilesContentId(String name)
    {
        super(getMajorFromName(name), getMinorFromName(name), getVersionFromName(name), name);
    }

    private static int getMajorFromName(String name)
    {
        // For "12.34.56" the first dot is at index 2, giving major 12; a name with no dot or a
        // leading dot gives -1.
        int l = name.indexOf('.');
        if (l > 0)
        {
            try
            {
                return Integer.parseInt(name.substring(0, l));
            }
            catch (NumberFormatException e)
            {
                logger.logp(Level.WARNING, CLASS, "getMajorFromName", "Exception while parsing FilesContentId name ("+name+")");
            }
        }
        return -1;
    }

    private static int getMinorFromName(String name)
    {
        int l = name.indexOf('.');
        int r = name.lastIndexOf('.');

        if (l > 0)
        {
            try
            {
                // With a single dot, as in "12.34", the minor runs to the end of the name, giving
                // 34.
                if (l == r)
                {
                    r = name.length();
                }

                return Integer.parseInt(name.substring(l + 1, r));
            }
            catch (NumberFormatException e)
            {
                logger.logp(Level.WARNING, CLASS, "getMinorFromName", "Exception while parsing FilesContentId name ("+name+")");
            }
        }
        return -1;
    }

    private static int getVersionFromName(String name)
    {
        int l = name.indexOf('.');
        int r = name.lastIndexOf('.');

        // Only a second dot yields a version: in "12.34" the first and last dot coincide and -2 is
        // returned, while "12.34.56" gives 56.
        if (r > l)
        {
            try
            {
                return Integer.parseInt(name.substring(r + 1));
            }
            catch (NumberFormatException e)
            {
                logger.logp(Level.WARNING, CLASS, "getVersionFromName", "Exception while parsing FilesContentId name ("+name+")");
            }
        }
        return -2;
    }

    @Override
    public String getContentIdString()
    {
        return getExternalId();
    }
}
