package com.dorvavia.html.linkrewriter;

import com.dorvavia.html.linkrewriter.impl.HashMatcher;

/**
 * Matches links according to their tag, param, and suffix.
 */
public class LinkMatcher {
    HashMatcher hashMatcher;
    
    public LinkMatcher() {
        hashMatcher = new HashMatcher();
    }

    /**
     * Set a link rewriter.
     * @param tag The tag in which this url is contained.
     * @param param The param of the tag in which this url is contained.
     * @param suffix The suffix of the link in which this url is contained.
     * If not null, then only urls with this suffix will match this tag.
     * @param rewriter The <code>Rewriter</code> used for this link.
     */
    public void add(
        String tag, String param, String suffix, Rewriter rewriter) 
    {
        // A later call with the same tag, param and suffix replaces the earlier rewriter.
        hashMatcher.put(tag, param, suffix, rewriter);
    }

    /**
     * Returns the rewriter registered for the given tag, param and suffix,
     * or null if there is none.
     */
    public Rewriter get(String tag, String param, String suffix) {
        Object obj = hashMatcher.get(tag, param, suffix);
        // A stored object that is not a Rewriter is treated as no match.
        if ( (obj!=null) && (obj instanceof Rewriter) ) {
            return (Rewriter) obj;
        } else {
            return null;
        }
    }

    /**
     * Checks if there are any matches for the supplied tag name.
     * @param tag The tag to search after
     * @return True if there is at least one match for that tag.
     */
    public boolean hasAnyMatch(String tag) {
        // A lookup by tag alone. printPage uses it to skip scanning the params of tags with no
        // entries.
        Object obj = hashMatcher.get(tag);
        return obj != null;
    }
}
