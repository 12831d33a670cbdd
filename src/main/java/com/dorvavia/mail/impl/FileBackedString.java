package com.dorvavia.mail.impl;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * A String kept in a file as UTF-8; null is written as an empty file and recovered as "".
 */
public class FileBackedString extends FileBackedObject {

    public String string;

    public FileBackedString(File file) throws IOException {
        super(file);
    }

    public FileBackedString(String string, File file) throws IOException {
        super(file);
        this.string = string;
    }

    protected void writeToStream(OutputStream stream) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8");
        if (string != null) {
            writer.write(string);
        }
        writer.flush();
    }

    protected void readFromFile(File source) throws IOException {
        string = readFileIntoStringBuffer(source).toString();
    }
}
