/*
 * Saves a set of mail headers to a file as name-colon-value lines and reloads them into a new
 * MailHeaders object.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.mail.Header;
import com.dorvavia.mail.MailHeaders;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;

/**
 * File Backed Java Mail InternetHeaders
 */
public class FileBackedInternetHeaders
        extends FileBackedObject {

    MailHeaders headers;

    public FileBackedInternetHeaders(File file) throws IOException {
        super(file);
    }

    public FileBackedInternetHeaders(MailHeaders headers, File file) throws IOException {
        super(file);
        this.headers = headers;
    }


    protected void writeToStream(OutputStream target) throws IOException {

        OutputStreamWriter writer = new OutputStreamWriter(target);
        Iterator headerIter = headers.getAllHeaders();
        while (headerIter.hasNext()) {
            Header header = (Header) headerIter.next();
            writer.write(header.getName() + ": " + header.getValue());
            // Each header line ends with CRLF. The extra CRLF after the loop leaves a blank line
            // that closes the header block, as in mail message format.
            writer.write("\r\n");
        }
        writer.write("\r\n");
        writer.flush();
    }

    protected void readFromFile(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
            // Reading replaces the headers with a fresh object instead of adding to the old one.
            // The finally block closes the file even if parsing fails.
            headers = new MailHeaders();
            headers.readFrom(fis);
        } finally {
            fis.close();
        }
    }

}
