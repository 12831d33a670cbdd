/*
 * Ties a ContentProvider to a file through the serializable-object base class, with typed get and
 * set over its shared object field.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.mail.ContentProvider;

import java.io.File;
import java.io.IOException;

public class FileBackedContentProvider
        extends FileBackedSerializableObject {

    /**
     * Create a new FileBackedContentProvider.
     */
    public FileBackedContentProvider(File file)
            throws IOException {
        super(file);
    }

    /**
     * Create a new FileBackedContentProvider
     * with an explicit ContentProvider
     */
    public FileBackedContentProvider(ContentProvider contentProvider, File file)
            throws IOException {
        super(contentProvider, file);

    }

    public ContentProvider get() {
        return (ContentProvider) object;
    }

    public void set(ContentProvider contentProvider) {
        // Only replaces the held object; nothing here writes it to the file.
        this.object = contentProvider;
    }

}
