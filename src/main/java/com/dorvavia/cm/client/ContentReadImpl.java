/*
 * Reads one content version from a ContentRepository's content and file services on behalf of the
 * server's current subject and presents it as ContentRead. Component, reference and file lookups
 * all go through getContentData, which fetches the data transfer once and caches it.
 * getVersionInfo caches version data the same way, while getContentInfo fetches metadata afresh on
 * every call; clearCache drops both caches and the inherited ones. Stored files are addressed by
 * root-relative paths, which cleanPath normalizes before they are looked up in the file and
 * directory reference groups. Search, metadata component and permission operations throw
 * UnsupportedOperationException.
 */
package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.common.io.FileUtil;
import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.standard.content.StdContentTransferFilter;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.UserId;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

class ContentReadImpl extends ContentReadBase implements ContentRead
{  
    private static final Pattern DOUBLE_SLASH_PATTERN
        = Pattern.compile("/*/"); // Match any run of slashes.

    /**
     * File group mapping each stored file path to the URI passed to the file service.
     */
    public static final String FILE_GROUP = 
            "dorvavia.v9files";

        /**
         * Group whose entries mark directory paths; only presence matters here, as the stored
         * value is just checked for null.
         */
        public static final String DIRECTORY_GROUP =
            "dorvavia.v9directories";

    private static final String [] STRING_ARRAY = new String[0];
    
    protected final CMObjectConverter _objectConverter = 
        new CMObjectConverter();
    protected final CMExceptionHandler _exceptionHandler =
        new CMExceptionHandler();

    protected final ReadOnlyCMServerImpl _cmServer;
    protected final RealContentId _realContentId;
    protected final ContentService _contentService;
    protected final FileService _fileService;
    
    /**
     * Separate locks, so loading content data and loading version info never block each other.
     */
    private final Object _contentDataMutex = new Object[0];
    private final Object _versionInfoMutex = new Object[0];

    private final VersionedContentId _versionedContentId;
    private volatile ContentDataRead _contentData;
    private volatile VersionInfo _versionInfo;
    
    
    /**
     * Both services are taken from the repository once. The server is kept both here, typed as the
     * implementation, and in the base class.
     */
    public ContentReadImpl(RealContentId realContentId,
                       ContentRepository contentRepository,
                       ReadOnlyCMServerImpl cmServer)
    {
        super(cmServer);
        
        _realContentId = realContentId;
        _contentService = contentRepository.getContentService();
        _fileService = contentRepository.getFileService();
        // The versioned id is converted once here and returned by getContentId for the object's
        // lifetime.
        _versionedContentId = 
                _objectConverter.convertRealContentId(_realContentId);
        _cmServer = cmServer;
    }
    
    public VersionedContentId getContentId()
    {
        return _versionedContentId;
    }
    
    /**
     * Together with the base caches, drops the data and version info so the next read fetches
     * fresh transfers; metadata is never cached.
     */
    public void clearCache() throws CMException 
    {
        super.clearCache();

        _contentData = null;
        _versionInfo = null;
    }

    public String getComponent(String groupName, String name)
    throws CMException 
    {
        return getContentData().getComponent(groupName, name);
    }
    
    public String [] getComponentGroupNames() throws CMException
    {
        return getContentData().getComponentGroupNames();
    }
        
    public String[] getComponentNames(String groupName) throws CMException 
    {
        return getContentData().getComponentNames(groupName);
    }

    public ContentId getContentReference(String groupName, String name)
    throws CMException 
    {
        return _objectConverter.convertContentId(
                getContentData().getContentReference(groupName, name));
    }

    public String [] getContentReferenceGroupNames() throws CMException
    {
        return getContentData().getContentReferenceGroupNames();
    }
    
    public String[] getContentReferenceNames(String groupName) 
    throws CMException 
    {
        return getContentData().getContentReferenceNames(groupName);
    }

    

    protected ContentList setupContentList(String contentListGroup) throws CMException
    {
        // Builds a list over this content's group and exposes it as a ContentList through
        // UnsupportedOperationProxy with the read-only message; ContentReadBase caches the result
        // per group.
        ContentListRead contentList = new ContentListReadImpl(this, contentListGroup, _cmServer);
        
        ContentList contentListX = 
            (ContentList) UnsupportedOperationProxy.newInstance(ContentList.class, 
                                                                contentList, 
                                                                "Unsupport in read-only mode.");
        
        return contentListX;

    }
    
    
    

    public String[] getAvailableContentListNames() throws CMException
    {
        // collect the content list names from the input template and from this content

        Set<String> names = new HashSet<String>();

        // Names come from the input template's content list group plus this content's own group.
        // The set removes duplicates, so a list declared in both appears once, and the array order
        // is not defined.
        ContentId inputTemplateId = getInputTemplateId();
        if (inputTemplateId != null) {

            ContentRead inputTemplate = _cmServer.getContent(inputTemplateId);

            names.addAll(Arrays.asList(inputTemplate.getComponentNames(
                "dorvavia.InputTemplate.ContentLists")));
        }

        names.addAll(Arrays.asList(getComponentNames(
                        "dorvavia.ContentLists")));

        return names.toArray(STRING_ARRAY);
    }
    
    // ------------------- START METADATA

    public long getContentCreationTime() 
    {
        return getContentInfo().getCreationTime();
    }

    public UserId getCreatedBy() 
    {
        return _objectConverter.convertUserId(getContentInfo().getCreatedBy());
    }

    public ExternalContentId getExternalId() throws CMException
    {
        // Pairs this content's major with the external id string from a fresh info fetch.
        return new ExternalContentId(
            getContentId().getMajor(), getContentInfo().getExternalId());
    }

    public int getLatestCommittedVersion() 
    {
        return (int) getContentInfo().getLatestCommittedId().getCommitId();
    }

    public boolean isUnversionedContent()
    {
        return !getContentInfo().isVersionedContent();
    }
    
    /**
     * Get the ACL id for this content.
     * 
     */
    public AclId getAclId() 
    {
        return _objectConverter.convertAclId(getContentInfo().getAclId());
    }

	public ContentId getSecurityParentId()
	{
		// The root department has no security parent and gets null; any other content without a
		// stored security id falls back to the root department.
		try {
			ContentId rootDepartmentId =
					getRootDepartment();

			// Cannot have parent links from the root department.
			if (getContentId().getContentId().equals(rootDepartmentId))
				return null;

			ContentId securityParentId =
					_objectConverter.convertContentId(getContentInfo().getSecurityId());

			if (securityParentId == null) {
				securityParentId = rootDepartmentId;
			}

			return securityParentId;
		} catch (CMException cme) {
			throw new CMRuntimeException(cme);
		}
	}

    // ------------------- END METADATA        

    public VersionInfo getVersionInfo() throws CMRuntimeException 
    {
        if (_versionInfo != null) {
            return _versionInfo;
        }
        
        // Double-checked: the volatile field lets callers skip the lock once it is set, and the
        // second check under the lock limits concurrent first callers to one fetch.
        synchronized (_versionInfoMutex) {
            if (_versionInfo == null) {
                try {
                    _versionInfo = 
                            _objectConverter.convertVersionInfo(
                                    getContentTransfer(
                                            StdContentTransferFilter.VERSION_FILTER).
                                    getVersionInfo());
                } catch (CMException cme) {
                    throw new CMRuntimeException(cme);
                }
            }
        }
        
        return _versionInfo;
    }

    

    

    

    public ContentFileInfo getFileInfo(String path)
    throws CMException, IOException 
    {
        path = cleanPath(path);
        
        // A file entry wins over a directory entry. Its URI is resolved by the file service with
        // the current subject, and security refusals become permission-denied exceptions.
        String uri = getContentData().getFile(FILE_GROUP, path);
  
        if (uri != null) {
            try {
                return _objectConverter.convertFileInfo(
                    path, _fileService.getFileInfo(uri, getCurrentCMSubject()));
                
            } catch (CMSSecurityException cmse) {
                throw _exceptionHandler.createPermissionDeniedException(cmse);
            }
        } else if ("".equals(path)
                || getContentData().getFile(DIRECTORY_GROUP, path) != null) {
            
            // Root or directory path: no file service call is made, and a directory info is built
            // from the path's directory and name parts; any other path falls through to
            // FileNotFoundException.
            return new ContentFileInfo(FileUtil.getDirName(path, "/"), FileUtil.getFileName(path, "/"), null, true, -1L, 0L);
        }
        
        throw new FileNotFoundException(path + " (" + _realContentId + ")");

    }
    
    public ContentFileInfo[] listFiles(String path, boolean recursive)
    throws CMException, IOException 
    {
        path = cleanPath(path);
        
        // The root path always exists; any other path must be a recorded directory.
        if (!"".equals(path)
            && getContentData().getFile(DIRECTORY_GROUP, path) == null) {
            throw new FileNotFoundException(path + " (" + _realContentId + ")");
        }
        
        List<String> filePaths = new ArrayList<String>();
        
        ContentDataRead cdr = getContentData();
        // The prefix test uses the trailing slash, so listing img matches img/a.png but not
        // imgx/a.png. A non-recursive listing then keeps only entries whose directory part equals
        // path, so img/sub/b.png is kept only when recursive.
        String slashedDir = "".equals(path) ? "" : path + "/";
        
        String [] directoryNames = cdr.getFileNames(DIRECTORY_GROUP);
        
        for (int f = 0; f < directoryNames.length; f++) {
            if (directoryNames[f].startsWith(slashedDir)) {
                if (recursive 
                        || FileUtil.getDirName(directoryNames[f], "/").equals(path)) {
                    filePaths.add(directoryNames[f]);
                }
            }
        }
        
        String [] fileNames = cdr.getFileNames(FILE_GROUP);
        
        for (int f = 0; f < fileNames.length; f++) {
            if (fileNames[f].startsWith(slashedDir)) {
                if (recursive 
                        || FileUtil.getDirName(fileNames[f], "/").equals(path)) {
                    filePaths.add(fileNames[f]);
                }
            }
        }
        
        // Directories and files are merged into one name-sorted list before each is resolved
        // through getFileInfo, which makes one file service call per file.
        Collections.sort(filePaths);

        ContentFileInfo[] fileInfos = new ContentFileInfo[filePaths.size()];
        
        for (int i = 0; i < fileInfos.length; i++) {
            fileInfos[i] = getFileInfo(filePaths.get(i));
        }
        
        return fileInfos;
    }

    public void exportFile(String path, OutputStream os)
    throws CMException, IOException 
    {
        path = cleanPath(path);
        
        try {            
            String uri = getContentData().getFile(FILE_GROUP, path);
      
            if (uri != null) {
                // A missing URI or a null stream both fall through to FileNotFoundException; the
                // input stream is closed in the finally block even if copying fails.
                InputStream is = _fileService.getFile(
                        uri, getCurrentCMSubject());
                if (is != null) {
	                try {
	                    StreamUtil.connect(is, os);
	                } finally {
	                    StreamUtil.close(is);
	                }
                    
                	return;
                }
            }
        } catch (CMSSecurityException cmse) {
            // Security refusals from the file service become permission-denied exceptions.
            throw _exceptionHandler.createPermissionDeniedException(cmse);
        } 
        
        throw new FileNotFoundException(path + " (" + _realContentId + ")");
    }	

    
    public ContentId[] getReferringContentIds(int versionFlag, String groupName, String name) 
    throws UnsupportedOperationException
    {
        // Not offered on this read-only view; this and the metadata and permission methods below
        // always throw.
        throw new UnsupportedOperationException("Search expressions not supported in read " +
                "only environment");
    }

    

    public String getMetaDataComponent(String groupName, String name) 
    throws UnsupportedOperationException
 {
        throw new UnsupportedOperationException("Metadata components not supported in read " +
                "only environment");
    }

    public String[] getMetaDataComponentGroupNames() 
    throws UnsupportedOperationException
 {
        throw new UnsupportedOperationException("Metadata components not supported in read " +
                "only environment");
    }

    public String[] getMetaDataComponentNames(String groupName) 
    throws UnsupportedOperationException
 {
        throw new UnsupportedOperationException("Metadata components not supported in read " +
                "only environment");
    }
    
    public boolean checkPermission(String permission, boolean checkSessionKey)
    throws UnsupportedOperationException 
    {
        throw new UnsupportedOperationException("Permission checks not supported in read only " +
                "environment");
    }

    /**
     * Same double-checked loading as getVersionInfo, with its own lock; the cached data then
     * serves every component, reference and file lookup until clearCache.
     */
    protected ContentDataRead getContentData() throws CMException
    {
        if (_contentData != null) {
            return _contentData;
        }

        // Fetch the content data at most once at a time, same as for the version info.
        synchronized(_contentDataMutex) {
            if (_contentData == null) {
                _contentData = getContentTransfer(
                    StdContentTransferFilter.DATA_FILTER).getContentData();
            }
        }            

        return _contentData;
    }

    protected ContentInfo getContentInfo() throws CMRuntimeException
    {
        try {
            // Not cached: each metadata getter triggers a new info transfer, and failures surface
            // unchecked.
            return getContentTransfer(StdContentTransferFilter.INFO_FILTER).getContentInfo();
        } catch (CMException cme) {
            throw new CMRuntimeException(cme);
        }
    }
    
    protected ContentTransfer getContentTransfer(ContentTransferFilter filter) 
        throws CMException
    {
        try {
            ContentTransfer transfer = _contentService.getContent(_realContentId, 
                filter, getCurrentCMSubject());
            
            // A non-OK status is reported as an unchecked CMRuntimeException, while a security
            // refusal is converted to the handler's permission-denied exception.
            if (!StatusCode.isOk(transfer.getStatusCode())) {
                throw new CMRuntimeException("Error reading content. Content may have disappeard.");
            }
            
            return transfer;
        } catch (CMSSecurityException e) {
            throw _exceptionHandler.createPermissionDeniedException(e);
        }    
    }
            
    protected CMSubject getCurrentCMSubject() {
        return _cmServer.getCurrentCMSubject();
    }
    
    protected String cleanPath(String path) 
    {   
        if (path == null) {
            return null;
        }
        
        // Collapses slash runs, then drops one leading slash: //img///a.png becomes /img/a.png and
        // then img/a.png. A trailing slash is kept, and null is returned unchanged.
        path = DOUBLE_SLASH_PATTERN.matcher(path).replaceAll("/");
        
        // Remove a leading slash so that file names are always root relative.
        
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        
        return path;
    }

    
}
