package com.dorvavia.model.storage;

/**
 * ModelStore that can store files.
 * <p/>
 * Implemented by {@link ModelStoreInServiceContent}.
 */
public interface ModelStoreFile {
    /**
     * Adds a file. Does *not* do any checking that the file exists on the server file system or that
     * the path is valid in any other way.
     *
     * @param path the internal path for the file within the content
     */
    void addFile(String path);
}
