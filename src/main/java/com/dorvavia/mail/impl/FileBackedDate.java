/*
 * Stores one date in a file as text in a fixed UTC pattern and reads it back with the same
 * formatter.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.common.lang.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.Date;

public class FileBackedDate
        extends FileBackedObject {

    /**
     * One shared pattern serves both formatting and parsing, so text written by writeToStream
     * reads back through readFromFile.
     */
    static final ThreadLocalDateFormat DATE_FORMATTER =
            TimeUtil.getDateFormatUTC("yyyyMMdd HH:mm:ss.SSSS zzz");

    public Date date;

    public FileBackedDate(File file)
            throws IOException {
        super(file);
        // The file-only constructor loads the stored value through recover(). The date-and-file
        // constructor keeps the given date without reading the file.
        recover();
    }

    public FileBackedDate(Date date, File file)
            throws IOException {
        super(file);
        this.date = date;
    }

    @Override
    protected void writeToStream(OutputStream stream)
        throws IOException {
        OutputStreamWriter outputSink = new OutputStreamWriter(stream);

        String dateString = DATE_FORMATTER.format(date);

        outputSink.write(dateString);
        outputSink.flush();
    }

    @Override
    protected void readFromFile(File source)
            throws IOException {

        try {
            StringBuffer content = readFileIntoStringBuffer(source);
            date = DATE_FORMATTER.parse(content.toString());
        } catch (ParseException e) {
            // Parse failures are rethrown as IOException carrying only the message, so callers
            // handle a single exception type.
            throw new IOException(e.getMessage());
        }
    }
}
