/*
 * Keeps a collection of addresses that can be saved to and reloaded from a file, one address per
 * line. writeToStream writes each element's text form, and readFromFile rebuilds the collection as
 * Recipient objects. The remaining methods wrap collection operations in a lock on the collection
 * itself.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.mail.Recipient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Iterator;

public class FileBackedAddressList extends FileBackedObject {


    public Collection collection;

    public FileBackedAddressList(File file)
            throws IOException {
        super(file);
    }


    public FileBackedAddressList(Collection collection, File file)
            throws IOException {
        super(file);
        // The collection is used directly, not copied, so the caller and this object share it.
        this.collection = collection;
    }

    protected void writeToStream(OutputStream stream)
            throws IOException {
        OutputStreamWriter outputSink = new OutputStreamWriter(stream);

        Iterator objects = collection.iterator();

        while (objects.hasNext()) {
            String string = objects.next().toString();
            // Each element is written as its toString followed by a newline, in the platform
            // default charset, the same one the FileReader uses when reading it back.
            outputSink.write(string + "\n");
        }

        // Flushes without closing, leaving the stream to the caller.
        outputSink.flush();

    }

    protected void readFromFile(File source)
            throws IOException {

        // Existing entries are dropped first, so a reload replaces the contents rather than
        // merging with them.
        collection.clear();

        BufferedReader input = new BufferedReader(new FileReader(source));
        try {
            String address = input.readLine();

            while (address != null) {

                // Empty lines are skipped. Lines are not trimmed, so a line holding only spaces
                // still becomes a Recipient.
                if (address.length() > 0) {
                    collection.add(new Recipient(address));

                }

                address = input.readLine();
            }
        } finally {
            input.close();

        }
    }

    /**
     * Add a set of items to this collection, synchronized
     */
    public void addAll(Collection toAdd) {
        synchronized (collection) {
            collection.addAll(toAdd);
        }
    }

    /**
     * Check whether this collection is empty, synchronized
     */
    public boolean isEmpty() {
        synchronized (collection) {
            return collection.isEmpty();
        }
    }

    /**
     * Get an iterator over this collection, synchronized
     */
    public Iterator iterator() {
        // Only obtaining the iterator is done under the lock; traversing it happens after the lock
        // is released.
        synchronized (collection) {
            return collection.iterator();
        }
    }

    /**
     * Add an item to this collection, synchronized
     */
    public void add(Object object) {

        synchronized (collection) {
            collection.add(object);
        }
    }

    /**
     * Remove all items from this collection, synchronized
     */
    public void clear() {
        synchronized (collection) {
            collection.clear();
        }
    }

    /**
     * Get the number of items in this collection, synchronized
     */
    public int size() {
        synchronized (collection) {
            return collection.size();
        }
    }

}
