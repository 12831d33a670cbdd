package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.File;
import java.io.FileFilter;

/**
 * Filter which only allows directories (folders)
 */
@PublicApi
public class DirectoryFilter implements FileFilter {
    /**
     * @param file
     *            the abstract pathname to be tested
     * 
     * @return true, if the filename represents a directory (not a file)
     */
    public boolean accept(File file) {
        // Also false for a path that does not exist, not only for regular files.
        return file.isDirectory();
    }
}
