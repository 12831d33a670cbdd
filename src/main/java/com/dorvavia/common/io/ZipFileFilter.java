package com.dorvavia.common.io;

import java.util.zip.ZipEntry;

/** 
 * Interface for filtering ZipEntries 
 */
public interface ZipFileFilter {
    /**
     * Tests whether or not the specified ZipEntry file should be
     * included in a file list.
     *
     * @param   file   The ZipEntry file to check.
     * @return  <code>true</code> if and only if <code>file</code>
     *          should be included in the file list;
     *          <code>false</code> otherwise.
     */
    public boolean accept(ZipEntry file);
}
