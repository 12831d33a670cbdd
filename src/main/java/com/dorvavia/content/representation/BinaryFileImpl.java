/*
 * Implements BinaryFile for a file on disk; each call opens a new FileInputStream, which the
 * caller must close.
 */
package com.dorvavia.content.representation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class BinaryFileImpl implements BinaryFile {

    private final File _file;

    public BinaryFileImpl(File file) {
        _file = file;
    }

    public InputStream getInputStream()
        throws FileNotFoundException
    {
        return new FileInputStream(_file);
    }
}
