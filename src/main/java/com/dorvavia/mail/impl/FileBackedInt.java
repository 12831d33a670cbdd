/*
 * Stores one int in a file as decimal text and parses it back.
 */
package com.dorvavia.mail.impl;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class FileBackedInt
        extends FileBackedObject {


    public int integer;

    public FileBackedInt(File file)
            throws IOException {
        super(file);
        // Loads the stored value at construction; the two-argument constructor skips this and
        // keeps the given number.
        recover();
    }

    public FileBackedInt(int integer, File file)
            throws IOException {
        super(file);
        this.integer = integer;
    }

    protected void writeToStream(OutputStream stream)
            throws IOException {
        OutputStreamWriter outputSink = new OutputStreamWriter(stream);

        String longString = new Integer(integer).toString();

        outputSink.write(longString);
        outputSink.flush();
    }

    protected void readFromFile(File source)
            throws IOException {

        StringBuffer content = readFileIntoStringBuffer(source);
        // The file text must be a plain decimal integer: 42 is written as "42" and read back as
        // 42, and any other text throws NumberFormatException.
        integer = (new Integer(content.toString())).intValue();
    }
}
