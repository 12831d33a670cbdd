/*
 * Implements reads and writes of a content object's components, content references and a small
 * file tree, on top of abstract hooks for content data, the file service and locking. Reads go
 * through getContentDataRead and writes through getContentData. Each public mutator first checks
 * any path preconditions, then calls assertLocked, writes, and calls afterSet once. Group and
 * component names go through fixName and file paths through cleanPath before use. Files live in
 * FILE_GROUP as file-service URIs and directories live in DIRECTORY_GROUP as marker entries, so
 * existence checks, listing and deletion combine both groups, and the root "" always exists.
 */
package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.cm.ComponentDiff;
import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReferenceDiff;
import com.dorvavia.cm.GroupNameDataDiff;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.InputStreamWithMimeType;
import com.dorvavia.cm.client.OperationFailureException;
import com.dorvavia.cm.client.OperationNotAllowedException;
import com.dorvavia.cm.client.WrappedClientContent;
import com.dorvavia.cm.client.impl.ServiceUtil;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.ejb.cm.ServiceLegacyUtil;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.IdFactory;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.file.FileService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public abstract class ContentBase implements WrappedClientContent
{
    private static final String CLASS = ContentBase.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    /* files and directories are both stored on "files", but in different groups, this is left
     * over from V9.
     */
    private static final Pattern DOUBLE_SLASH_PATTERN = Pattern.compile("/*/");
    /**
     * Entries in this group map a cleaned path to the URI that the file service returned on
     * import.
     */
    public static final String FILE_GROUP = "dorvavia.v9files";
    /**
     * Directory entries hold the marker value "X"; dirExists cares only that an entry is non-null.
     */
    public static final String DIRECTORY_GROUP = "dorvavia.v9directories";
    
    @Override
    public Policy createDefaultPolicyInstance()
    {
        // Subclasses such as ArticleImpl override this to supply a more specific policy.
        return new ContentPolicy();
    }

    @Override
    public VersionedContentId getContentId()
    {
        RealContentId rcid = getRealContentId();
        
        // A missing real id is reported with the unchecked CMRuntimeException, because this method
        // declares no checked exception.
        if (rcid == null) {
            throw new CMRuntimeException("Missing ContentId");
        }
        else {
            return ServiceUtil.convertRealContentId(rcid);
        }
    }

    @Override
    public String[] getComponentGroupNames()
        throws CMException
    {
        String[] retVal = getContentDataRead().getComponentGroupNames();
        
        int count = retVal.length;
        
        // Null entries in the returned array are replaced in place with "", matching fixName, so
        // each name can be passed straight back to the lookup methods.
        for (int i = 0; i < count; i++) {
            if (retVal[i] == null) {
                retVal[i] = "";
            }
        }
        
        return retVal;
    }

    @Override
    public String[] getComponentNames(String groupName)
        throws CMException
    {
        groupName = fixName(groupName);
        
        String[] retVal = getContentDataRead().getComponentNames(groupName);

        int count = retVal.length;
        
        for (int i = 0; i < count; i++) {
            if (retVal[i] == null) {
                retVal[i] = "";
            }
        }

        return retVal;
    }

    @Override
    public String getComponent(String groupName, String name)
        throws CMException
    {
        return getComponent(groupName, name, (CMSubject) null);
    }

    protected final String getComponent(String groupName, String name,
            CMSubject caller)
        throws CMException
    {
        // Both names are trimmed and null becomes "", so " body " and "body" address the same
        // component.
        groupName = fixName(groupName);
        name = fixName(name);

        return getContentDataRead().getComponent(groupName, name);
    }

    @Override
    public String[] getContentReferenceGroupNames()
        throws CMException
    {
        return getContentDataRead().getContentReferenceGroupNames();
    }
    
    @Override
    public String[] getContentReferenceNames(String groupName)
        throws CMException
    {
        groupName = fixName(groupName);
        
        return getContentDataRead().getContentReferenceNames(groupName);
    }
        

    @Override
    public ContentId getContentReference(String groupName, String name)
        throws CMException
    {
        return getContentReference(groupName, name, null);
    }

    protected final ContentId getContentReference(String groupName,
            String name, CMSubject cmSubject)
        throws CMException
    {
        groupName = fixName(groupName);
        name = fixName(name);
        
        // The stored reference is a service-layer id, and it is converted back to the
        // com.dorvavia.cm form here.
        return ServiceUtil.convertContentId(
                getContentDataRead().getContentReference(groupName, name));
    }

    @Override
    public ContentFileInfo getFileInfo(String path)
        throws CMException, IOException
    {
        path = cleanPath(path);
        
        // fileExists also accepts directories, so a directory path gets a directory
        // ContentFileInfo from getFileInfos.
        if (!fileExists(path)) {
            throw new FileNotFoundException(path + " (" + getRealContentId() + ")");
        }
        
        return getFileInfos(new String[] { path })[0];
    }
    

    @Override
    public ContentFileInfo[] listFiles(String dir, boolean recursive) 
        throws CMException, IOException 
    {
        dir = cleanPath(dir);
        
        // The root "" always passes dirExists, so listing it never throws here.
        if (!dirExists(dir)) {
            throw new FileNotFoundException(dir + " (" + getRealContentId() + ")");
        }

        return getFileInfos(listFilePaths(dir, recursive));
    }
    
    @Override
    public void exportFile(String path, OutputStream out) 
        throws CMException, IOException 
    {
        path = cleanPath(path);
        
        try {
            // The FILE_GROUP entry holds the file-service URI; both a missing entry and a null
            // stream end in FileNotFoundException.
            String uri = getContentDataRead().getFile(FILE_GROUP, path);
            
            if (uri != null) {
                InputStream is = getFileService().getFile(uri, getCMSubject());
                
                if (is != null) {
                    try {
                        // Copies in 32767-byte chunks until read returns -1 at end of stream; the
                        // input is closed in finally, while out is left open for the caller.
                        byte[] buffer = new byte[32767];

                        for (int b = is.read(buffer); b > 0; b = is.read(buffer)) {
                            out.write(buffer, 0, b);
                        }
                    }
                    finally {
                        StreamUtil.close(is);
                    }
                    
                    return;
                }
            } 
    
            throw new FileNotFoundException(path + " (" + getRealContentId() + ")");
        }
        catch (CMSSecurityException cmsse) {
            throw new OperationNotAllowedException("Unable import file", cmsse);
        }
    }

    @Override
    public void setComponent(String groupName, String name, String value)
        throws CMException
    {
        // The lock check runs before any write, so content that is not locked is left untouched.
        assertLocked();
        
        CMSubject caller = getCMSubject();
        
        setComponent(groupName, name, value, caller);
        
        afterSet(caller);
    }
    
    @Override
    public void setComponents(ComponentDiff diff)
        throws CMException
    {
        assertLocked();

        CMSubject caller = getCMSubject();
        
        // Every entry is written before afterSet runs once for the whole diff; if a write throws
        // partway, earlier entries stay in the content data and afterSet is not called.
        Iterator iterator = diff.getEntries();
        
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            
            GroupNameDataDiff.GroupNameKey groupNameKey =
                    (GroupNameDataDiff.GroupNameKey) entry.getKey();
            
            String groupName = groupNameKey.getGroupName();
            String name = groupNameKey.getName();
            
            String value = (String) entry.getValue();
            setComponent(groupName, name, value, caller);
        }
        
        afterSet(caller);
    }
    
    
    private void setComponent(String groupName, String name, String value,
            CMSubject caller)
        throws CMException
    {
        groupName = fixName(groupName);
        name = fixName(name);
        
        getContentData().setComponent(groupName, name, value);
    }
    
    @Override
    public void setContentReference(String groupName, String name, 
            ContentId ref)
        throws CMException
    {
        assertLocked();
        
        CMSubject caller = getCMSubject();
        
        setContentReference(groupName, name, ref, caller);
        
        afterSet(caller);
    }
    
    @Override
    public void setContentReferences(ContentReferenceDiff diff)
        throws CMException
    {
        assertLocked();
        
        CMSubject caller = getCMSubject();
        
        Iterator iterator = diff.getEntries();
        
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            
            GroupNameDataDiff.GroupNameKey groupNameKey =
                    (GroupNameDataDiff.GroupNameKey) entry.getKey();
            
            String groupName = groupNameKey.getGroupName();
            String name = groupNameKey.getName();
            
            ContentId ref = (ContentId) entry.getValue();
            
            setContentReference(groupName, name, ref, caller);
        }
        
        afterSet(caller);
    }
    
    private void setContentReference(String groupName, String name, 
            ContentId ref, CMSubject caller)
        throws CMException
    {
        // The reference is first passed to makeRefStorable with the content's own subject; then
        // the names are normalized and the id is converted to the service-layer form.
        ref = makeRefStorable(ref, getCMSubject());
        
        groupName = fixName(groupName);
        name = fixName(name);

        getContentData().setContentReference(groupName, name, 
                ServiceUtil.convertContentId(ref));
    }
    
    /**
     * Runs after each successful public mutation, once per call even for a whole diff; subclasses
     * decide what a change triggers.
     */
    protected abstract void afterSet(CMSubject caller)
        throws CMException;

    @Override
    public void createDirectory(String path, boolean createParents)
        throws CMException, IOException
    {
        path = cleanPath(path);
        
        // fileExists also covers directories and the root "", so creating an existing directory,
        // or "", fails here.
        if (fileExists(path)) {
            throw new IOException("File already exists: " + path);
        }
        
        String parent = getDirPath(path);
        
        // Without createParents the parent must already exist; with it, missing ancestors are
        // created in the loop below.
        if (!createParents && !dirExists(parent)) {
            throw new FileNotFoundException(path + " (" + getRealContentId() + ")");
        }
        
        // All existence checks run before assertLocked, so a bad path reports its IO error even on
        // content that is not locked.
        assertLocked();
        
        // With createParents, "a/b/c" splits into a, b and c, and the loop writes a, a/b and
        // a/b/c; ancestors that already exist are rewritten with the same marker.
        String[] directories = createParents ? path.split("/") : new String[] { path };
        StringBuffer buf = new StringBuffer();
        
        for (int d = 0; d < directories.length; d++) {
            buf.append(directories[d]);
            
            getContentData().setFile(
                    DIRECTORY_GROUP, buf.toString(), "X");
            
            buf.append("/");
        }

        afterSet(getCMSubject());
    }

    @Override
    public void deleteDirectory(String path, boolean deleteChildren)
        throws CMException, IOException
    {
        path = cleanPath(path);

        if (!dirExists(path)) {
            throw new FileNotFoundException(path + " (" + getRealContentId() + ")");
        }

        // A recursive listing gives every descendant, files and subdirectories alike, in sorted
        // order; all of them are removed before the directory itself.
        String[] filePaths = listFilePaths(path, true);
        
        if (!deleteChildren && filePaths.length > 0) {
            throw new IOException("Directory not empty: " + path);
        }
        
        assertLocked();

        for(int f = 0; f < filePaths.length; f++) {
            internalDeleteFile(filePaths[f]);
        }
        
        // Delete folder.
        internalDeleteFile(path);
        
        afterSet(getCMSubject());
    }

    
    @Override    
    public void importFile(String path, InputStream in) 
        throws CMException, IOException 
    {
        path = cleanPath(path);
                
        String parent = getDirPath(path);
        
        // The parent directory must exist; importing "x" at the root checks "", which always
        // exists.
        if (!dirExists(parent)) {
            throw new FileNotFoundException(parent + " (" + getRealContentId() + ")");
        }
        
        // Only an existing directory at the path is refused; an existing file at that path gets a
        // new FILE_GROUP entry written for it.
        if (dirExists(path)) {
            throw new IOException("Path is an existing directory: " + path);
        }

        assertLocked();
        
        try {
            // The target URI is built from the real content id and the path, and its scheme, host
            // and path are handed to the file service for the upload.
            URI uri = createFileURI(path);

            String mimeType = null;
            
            // Only a stream that carries a MIME type supplies one; otherwise null is both uploaded
            // and stored.
            if (in instanceof InputStreamWithMimeType) {
                InputStreamWithMimeType mimeTypeProvider = ((InputStreamWithMimeType) in);
                
                mimeType = mimeTypeProvider.getMimeType();
            }
            
            FileInfo fi = getFileService().uploadFile(uri.getScheme(),
                    uri.getHost(), uri.getPath(), in, mimeType,
                    getCMSubject());
            
            ContentData contentData = getContentData();
            
            contentData.setFile(FILE_GROUP, path, fi.getURI());
            
            // The MIME type is also recorded as a component in group
            // dorvavia.Content.FileMimeTypes, keyed by the file path.
            contentData.setComponent("dorvavia.Content.FileMimeTypes", path, mimeType);

            afterSet(getCMSubject());
        }
        catch (CMSConflictException cmsce) {
            throw new OperationFailureException("Unable import file", cmsce);
        }
        catch (CMSSecurityException cmsse) {
            throw new OperationNotAllowedException("Unable import file", cmsse);
        }
    }     

    @Override
    public void deleteFile(String path)
        throws CMException, IOException
    {
        path = cleanPath(path);
        
        // Only FILE_GROUP is checked, so a directory path is reported as not found; directories
        // are removed through deleteDirectory.
        if (getContentDataRead().getFile(FILE_GROUP, path) == null) {
            throw new FileNotFoundException(path + " (" + getRealContentId() + ")");
        }
        
        assertLocked();
        
        internalDeleteFile(path);
        
        afterSet(getCMSubject());
    }
    
    protected final String cleanPath(String path) 
    {
        if (path == null) {
            return null;
        }
        
        // The pattern matches one or more slashes, so each run collapses to one: "//a///b" becomes
        // "/a/b", then "a/b" once the leading slash is removed; a trailing slash is kept.
        path = DOUBLE_SLASH_PATTERN.matcher(path).replaceAll("/");
        
        // Remove leading slash.
        
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        
        return path;
    }
    

    protected final ContentFileInfo[] getFileInfos(String[] paths) 
        throws CMException
    {
        try {
            ContentDataRead cdr = getContentDataRead();
            
            // First pass: a path with no FILE_GROUP URI is taken as a directory and filled at
            // once, with no MIME type, modified time -1 and length 0; URIs of real files are
            // collected in path order for a single batched file-service call.
            ContentFileInfo[] fi = new ContentFileInfo[paths.length];
            List filePaths = new ArrayList();
            
            for (int f = 0; f < fi.length; f++) {
                String path = paths[f];
                String uri = cdr.getFile(FILE_GROUP, path);
                
                if (uri == null) {
                    fi[f] = new ContentFileInfo(getDirPath(path), getFileName(path), 
                            null, true, -1L, 0L);
                } else {
                    filePaths.add(uri);
                }
            }
            
            FileInfo[] fis = filePaths.size() > 0 ? 
                    getFileService().getFileInfos((String[]) filePaths.toArray(new String[filePaths.size()]), 
                            getCMSubject()) :
                    new FileInfo[0];

            int f2 = 0;
            
            // Second pass: remaining slots are filled by consuming the returned infos in order, so
            // the service must answer in request order. For paths a, d, b with d a directory,
            // fis[0] fills slot 0 and fis[1] fills slot 2. The loop stops once the returned infos
            // run out.
            for (int f = 0; f < fi.length && f2 < fis.length; f++) {
                if (fi[f] != null) {
                    continue;
                }
                
                String path = paths[f];
                
                // A null info for a file aborts the whole call with OperationFailureException.
                if (fis[f2] == null) {
                    throw new OperationFailureException("Unable to get file info for '" 
                            + path + "' on " + getRealContentId());
                } else {
                    fi[f] = new ContentFileInfo(getDirPath(path), getFileName(path), 
                            fis[f2].getMimeType(), false, fis[f2].getModifiedTime(),
                            fis[f2].getLength());
                    f2++;
                }
            }

            return fi;
        }
        catch (CMSSecurityException cmsse) {
            throw new OperationNotAllowedException("Unable to get file info", cmsse);
        }
    }

    /**
     * @param recursive When true, entries of all subdirectories are included in the result.
     */
    protected final String[] listFilePaths(String dir, boolean recursive) 
        throws CMException, IOException 
    {
        List filePaths = new ArrayList();
        
        ContentDataRead cdr = getContentDataRead();
        
        // The added slash keeps prefix matching to real children: for dir "a", the entry "ab" is
        // excluded while "a/b" matches. The root uses "", which every entry matches, and dir
        // itself is never listed.
        String slashedDir = "".equals(dir) ? "" : dir + "/";
        
        String[] directoryNames = cdr.getFileNames(DIRECTORY_GROUP);
        
        for (int f = 0; f < directoryNames.length; f++) {
            // A non-recursive listing also requires the entry's parent to be exactly dir, so for
            // dir "a" it keeps "a/b" but drops "a/b/c".
            if (directoryNames[f].startsWith(slashedDir) && 
                    (recursive || getDirPath(directoryNames[f]).equals(dir))) {
                filePaths.add(directoryNames[f]);
            }
        }
        
        String[] fileNames = cdr.getFileNames(FILE_GROUP);
        
        for (int f = 0; f < fileNames.length; f++) {
            if (fileNames[f].startsWith(slashedDir) && 
                    (recursive || getDirPath(fileNames[f]).equals(dir))) {
                filePaths.add(fileNames[f]);
            }
        }
        
        String[] filePathArray = (String[]) filePaths.toArray(new String[filePaths.size()]);
        // Directories and files are merged and sorted together by path.
        Arrays.sort(filePathArray);
        
        return filePathArray;
    }

    private URI createFileURI(String path) 
        throws CMException
    {
        try {
            return ServiceLegacyUtil.createURI(getRealContentId(), path);
        } catch (URISyntaxException use) {
            throw new OperationFailureException("Invalid file path " + path, use);
        }
    }

    private String getDirPath(String path)
    {
        // The parent of "a/b/c" is "a/b"; a path with no slash belongs to the root "".
        int dirIndex = path.lastIndexOf("/");

        return dirIndex > -1 ? path.substring(0, dirIndex) : "";
    }

    private String getFileName(String path)
    {
        int dirIndex = path.lastIndexOf("/");

        // The file name of "a/b/c" is "c"; a path with no slash is its own name.
        return dirIndex > -1 ? path.substring(dirIndex + 1) : path;
    }

    private boolean dirExists(String path)
    {
        // The root "" exists without any stored entry.
        return "".equals(path) || getContentDataRead().getFile(DIRECTORY_GROUP, path) != null;
    }

    private boolean fileExists(String path)
    {
        return
            getContentDataRead().getFile(FILE_GROUP, path) != null ||
            dirExists(path);
    }
    
    private void internalDeleteFile(String path)
        throws CMException
    {
        // Reads through the writable content data; a path with no FILE_GROUP entry is cleared from
        // DIRECTORY_GROUP instead.
        if (getContentData().getFile(FILE_GROUP, path) != null) {
            getContentData().setFile(FILE_GROUP, path, null);
        } else {
            getContentData().setFile(DIRECTORY_GROUP, path, null);
        }
    }
    
    /**
     * Package-private hooks that subclasses implement: getContentDataRead serves all reads, while
     * getContentData serves writes and may throw CMException.
     */
    abstract RealContentId getRealContentId();
    
    abstract IdFactory getIdFactory(); 
    
    abstract FileService getFileService();
    
    abstract CMSubject getCMSubject();
    
    abstract ContentTransferCommand getContentTransferCommand();

    abstract ContentDataRead getContentDataRead();

    abstract void assertLocked()
        throws CMException;

    abstract ContentData getContentData()
        throws CMException;
    
    abstract boolean isReadOnly();

    abstract ContentId makeRefStorable(ContentId ref, CMSubject caller)
        throws CMException;
    
    String fixName(String name)
    {
        // Null maps to "" and other names are trimmed, so lookups and writes use the same key for
        // " x " and "x".
        if (name == null) {
            return "";
        }
        
        return name.trim();
    }
}
