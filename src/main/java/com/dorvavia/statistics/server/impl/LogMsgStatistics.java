package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.message.logging.LogMsgBase;
import com.dorvavia.statistics.time.TimeSelection;

/**
 * An internal log message of the manager: an operation on an analyzer's selection.
 */
public class LogMsgStatistics extends LogMsgBase {
    static final long serialVersionUID = -5310940201864127466L;

    public static final String TYPE = "statistics";

    public LogMsgStatistics(String analyzerName, String op, TimeSelection sel) {
        super(TYPE);
        setField("analyzer", analyzerName);
        setField("op", op);
        if (sel != null) {
            setField("selection", sel.toString());
        }
    }
}
