/*
 * Persists one Serializable object: update() writes it with an ObjectOutputStream, and recover()
 * replaces the field with whatever the file deserializes to. Readers therefore get a plain Object
 * and must cast it.
 */
package com.dorvavia.mail.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * A Serializable object kept in a file through Java serialization.
 */
public class FileBackedSerializableObject extends FileBackedObject {

    protected Object object;

    /**
     * Leaves the object null until recover() loads it.
     */
    public FileBackedSerializableObject(File file) throws IOException {
        super(file);
    }

    public FileBackedSerializableObject(Serializable object, File file) throws IOException {
        super(file);
        this.object = object;
    }

    protected void writeToStream(OutputStream stream) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(stream);
        out.writeObject(object);
        // Flushed but not closed, so update() can still sync and close the underlying file.
        out.flush();
    }

    protected void readFromFile(File source) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(source));
        try {
            object = in.readObject();
        } catch (ClassNotFoundException e) {
            // A missing class is rethrown as IOException, the only checked exception recover()
            // declares.
            throw new IOException("Can't read " + source + ": " + e.getMessage(), e);
        } finally {
            in.close();
        }
    }
}
