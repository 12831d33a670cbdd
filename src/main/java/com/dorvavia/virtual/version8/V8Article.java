package com.dorvavia.virtual.version8;

import java.util.logging.Logger;

/**
 * Represents an article to be imported in dorvavia.
 * <p>
 * Available information points to be specified:
 * <ul>
 * <li>Whether to {@link #setUseExistingVersion use an existing version}
 * <li>A {@link #setTitle title}
 * <li>A parent
 * <li>A workflow/timestate parent
 * <li>A security parent
 * <li>Road variants
 * </ul>
 */
public class V8Article extends V8Content {
    protected static final String CLASS = V8Article.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    // Whether an already existing version of the content should be used
    protected boolean m_useExistingVersion;

    public V8Article() {
        // The major must be set before setTitle or setParentId, which choose components by
        // comparing it to "article".
        setMajor("article");
    }

    public void setUseExistingVersion(boolean useExistingVersion) {
        // Stored only as a flag; unlike the other setters it adds no component, so it never
        // appears in getComponents().
        m_useExistingVersion = useExistingVersion;
    }

    public boolean getUseExistingVersion() {
        return m_useExistingVersion;
    }

    /**
     * Returns a formatted debug view of the article.
     */
    public String debug() {
        String debug = "* ---V8Article [START]---\n";
        debug += super.debug();

        debug += "* useExistingVersion:\t" + getUseExistingVersion() + "\n";

        debug += "* ---V8Article [STOP]----\n";
        return debug;
    }
}
