package com.dorvavia.virtual.version8;

import java.util.logging.Logger;

/**
 * Adds no fields of its own; major, id, parent and components all come from V8ImportBase.
 */
public class V8UnpublishData extends V8ImportBase {
    protected static final String CLASS = V8UnpublishData.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * Returns a formatted debug view of how to unpublish the object(s).
     */
    public String debug() {
        String debug = "* ---V8UnpublishData [START]---\n";
        debug += super.debug();

        debug += "* ---V8UnpublishData [STOP]----\n";
        return debug;
    }
}
