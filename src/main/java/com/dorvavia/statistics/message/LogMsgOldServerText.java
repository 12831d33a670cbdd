package com.dorvavia.statistics.message;

import com.dorvavia.statistics.message.logging.LogMsgBase;

/**
 * A log message read from one text line in the form LogMsgBase.toString() writes:
 * "time=1234, type=request, field=value, ...". Text before "time=" (such as the date prefix of
 * LogFileTranslator) is skipped; fields are kept as strings.
 */
public class LogMsgOldServerText extends LogMsgBase {
    static final long serialVersionUID = -6608311094632452381L;

    public LogMsgOldServerText(String line) throws IllegalArgumentException {
        super();
        int start = line.indexOf("time=");
        if (start < 0) {
            throw new IllegalArgumentException("No time in line: " + line);
        }
        String[] parts = line.substring(start).split(", ");
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = parts[i].substring(0, eq);
            String value = parts[i].substring(eq + 1);
            if ("time".equals(key)) {
                setTime(Long.parseLong(value.trim()));
            } else if ("type".equals(key)) {
                setType(value);
            } else {
                setField(key, value);
            }
        }
    }
}
