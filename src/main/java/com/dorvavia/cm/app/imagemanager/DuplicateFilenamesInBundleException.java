package com.dorvavia.cm.app.imagemanager;

/**
 * Thrown if a bundle has duplicate filenames.
 */
public class DuplicateFilenamesInBundleException extends RuntimeException {

    /**
     * Fixed serialization id; change it only if the serialized form must break.
     */
    private static final long serialVersionUID = -4187724705633372024L;

}
