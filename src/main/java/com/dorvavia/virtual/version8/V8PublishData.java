/*
 * Describes how to publish a content item. Heading, flags and rank are each stored in a field and
 * as a 'dorvavia' component, while onlyIfNecessary and ignoreWorkflow stay as fields only. The
 * constructor sets no major, so callers set it through setMajor.
 */
package com.dorvavia.virtual.version8;

import java.util.logging.Logger;

/**
 * Lists how to publish a content item.
 * <p>
 * See {@link V8ImportBase}.
 *
 * @see V8ImportBase#setMajor
 */
public class V8PublishData extends V8ImportBase {
    protected static final String CLASS = V8PublishData.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);


    protected String m_heading;

    protected String m_flags;

    protected boolean m_onlyIfNecessary;

    /**
     * Workflow is ignored unless setIgnoreWorkflow(false) is called.
     */
    protected boolean m_ignoreWorkflow = true;

    /**
     * -1 marks an unset rank, and debug omits the rank line while the rank holds -1.
     */
    protected int m_rank = -1;

    public V8PublishData() {
    }

    public void setHeading(String heading) {
        m_heading = heading;
        addComponent("heading", "dorvavia", heading, null);
    }

    public void setFlags(String flags) {
        m_flags = flags;
        addComponent("flags", "dorvavia", flags, null);
    }

    public void setRank(int rank) {
        m_rank = rank;
        // The rank is always added as a component in decimal form, so 3 gives "3"; a rank of -1
        // passed here is stored too, yet debug then hides it.
        addComponent("rank", "dorvavia", Integer.toString(rank), null);
    }

    public void setOnlyIfNecessary(boolean onlyIfNecessary) {
        m_onlyIfNecessary = onlyIfNecessary;
    }

    public void setIgnoreWorkflow(boolean ignoreWorkflow) {
        m_ignoreWorkflow = ignoreWorkflow;
    }

    public String getHeading() {
        return m_heading;
    }

    public String getFlags() {
        return m_flags;
    }

    public int getRank() {
        return m_rank;
    }

    public boolean getOnlyIfNecessary() {
        return m_onlyIfNecessary;
    }

    public boolean getIgnoreWorkflow() {
        return m_ignoreWorkflow;
    }

    /**
     * Returns a formatted debug view of how to publish the object(s).
     */
    public String debug() {
        String debug = "* ---V8PublishData [START]---\n";
        debug += super.debug();

        debug += "* heading:\t\t" + m_heading + "\n";
        debug += "* flags:\t\t" + m_flags + "\n";
        debug += ((m_rank != -1) ? "* rank:\t\t" + m_rank + "\n" : "");
        debug += "* onlyIfNecessary:\t" + m_onlyIfNecessary + "\n";
        debug += "* ignoreWorkflow:\t" + m_ignoreWorkflow + "\n";

        debug += "* ---V8PublishData [STOP]----\n";
        return debug;
    }
}
