/*
 * Converts dates to and from ISO 8601 combined date-time strings with seconds. An empty input
 * string imports as null, and a null date exports as an empty string.
 */
package com.dorvavia.content.integration;

import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.model.ModelTypeBasic;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.text.ParseException;
import java.util.Date;

@PublicApi
public class StringConverterDateISO8601 implements ModelTypeBasic.StringConverter<Date> {

    static final ThreadLocalDateFormat DATE_FORMATTER =
            TimeUtil.ISO_8601_COMBINED_DATETIME_SECONDS_FORMATTER;

    @Override
    public Date importFromString(String value) {
        if (StringUtil.isEmpty(value)) {
            return null;
        }

        try {
            return DATE_FORMATTER.parse(value);
        } catch (ParseException e) {
            // A string that fails to parse is wrapped in an unchecked RuntimeException, so callers
            // never see ParseException directly.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String exportToString(Date value) {
        if (value == null) {
            return "";
        }

        return DATE_FORMATTER.format(value);
    }
    
    @Override
    public boolean hasStringExportImportSupport() {
        return true; 
    }

    /**
     * Overload that takes a model type, ignores it, and delegates to the one-argument import.
     */
    public Object importFromString(ModelTypeBasic self, String value) {
        return importFromString(value);
    }
    
}
