/*
 * Holds list elements in memory and persists them through FileBackedObject. update() calls
 * writeToStream, which writes one line per element; the reading constructor and recover() call
 * readFromFile, which replaces the contents with the file's non-empty lines. Every accessor except
 * iterator() synchronizes on the list object, as do both stream methods, so changes and saves
 * don't interleave. Each element must round-trip through the Translator, or through toString for
 * Strings, as a single line, because an embedded line break would split it into two elements when
 * read back.
 */
package com.dorvavia.mail.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A List kept in a file, one element a line (UTF-8). A Translator turns elements into lines and
 * back; without one the elements are Strings. Changes reach the file on update().
 */
public class FileBackedList extends FileBackedObject {

    /**
     * Converts list elements to and from their one-line form.
     */
    public interface Translator {
        String toString(Object object);

        Object fromString(String stringRep);
    }

    /**
     * Also serves as the lock for all access; the second constructor adopts the caller's list as
     * is, so later outside changes to that list show here too.
     */
    List list;

    private final Translator translator;

    /**
     * Reads the list from the file.
     */
    public FileBackedList(File file, Translator translator) throws IOException {
        super(file);
        this.list = new LinkedList();
        this.translator = translator;
        // Throws IOException if the file doesn't exist yet, so a new list is built with the other
        // constructor and written with update().
        recover();
    }

    /**
     * Leaves the file untouched; nothing is written until update() is called.
     */
    public FileBackedList(List list, File file, Translator translator) throws IOException {
        super(file);
        this.list = list;
        this.translator = translator;
    }

    protected void writeToStream(OutputStream stream) throws IOException {
        // The writer is flushed but not closed, so the stream stays open for update() to sync and
        // close itself.
        Writer writer = new OutputStreamWriter(stream, "UTF-8");
        synchronized (list) {
            for (Iterator it = list.iterator(); it.hasNext();) {
                Object element = it.next();
                writer.write(translator != null ? translator.toString(element) : element.toString());
                writer.write("\n");
            }
        }
        writer.flush();
    }

    protected void readFromFile(File source) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(source), "UTF-8"));
        try {
            // Lines are collected first and swapped in under the lock only at the end, so a read
            // failure leaves the old contents in place.
            List read = new ArrayList();
            String line;
            while ((line = reader.readLine()) != null) {
                // Skipping empty lines means an element that writes as an empty line, such as "",
                // disappears on reading.
                if (line.length() > 0) {
                    read.add(translator != null ? translator.fromString(line) : line);
                }
            }
            synchronized (list) {
                list.clear();
                list.addAll(read);
            }
        } finally {
            reader.close();
        }
    }

    /**
     * A copy of the elements.
     */
    public List getList() {
        // Returns a copy, so callers can iterate over it without holding the lock.
        synchronized (list) {
            return new ArrayList(list);
        }
    }

    public void add(Object object) {
        synchronized (list) {
            list.add(object);
        }
    }

    public void addAll(Collection toAdd) {
        synchronized (list) {
            list.addAll(toAdd);
        }
    }

    public void removeAll(Collection toRemove) {
        synchronized (list) {
            list.removeAll(toRemove);
        }
    }

    public boolean contains(Object object) {
        synchronized (list) {
            return list.contains(object);
        }
    }

    /**
     * Iterates over the list itself, so remove() works; callers hold the owner's lock meanwhile.
     */
    public Iterator iterator() {
        return list.iterator();
    }

    public void clear() {
        synchronized (list) {
            list.clear();
        }
    }

    public boolean isEmpty() {
        synchronized (list) {
            return list.isEmpty();
        }
    }

    public int size() {
        synchronized (list) {
            return list.size();
        }
    }
}
