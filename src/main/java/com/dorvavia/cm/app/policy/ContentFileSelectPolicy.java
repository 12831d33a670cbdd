/*
 * Keeps one or more file names and paths as string components of this content, indexed as
 * file0/path0, file1/path1 and so on, with the number of files in the count component. The
 * reference inherited from the superclass, or a fixed content set by parameters, can point at an
 * existing file instead. The array setters write each entry, update the count, then clear name and
 * path at any higher index that was counted before. The single-value setters pass a one-element
 * array, so they drop every file after the first.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.SuffixFileNameFilter;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.gui.orchid.util.FileFilter;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A policy for a content file. It handles the referral to an existing file
 * or holds the names and paths of the files itself.
 *
 * When a component is configured with a fixedContentAlias or a
 * fixedContent bean param, that content is used as the reference.
 *
 */
@PublicApi
public class ContentFileSelectPolicy
    extends ContentReferencePolicy
    implements SingleFile, MultiFile
{
    public static final String FILE_COMPONENT_NAME_BASE = "file";
    public static final String PATH_COMPONENT_NAME_BASE = "path";
    public static final String FILE_COUNT = "count";

    /**
     * Reads one name per index below the count. An index that was never set yields whatever
     * getComponent returns for a missing component.
     */
    public String[] getFileNames() throws CMException {
        int count = getNumberOfFiles();
        String[] names = new String[count];

        for (int i = 0; i < count; i++) {
            names[i] = getFileName(i);
        }
        return names;
    }

    public String[] getFilePaths() throws CMException {
        int count = getNumberOfFiles();
        String[] paths = new String[count];

        for (int i = 0; i < count; i++) {
            paths[i] = getFilePath(i);
        }
        return paths;
    }

    public String[] getFullFilePaths() throws CMException {
        int count = getNumberOfFiles();
        String[] paths = new String[count];

        for (int i = 0; i < count; i++) {
            paths[i] = getFullFilePath(i);
        }
        return paths;
    }

    /**
     * With three files stored and a two-element array, indexes 0 and 1 get the new names and the
     * count becomes 2. Index 2 then has both name and path cleared. Paths at indexes 0 and 1 keep
     * their old values.
     */
    public void setFileNames(String[] fileNames) throws CMException {
        int numFiles = getNumberOfFiles();
        int i;

        for (i = 0; i < fileNames.length; i++) {
            setFileName(fileNames[i], i);
        }
        setNumberOfFiles(i);

        for (; i < numFiles; i++) {
            setFileName(null, i);
            setFilePath(null, i);
        }
    }

    /**
     * Same write, count and clear sequence as setFileNames, but only paths are written. Names at
     * the new indexes are left as they were.
     */
    public void setFilePaths(String[] filePaths) throws CMException {
        int numFiles = getNumberOfFiles();
        int i;

        for (i = 0; i < filePaths.length; i++) {
            setFilePath(filePaths[i], i);
        }
        setNumberOfFiles(i);

        for (; i < numFiles; i++) {
            setFileName(null, i);
            setFilePath(null, i);
        }
    }

    /**
     * Each entry is split into path and name by setFullFilePath. Leftover indexes beyond the new
     * count are cleared as in setFileNames.
     */
    public void setFullFilePaths(String[] paths) throws CMException {
        int numFiles = getNumberOfFiles();
        int i;

        for (i = 0; i < paths.length; i++) {

            setFullFilePath(paths[i], i);
        }
        setNumberOfFiles(i);

        for (; i < numFiles; i++) {
            setFileName(null, i);
            setFilePath(null, i);
        }
    }

    public int getNumberOfFiles() throws CMException {
        // A missing count component is read as 0, so new content reports no files.
        return getComponentAsInt(FILE_COUNT, 0);
    }

    protected void setNumberOfFiles(int numberOfFiles) throws CMException {
        // The count is stored as its decimal string.
        setComponent(FILE_COUNT, "" + numberOfFiles);
    }

    protected String getFileName(int index) throws CMException {
        return getComponent(FILE_COMPONENT_NAME_BASE + index);
    }

    public String getFileName() throws CMException {
    	return getFileName(0);
    }

    protected String getFilePath(int index) throws CMException {
        return getComponent(PATH_COMPONENT_NAME_BASE + index);
    }

    public String getFilePath() throws CMException {
    	return getFilePath(0);
    }

    /**
     * Joins path and name with no separator added, so the stored path must keep its trailing
     * slash: "img/" and "a.png" give "img/a.png". A null part counts as empty, so with both parts
     * null the result is "".
     */
    protected String getFullFilePath(int index) throws CMException {

        String path = getFilePath(index);
        String name = getFileName(index);

        String fullPath = "";

        if (path != null) {
            fullPath = path;
        }

        if (name != null) {
            fullPath += name;
        }

        return fullPath;
    }

    public String getFullFilePath() throws CMException {
        return getFullFilePath(0);
    }

    protected void setFileName(String fileName, int index) throws CMException {
        setComponent(FILE_COMPONENT_NAME_BASE + index, fileName);
    }

    /**
     * Replaces every stored name with this one. The count becomes 1, and name and path at all
     * higher indexes are cleared.
     */
    public void setFileName(String fileName) throws CMException {
        setFileNames(new String[] { fileName });
    }

    protected void setFilePath(String filePath, int index) throws CMException {
        setComponent(PATH_COMPONENT_NAME_BASE + index, filePath);
    }

    public void setFilePath(String filePath) throws CMException {
        setFilePaths(new String[] { filePath });
    }

    /**
     * Splits at the last slash. "img/a.png" gives path "img/" and name "a.png". "a.png" gives a
     * null path and name "a.png". "img/" gives path "img/" and a null name.
     */
    protected void setFullFilePath(String path, int index) throws CMException {
        int last = path.lastIndexOf("/");
        if (last > -1) {
            setFilePath(path.substring(0, last + 1), index);
        } else {
            setFilePath(null, index);
        }
        if (last + 1 < path.length()) {
            setFileName(path.substring(last + 1), index);
        } else {
            setFileName(null, index);
        }
    }

    public void setFullFilePath(String path) throws CMException {
        setFullFilePaths(new String[] { path });
    }

    /**
     * Reference to parent.
     *
     * @return <code>ContentId</code> of parent,
     *         <code>null</code> if none is set.
     */
    public ContentId getParentReference()
        throws CMException
    {
        return getContentReference("reference_parent");
    }

    /**
     * Sets reference to parent.
     *
     * @param parent
     *      <code>ContentId</code> of parent.
     */
    public void setParentReference(ContentId parent)
        throws CMException
    {
        setContentReference("reference_parent", getResolvedContentId(parent));
    }

    /**
     * @return the content id of the fixed file, if present. If not present, the
     * reference provided by the superclass.
     */
    public ContentId getReference() throws CMException {
        // A fixed content configured for the component always wins over the reference stored in
        // the content.
        ContentId reference = getFixedContent();

        if (reference == null) { 
            reference = super.getReference();
        }

        return reference;
    }
    
    /**
     * @return the content id of the fixed content, if present. 
     */
    public ContentId getFixedContent() throws CMException {
    	// The fixedContentAlias parameter is resolved together with the fixedContent id parameter
    	// and the current caller's user data. A null result makes getReference fall back to the
    	// superclass.
    	return PolicyUtil.getIdForAliasParameter("fixedContentAlias", 
                PolicyUtil.getIdParameter("fixedContent", this), this,
                PolicyUtil.getCurrentCallerUserData(getCMServer()));
    }

    public FileFilter getSuffixFileNameFilter() {
        String suffixes = PolicyUtil.getParameter("suffixes", this);

        // A null or empty suffixes parameter means no filtering. Otherwise the value is split on
        // commas: "jpg,png" gives two suffixes. StringTokenizer skips empty tokens, so "jpg,,png"
        // also gives two. Spaces around a suffix are kept.
        if (suffixes == null || suffixes.length() == 0) {
            return null;
        } else {
            List suffixList = new ArrayList();
            StringTokenizer st = new StringTokenizer(suffixes, ",");

            while (st.hasMoreTokens()) {
                String suffix = st.nextToken();
                suffixList.add(suffix);
            }

            return new SuffixFileNameFilter(suffixList, false);
        }
    }

    @SuppressWarnings("deprecation")
    public PrepareResult prepareSelf()
    	throws CMException
    {
        PrepareResult prepareResult =
        	new PrepareResult(PolicyUtil.getLabelOrName(this));
        
        // Only the file at index 0 is checked. A required field therefore passes when it has a
        // fixed content, a stored reference or a first file name.
        if (
             PolicyUtil.isRequired(this) &&
             getReference() == null &&
             getFileName() == null
           )
        {
        	prepareResult.setError(true);
        	
        	prepareResult.setLocalizeMessage(
                "cm.policy.ValueRequired");
        }

        return prepareResult;    	
    }
}
