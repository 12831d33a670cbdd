/*
 * Decides which file names a file chooser shows. Directories always pass, and other names pass
 * when they end with any listed suffix, optionally ignoring case; the suffixes are also joined
 * into a localized description.
 */
package com.dorvavia.cm.app.util;

import com.dorvavia.gui.orchid.util.FileFilter;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

@PublicApi
public class SuffixFileNameFilter implements FileFilter
{
    boolean ignoreCase = false;

    /**
     * Elements are cast to String when used, so the list must hold only strings.
     */
    List suffixes;

    public SuffixFileNameFilter(List suffixes, boolean ignoreCase)
    {
        this.suffixes = suffixes;
        this.ignoreCase = ignoreCase;
    }

	public boolean accept(String name, String path, boolean isDirectory)
    {
        if (isDirectory)
        {
            return true;
        }

        // With an empty suffix list, every non-directory is rejected.
        for (int i = 0; i < suffixes.size(); i++)
        {
            if (ignoreCase)
            {
                // Both sides are lower-cased, so "Photo.JPG" matches ".jpg".
                if (name.toLowerCase().endsWith(((String) suffixes.get(i)).toLowerCase()))
                {
                    return true;
                }
            }
            else
            {
                if (name.endsWith((String) suffixes.get(i)))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public String getAcceptDescription(ResourceBundle bundle, Locale locale)
    {
        String suffs = "";
        for (int i = 0; i < suffixes.size(); i++)
        {
            suffs += (String) suffixes.get(i);
            // The separator is added only between entries, so [".gif", ".png"] gives ".gif, .png".
            if (i+1 < suffixes.size())
            {
                suffs += ", ";
            }
        }
        return LocaleUtil.format("cm.msg.SuffixFileNameFilter.onlyAccept",
                new Object[] { suffs }, locale, bundle);
    }
}
