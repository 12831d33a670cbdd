package com.dorvavia.mail.impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A value kept in a file: update() writes it, recover() reads it back after a restart.
 */
public abstract class FileBackedObject {

    protected File file;

    public FileBackedObject(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    protected abstract void writeToStream(OutputStream stream) throws IOException;

    protected abstract void readFromFile(File source) throws IOException;

    /**
     * Writes the value to a temporary file beside the file, syncs it and moves it in place, so a
     * crash leaves either the old or the new contents.
     */
    public synchronized void update() throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            writeToStream(out);
            out.flush();
            out.getFD().sync();
        } finally {
            out.close();
        }
        try {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Reads the value from the file; a missing file is an IOException.
     */
    public synchronized void recover() throws IOException {
        readFromFile(file);
    }

    /**
     * The whole file as UTF-8 text.
     */
    protected StringBuffer readFileIntoStringBuffer(File source) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            return new StringBuffer(bytes.toString("UTF-8"));
        } finally {
            in.close();
        }
    }
}
