package com.dorvavia.model.impl;

import com.dorvavia.model.ModelTypeBasic;

import java.util.Date;

/**
 * Converts between Date and String where Date represents a number of
 * milliseconds since the epoch (00:00:00 GMT, January 1, 1970).
 *
 */
public class StringConverterDateTimeStampMillis
    implements ModelTypeBasic.StringConverter
{
    @Override
    public Object importFromString(String string)
    {
        return new Date(Long.valueOf(string));
    }

    @Override
    public String exportToString(Object object)
    {
        return String.valueOf(((Date) object).getTime());
    }

    @Override
    public boolean hasStringExportImportSupport()
    {
        return true;
    }
}
