/*
 * Stores a single file's name and directory as two content components and derives the joined full
 * path, the MIME type and an accepted-suffix filter from them. setFullFilePath splits a path at
 * its last slash into these components, and getFullFilePath joins them back. The "suffixes"
 * parameter limits accepted names, and prepareSelf only checks that a required file name is
 * present.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.app.util.SuffixFileNameFilter;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.common.activation.MimeUtil;
import com.dorvavia.gui.orchid.util.FileFilter;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Default base policy class for one-file content types.
 */
@PublicApi
public class FilePolicy extends ContentPolicy implements SingleFile {
    public static final String FILE_NAME_COMPONENT = "fileName";

    public static final String PATH_COMPONENT = "path";

    public String getFileName() throws CMException {
        return getComponent(FILE_NAME_COMPONENT);
    }

    public void setFileName(String fileName) throws CMException {
        // no validation here, prepare checks the file name
        setComponent(FILE_NAME_COMPONENT, fileName);
    }

    public String getFilePath() throws CMException {
        return getComponent(PATH_COMPONENT);
    }

    public void setFilePath(String path) throws CMException {
        setComponent(PATH_COMPONENT, path);
    }

    public String getMimeType() throws CMException {
        // The type is derived from the file name alone, not from the file contents.
        return MimeUtil.getMimeType(getFileName());
    }

    public FileFilter getSuffixFileNameFilter() {
        List<String> acceptedSuffixes = getAcceptedSuffixes();

        // A null list means no restriction, so no filter is returned.
        if (acceptedSuffixes == null) {
            return null;
        }

        return new SuffixFileNameFilter(acceptedSuffixes, true);
    }

    /**
     * Get a list of suffixes that the file is allowed to have.
     *
     * @return the list of suffixes, or null if all suffixes are allowed (no restrictions)
     */
    public List<String> getAcceptedSuffixes() {
        String suffixes = PolicyUtil.getParameter("suffixes", this);

        if (suffixes == null || suffixes.length() == 0) {
            return null;
        }

        List<String> suffixList = new ArrayList<String>();
        // Splits on commas, skipping empty tokens but keeping spaces, so "jpg,,png" gives ["jpg",
        // "png"] and "jpg, png" gives ["jpg", " png"].
        StringTokenizer st = new StringTokenizer(suffixes, ",");

        while (st.hasMoreTokens()) {
            String suffix = st.nextToken();
            suffixList.add(suffix);
        }

        return suffixList;
    }

    public String getFullFileName() throws CMException {
        return this.getFullFilePath();
    }

    public String getFullFilePath() throws CMException {
        String path = this.getFilePath();
        if (path != null && path.length() > 0) {
            // A slash is added only when the path lacks a trailing one: "/img" and "/img/" with
            // name "a.jpg" both give "/img/a.jpg", and "/" gives "/a.jpg".
            return (path.equals("/") || (path.endsWith("/"))) ?
                    path + this.getFileName()
                    : path + "/" + this.getFileName();

        }
        else { // empty path
            // A null or empty path yields the bare file name.
            return this.getFileName();
        }
    }

    /**
     * Sets the full path
     *
     * @param path
     *            full file path
     */
    public void setFullFilePath(String path) throws CMException {
        // scan for '/'
        int last = path.lastIndexOf("/");
        // The path keeps its trailing slash: "/img/a.jpg" gives path "/img/" and name "a.jpg",
        // while "a.jpg" gives a null path.
        if (last > -1) {
            this.setFilePath(path.substring(0, last + 1));
        }
        else {
            this.setFilePath(null);
        }

        // A path ending in a slash, such as "/img/", leaves the name null.
        if (last + 1 < path.length()) {
            this.setFileName(path.substring(last + 1));
        }
        else {
            this.setFileName(null);
        }
    }

    protected File getTempFile() throws IOException, CMException {
        // File.createTempFile needs a prefix of at least three characters, so a shorter content id
        // string throws IllegalArgumentException. The file is removed when the JVM exits and is
        // filled with the exported bytes of the full file name.
        File tmpFile = File.createTempFile(this.getContentId()
                .getContentIdString(), ".file");

        tmpFile.deleteOnExit();

        FileOutputStream fos = new FileOutputStream(tmpFile);
        this.exportFile(this.getFullFileName(), fos);
        fos.close();
        return tmpFile;
    }

    @Override
    public PrepareResult prepareSelf() throws CMException {
        PrepareResult prepareResult = new PrepareResult(PolicyUtil.getLabelOrName(
                this));

        if (PolicyUtil.isRequired(this)
                && (getFileName() == null || getFileName().length() == 0)) {
            prepareResult.setError(true);
            prepareResult.setLocalizeMessage("cm.policy.ValueRequired");
        }

        return prepareResult;
    }
}
