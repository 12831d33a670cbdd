/*
 * Serves an image set whose original image is not stored in its own content but read from a
 * component path in another, versioned content. The caller sets the referred content id and the
 * image path before commit. preCommitSelf then builds metadata from the original image's file
 * info. Requests whose path equals this policy's name are redirected: exportFile streams the file
 * from the referred content, and getFileInfo re-labels the referred file's info under this
 * policy's path. The referred content is fetched once and kept in a field, and cache keys pair the
 * referred id with a path.
 */
package com.dorvavia.cm.app.imagemanager.impl;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.imagemanager.ImageFormatException;
import com.dorvavia.cm.app.imagemanager.ImageSetPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.Content;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.ejb.cm.ServiceLegacyUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An ImageSetPolicy that extracts it's data from a existing component
 * in another content (not necessarily a file reference component). It
 * holds a reference to the image itself rather than a copy of it.
 *
 */
public class FileReferenceImageSetPolicy extends ImageSetPolicy {
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Versioned id of the content holding the image; it is used for fetching, cache keys and the
     * currency check, and isCurrent dereferences it directly, so it must be set first.
     */
    private VersionedContentId _referredContentId;
    private String _imagePathInReferredContent;
    /**
     * Filled on the first getReferredContent call and returned as is from then on;
     * setReferredContentId does not reset it.
     */
    private Content _referredContent;

    public FileReferenceImageSetPolicy(CmClient cmClient) {
        super(cmClient);
    }

    @Override
    public void preCommitSelf() throws CMException {
        super.preCommitSelf();
        try {
            // IO and image format failures are wrapped in CMException, so a bad or unreadable
            // image makes the commit fail with the one exception type this method may throw.
            createMetadata(getOriginalImageFileInfo());
        } catch (IOException e) {
            throw new CMException(e);
        } catch (ImageFormatException e) {
            throw new CMException(e);
        }
    }

    /**
     * Must be called before committing this image set.
     */
    public void setReferredContentId(VersionedContentId referredContentId) {
        _referredContentId = referredContentId;
    }

    public VersionedContentId getReferredContentId() {
        return _referredContentId;
    }
    
    public Content getReferredContent() throws CMException {
        if (_referredContent == null) {
            // Lazy lookup: the policy for the referred version is fetched only once per object.
            _referredContent =
                    getCMServer().getPolicy(_referredContentId).getContent();
        }
        
        return _referredContent;
        
    }

    /**
     * Path in the referred content where the image is located.
     */
    public void setImagePath(String imagePath) {
        _imagePathInReferredContent = imagePath;
    }

    protected URI getCacheKeyForPath(String path) {
        try {
            // Keys cached derivatives on the referred content's version plus the path. If the URI
            // cannot be built, the failure is logged as severe and callers get null.
            return ServiceLegacyUtil.createURI(_referredContentId, path);
        } catch (URISyntaxException e) {
            LOG.log(Level.SEVERE, String.format(
                            "Impossible to get cache key for %s in %s", path,
                            _referredContentId));
            return null;
        }
    }

    public boolean isCurrent() throws CMException  {
        // Resolves the plain content id to its current version and compares it with the stored
        // one. For example, a stored version 3 with a latest version of 4 gives false.
        return _referredContentId.equals(getCMServer().translateSymbolicContentId(_referredContentId.getContentId()));
    }

    @Override
    public void exportFile(String path, OutputStream data) 
        throws CMException, IOException {
        // The policy name stands for the original image. This branch fetches the policy again
        // rather than using the cached _referredContent.
        if (getPolicyName().equals(path)) {
            getCMServer().
            getPolicy(_referredContentId).getContent().
            exportFile(_imagePathInReferredContent, data);
        } else {
            super.exportFile(path, data);
        }
    }

    @Override
    public ContentFileInfo getFileInfo(String path) 
        throws CMException, IOException {
        if (getPolicyName().equals(path)) {
            // Only mime type, last-modified time and size come from the referred file; directory
            // and name come from this policy's path, so the image appears as a file of this
            // content.
            ContentFileInfo fileInfo = 
                getReferredContent().
                getFileInfo(_imagePathInReferredContent);
            String[] pathAndFileName = getPathAndFileName(path);
            return new ContentFileInfo(pathAndFileName[0], pathAndFileName[1],
                                       fileInfo.getMimeType(), false,
                                       fileInfo.getLastModified(),
                                       fileInfo.getSize());
        } else {
            return super.getFileInfo(path);
        }
    }

    /**
     * Splits at the last slash, for example "a/b/img.jpg" gives ["a/b", "img.jpg"]. A path with no
     * slash gives ["", path], and "a/" gives ["a", ""].
     */
    private String[] getPathAndFileName(String filePath) {
        
        String fileName;
        String directory;

        int fileNameDelimiterIndex = filePath.lastIndexOf("/");
        
        if (fileNameDelimiterIndex >= 0)
        {
            directory = filePath.substring(0, fileNameDelimiterIndex);
            fileName = filePath.substring(fileNameDelimiterIndex + 1);
        }
        else
        {
            directory = "";
            fileName = filePath;
        }
        
        String[] result = { directory, fileName };
        return result;
    }
}
