/*
 * Manages a single image taken from an HTTP URL, kept as an HttpImageSetPolicy child whose name is
 * derived from a checksum of the URL plus the URL's file name. The "imageUrl" component holds the
 * wanted URL, and "latestValidatedUrl" holds the URL last imported without error. On init, an
 * existing child is looked up under several naming schemes and bound to the current URL. On
 * pre-commit, if no child is bound or the two components differ, the old child is deleted and the
 * URL imported again. The image field is the shared state: import and init set it, and every
 * delete clears it.
 */
package com.dorvavia.cm.app.imagemanager.impl;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.imagemanager.HttpImageManager;
import com.dorvavia.cm.app.imagemanager.ImageFormatException;
import com.dorvavia.cm.app.imagemanager.ImageManagerPolicy;
import com.dorvavia.cm.app.imagemanager.ImageSetPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.InputTemplate;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpImageManagerPolicy extends ImageManagerPolicy
        implements HttpImageManager {
    /**
     * Written only after a successful import; preCommitSelf compares it with "imageUrl" to decide
     * whether to fetch again.
     */
    private static final String LATEST_VALIDATED_URL = "latestValidatedUrl";

    /**
     * The selected child; null before any URL is imported or found, after a failed init, and after
     * deleteImage.
     */
    private HttpImageSetPolicy image;

    @Override
    protected InputTemplate getImageSetPolicyInputTemplate()
            throws CMException {
        // New image sets are created from the input template with external id "p.HttpImageSet".
        return (InputTemplate)getCMServer().getPolicy(
                new ExternalContentId("p.HttpImageSet"));
    }

    private void importImage(URL url) throws CMException, IOException,
            ImageFormatException {
        // Naming, then creating and attaching the child, then importing; if the import fails,
        // importImage(url, image) deletes the child again.
        String childPolicyName = getNewImageChildPolicyName(url);
        image = initPolicyFromUrl(url, childPolicyName);
        importImage(url, image);
    }

    private String getNewImageChildPolicyName(URL url) {
        // Builds checksum, a slash and the file name, for example "<checksum>/photo.jpg".
        // getNameForFile processes this, and the namespace and an httpImage segment are then
        // prefixed.
        String path = checksumWithoutImpossibleException(url) + "/"
                + getFileNameFromUrl(url);
        String filename = getNameForFile(path);
        String nameSpace = getNameSpace();
        return createChildPolicyName(filename, nameSpace);
    }

    /**
     * Looks for an existing httpImage child that has width and height set,
     * trying in order:
     * - the name produced by getNewImageChildPolicyName,
     * - the name built from the unprocessed checksum/filename path,
     * - the name built from the scrambled path,
     * - any component group below the httpImage name space.
     * When none is found, falls back to getNewImageChildPolicyName.
     */
    private String getExistingImageChildPolicyName(URL url) throws CMException {

        String expectedName = getNewImageChildPolicyName(url);

        if (checkChildPolicy(expectedName)) {
            return expectedName;
        }

        // Fallback 1: the same checksum/file name path, used unprocessed.
        String nameSpace = getNameSpace();
        String path = checksumWithoutImpossibleException(url) + "/"
                + getFileNameFromUrl(url);
        String standardName = createChildPolicyName(path, nameSpace);

        if (checkChildPolicy(standardName)) {
            return standardName;
        }

        // Fallback 2: the same path passed through createScrambledFilename.
        String scrambledName = createChildPolicyName(createScrambledFilename(path), nameSpace);

        if (checkChildPolicy(scrambledName)) {
            return scrambledName;
        }
        
        // Prefix for the group scan: a namespace "img" becomes "img/httpImage/", and one already
        // containing httpImage just gets a trailing slash. The first matching group with width and
        // height, in the order getComponentGroupNames returns, wins.
        nameSpace += "/";
        
        if (nameSpace.indexOf("httpImage") == -1) {
            nameSpace += "httpImage/";
        }

        for (String groupName : getContent().getComponentGroupNames()) {
            if (groupName.startsWith(nameSpace)) {
                if (checkChildPolicy(groupName)) {
                    return groupName;
                }
            }
        }

        // If nothing matched, the name a fresh import would use is returned.
        return getNewImageChildPolicyName(url);
    }

    /**
     * A child counts as existing only when both width and height components are present under that
     * name; a group with just one of them is skipped.
     */
    private boolean checkChildPolicy(String expectedName) throws CMException {
        return getContent().getComponent(expectedName, "width") != null &&
                getContent().getComponent(expectedName, "height") != null;
    }

    private HttpImageSetPolicy initPolicyFromUrl(URL url,
                                                 String childPolicyName)
            throws CMException {
        // The URL is set on the child before it is attached, so the child holds its address from
        // the start.
        HttpImageSetPolicy image = (HttpImageSetPolicy)createNewChildPolicy(childPolicyName);

        image.setUrl(url);
        addChildPolicyIfMissing(childPolicyName, image);
        return image;
    }

    /**
     * checksum declares UnsupportedEncodingException; it is rethrown unchecked so that naming
     * methods need not declare it.
     */
    private long checksumWithoutImpossibleException(URL url) {
        try {
            return checksum(url.toString());
        } catch (UnsupportedEncodingException e) {
            // This can't possibly happen.
            throw new RuntimeException(e);
        }
    }

    /**
     * For example, ("a.jpg", "img") gives "img/httpImage/a.jpg", and ("a.jpg", "img/httpImage")
     * gives the same. Any namespace containing "httpImage" anywhere skips the extra segment.
     */
    private String createChildPolicyName(String filename,
                                         String nameSpace) {
        StringBuilder childPolicyNameBuilder = new StringBuilder();
        childPolicyNameBuilder.append(nameSpace);
        if (nameSpace.indexOf("httpImage") == -1) {
            childPolicyNameBuilder.append("/httpImage");
        }
        childPolicyNameBuilder.append("/");
        childPolicyNameBuilder.append(filename);
        String childPolicyName = childPolicyNameBuilder.toString();
        return childPolicyName;
    }

    private void importImage(URL url, HttpImageSetPolicy image)
            throws CMException, IOException, ImageFormatException {
        try {
            // Both URL components are written only after the fetch succeeded, so they are equal
            // only when an image exists for that URL. On any of the three failures the selected
            // child is deleted and the original exception rethrown.
            image.importImage(url);
            String urlString = url.toString();
            setComponent("imageUrl", urlString);
            setComponent(LATEST_VALIDATED_URL, urlString);
        } catch (CMException e) {
            deleteImage();
            throw e;
        } catch (IOException e) {
            deleteImage();
            throw e;
        } catch (ImageFormatException e) {
            deleteImage();
            throw e;
        }
    }

    /**
     * Uses only the URL path, so a query string is ignored. "/a/b/pic.png" gives "pic.png",
     * "/a/b/" gives "b", and "/" or "" give "".
     */
    String getFileNameFromUrl(URL url) {
        final String path = url.getPath();
        String originalFileName = path;

        // if there are no slashes in the path, we just return it
        if (originalFileName.indexOf('/') != -1) {
            if (originalFileName.lastIndexOf('/') == originalFileName.length() - 1) {

                // urls ending with a slash
                originalFileName = originalFileName.substring(0,
                        originalFileName.length() - 1);
            }

            originalFileName = originalFileName
                    .substring(originalFileName.lastIndexOf('/') + 1);
        }

        return originalFileName;
    }

    @Override
    protected void initSelf() {
        super.initSelf();
        // Sets the inherited _allowEdit flag before the child lookup.
        _allowEdit = true;

        // Any failure here is swallowed and image stays null; the next preCommitSelf then sees no
        // image and imports afresh.
        try {
            URL url = getUrl();
            if (url != null) {
                image = initPolicyFromUrl(url, getExistingImageChildPolicyName(url));
            }
        } catch (Exception ex) {
            // We can't do nothing at this stage.
        }
    }

    @Override
    public URL getUrl() throws MalformedURLException, CMException {
        String component = getComponent("imageUrl");
        if (component != null) {
            // A stored string that is not a valid URL throws MalformedURLException; a missing
            // component gives null.
            return new URL(component);
        }

        return null;
    }

    private String getLatestValidatedUrlString() throws CMException {
        String component = getComponent(LATEST_VALIDATED_URL);
        return component;
    }

    @Override
    public void preCommitSelf() throws CMException {
        super.preCommitSelf();
        updateImageIfNeeded(urlChangedSinceValidation());
    }

    private boolean urlChangedSinceValidation() throws CMException {
        String latestValidatedUrl = getLatestValidatedUrlString();
        // A URL that was never validated (null) counts as changed.
        return latestValidatedUrl == null
                || !latestValidatedUrl.equals(getComponent("imageUrl"));
    }

    private void updateImageIfNeeded(boolean urlChanged) throws CMException {
        // getUrl can return null, in which case updateImage only deletes. Checked failures are
        // wrapped so the commit fails with CMException.
        if (image == null || urlChanged) {
            try {
                updateImage(getUrl());
            } catch (MalformedURLException e) {
                throw new CMException(e);
            } catch (IOException e) {
                throw new CMException(e);
            } catch (ImageFormatException e) {
                throw new CMException(e);
            }
        }
    }

    @Override
    public ImageSetPolicy getSelectedImage() throws CMException {
        return image;
    }

    @Override
    public void updateImage(URL url) throws CMException, IOException,
            ImageFormatException {
        // The old child is removed before importing, so after a failed import no image remains
        // selected.
        deleteImage();

        if (url != null) {
            importImage(url);
        }
    }

    @Override
    public void deleteImage() throws CMException, IOException {
        if (image != null) {
            // Goes through the named overload, which also clears the field.
            deleteImage(image.getPolicyName());
        }
    }

    @Override
    public void deleteImage(String name) throws CMException, IOException {
        super.deleteImage(name);
        // Cleared whatever name was passed, even one other than the selected child's.
        image = null;
    }
}
