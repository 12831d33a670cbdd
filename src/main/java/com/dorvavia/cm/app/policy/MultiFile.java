/*
 * Declares access to a content's several files as parallel arrays of names, directory paths and
 * full paths, plus a count of files; every accessor may throw CMException.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface MultiFile {

    public int getNumberOfFiles() throws CMException;

    public String[] getFileNames() throws CMException;

    public void setFileNames(String[] fileNames) throws CMException;

    public String[] getFilePaths() throws CMException;

    public void setFilePaths(String[] filePaths) throws CMException;

    public String[] getFullFilePaths() throws CMException;

    /**
     * @param fullFilePaths
     *            full file paths
     */
    public void setFullFilePaths(String[] fullFilePaths) throws CMException;

}
