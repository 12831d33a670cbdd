/*
 * Manages one image stored as a file in a content item. It checks and imports the original,
 * records byte size and pixel dimensions as components keyed by file path, and renders thumbnails
 * and named derivatives by passing transform codes to an image Server. Derivative definitions live
 * in an AppletState that is seeded from template XML, merged with the stored state in initSelf,
 * exchanged URL-encoded with the editing applet and saved in preCommitSelf. The _derivNeedsUpdate
 * flag carries changes to generateImagesIfNeeded. Generated files sit under
 * <policyName>_gen/thumbnails/<n>x<n>/ and <policyName>_gen/derivatives/<name>/, the layout
 * generateImage parses request paths against.
 */
package com.dorvavia.cm.app.imagemanager;

import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.imaging.jpeg.JpegSegmentReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifReader;
import com.drew.metadata.iptc.IptcReader;
import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.app.imagemanager.impl.DerivedImageCache;
import com.dorvavia.cm.app.imagemanager.impl.DerivedImageCacheImpl;
import com.dorvavia.cm.app.imagemanager.impl.ImageGenerationConfigurationPolicy;
import com.dorvavia.cm.app.imagemanager.impl.ImageMetadata;
import com.dorvavia.cm.app.imagemanager.impl.ImageMetadataFactory;
import com.dorvavia.cm.app.imagemanager.server.Server;
import com.dorvavia.cm.app.imagemanager.util.AppletState;
import com.dorvavia.cm.app.imagemanager.util.AppletState.Derivative;
import com.dorvavia.cm.app.imagemanager.util.AppletState.EditMode;
import com.dorvavia.cm.app.imagemanager.util.AppletState.Transform;
import com.dorvavia.cm.app.imagemanager.util.ImageTransform;
import com.dorvavia.cm.app.imagemanager.util.ImageTransformFactory;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.InputStreamWithMimeType;
import com.dorvavia.cm.client.impl.DerivedFileCacheProvider;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.ejb.cm.ServiceLegacyUtil;
import com.dorvavia.model.ModelTypeDescription;
import com.dorvavia.service.cm.api.file.DerivedFileCache;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.output.NullOutputStream;

/**
 * This is the base policy for a CMImageSet content. It is a ContentPolicy with a
 * number of additional functions intended to allow derivative generation and
 * evaluation. Specifically, this Policy has the following main functions:<br/>
 * 1. generate editing derivatives on change of the applet state<br/>
 * 2. save and retrieve the applet state, which includes all parameters
 * and settings describing the various derivatives
 * 
 */

@PublicApi
public class ImageSetPolicy extends ContentPolicy implements ModelTypeDescription, ImageSet,
        CachingImageGenerator, DerivedImageGenerator {

    /**
     * Shared zero-length array handed to toArray so results are typed String[]; it is also
     * returned directly as the empty derivative list.
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    private static final Logger LOG = LogUtil.getLog();
    
    /**
     * Appended to the policy name to form the root of all generated files, so policy "image" puts
     * them under "image_gen".
     */
    public static final String GENERATED_IMAGE_SUFFIX = "_gen";

    public static final int THUMBNAIL_SIZE_SMALL = 75;

    public static final int THUMBNAIL_SIZE_MEDIUM = 100;

    /**
     * The only thumbnail sizes accepted anywhere in this class: createThumbnails renders each one,
     * and both getThumbnail and path-based generation reject any other size with
     * FileNotFoundException.
     */
    public static final int[] THUMBNAIL_SIZES = { THUMBNAIL_SIZE_SMALL, THUMBNAIL_SIZE_MEDIUM };

    /**
     * Matched inside request paths by generateImage; the surrounding slashes require a whole path
     * segment, so a name that merely contains "derivatives" does not match.
     */
    private static final String SLASHED_DERIVATIVES_DIRNAME = "/derivatives/";

    private static final String SLASHED_THUMBNAILS_DIRNAME = "/thumbnails/";

    protected static final String APPLET_STATE_COMPONENT = "appletState";

    /**
     * Pixel count above which an imported image is scaled down; setMaxNofPixels can replace it.
     */
    protected static final int DEFAULT_MAX_NOF_PIXELS = 8000000;

    /**
     * Pixel count above which an import is refused with ImageTooBigException; setAbortNofPixels
     * can replace it.
     */
    protected static final int DEFAULT_ABORT_NOF_PIXELS = 12000000;

    /**
     * Same instance as EMPTY_STRING_ARRAY; toArray allocates a new array of the right length
     * whenever the list is non-empty.
     */
    private static final String[] STRING_ARRAY = EMPTY_STRING_ARRAY;

    /**
     * -1 means the wait time has not been looked up yet; getMaxRenderThreadWaitTime fills it
     * lazily.
     */
    private long _maxRenderThreadWaitTime = -1;

    protected int _maxNofPixels;

    protected int _abortNofPixels;

    /** current state of the applet that is persisted but also used in initSelf() and preCommitSelf() */
    protected AppletState _currentState;

    /** true if editing with applet is on */
    protected boolean _allowEdit;

    /** whether any of the settings that affect the derivatives has changed (so derivatives need to be updated solely based
     on the primary image */
    protected boolean _derivNeedsUpdate;

    /**
     * Factory for image metadata
     */
    ImageMetadataFactory _imageMetadataFactory = new ImageMetadataFactory();

    /**
     * Holds the EXIF metadata from the latest createMetadata call that extracted it; it stays null
     * until extraction runs. The same data is also stored as a string component.
     */
    Map imageExifMetadata = null;

    /**
     * Holds the IPTC metadata from the latest extraction, mirrored as the "iptcMetadata"
     * component; null until extraction runs.
     */
    Map imageIptcMetadata = null;

    /**
     * The default cache wraps no DerivedFileCache; the constructor replaces it when the service
     * control can supply one.
     */
    DerivedImageCache _derivedImageCache = new DerivedImageCacheImpl(null);

    /**
     * Maps a derivative name to the ContentImage built for a derivative that has no stored file.
     * Wrapped as a synchronized map so concurrent get and put calls on it do not interleave.
     */
    private Map<String, ContentImage> contentImageCache = Collections.synchronizedMap(new HashMap<String, ContentImage>());

    /**
     * Default constructor. If cmClient instance is given it is used to look up DerivedFileCache.
     * 
     * @param cmClient the cmClient instance that can be used construct the policy
     * 
     */
    public ImageSetPolicy(CmClient cmClient) {
        // Without a CmClient, or with a service control that is not a DerivedFileCacheProvider, the
        // derived image cache wraps no file cache and generates each image.
        if (cmClient != null) {
        	ApplicationComponentControl serviceControl = cmClient.getServiceControl();
        	
        	if(serviceControl instanceof DerivedFileCacheProvider) {
        		DerivedFileCacheProvider derivedFileCacheProvider = (DerivedFileCacheProvider) serviceControl;
        		DerivedFileCache derivedFileCache = derivedFileCacheProvider.getDerivedFileCache();
        		_derivedImageCache = new DerivedImageCacheImpl(derivedFileCache);
        	}
        }

        // These defaults stand until the setters below replace them with a value of 1 or more.
        _maxNofPixels = DEFAULT_MAX_NOF_PIXELS;
        _abortNofPixels = DEFAULT_ABORT_NOF_PIXELS;
    }

    public void setAllowEdit(boolean allowEdit) {
        _allowEdit = allowEdit;
    }

    public boolean allowEdit() {
        return _allowEdit;
    }

    /**
     * Sets the content policy's applet state, initially from template
     * parameters.
     * 
     * @param appletStateXml -
     *            the applet state
     */
    public void setTemplateAppletStateXml(String appletStateXml, boolean appletStateXmlChanged)
            throws CMException {
        // A changed template only raises the flag here; only generateImagesIfNeeded clears it.
        if (appletStateXmlChanged) {
            _derivNeedsUpdate = true;
        }

        // The state is replaced on every call, even when appletStateXml is null, which leaves an
        // empty AppletState. initSelf and the derivative lookups dereference _currentState, so
        // this must run before them.
        _currentState = new AppletState();

        if (appletStateXml != null) {
            try {
                _currentState.decode(appletStateXml);
            } catch (Exception e) {
                throw new CMException(e);
            }
        }
    }

    /**
     * Sets the maximum number of pixels an image can have without being
     * downscaled when imported.
     * 
     * @param maxNofPixels -
     *            max nof pixels
     */
    public void setMaxNofPixels(int maxNofPixels) throws CMException {
        // Zero or negative values are ignored, keeping the previous limit (8000000 unless
        // changed).
        if (maxNofPixels < 1) {
            return;
        }
        _maxNofPixels = maxNofPixels;
    }

    /**
     * Sets the maximum number of pixels an image can have in order to be
     * accepted when imported.
     * 
     * @param abortNofPixels -
     *            max nof pixels
     */
    public void setAbortNofPixels(int abortNofPixels) throws CMException {
        // Same rule as setMaxNofPixels: a value below 1 leaves the current abort limit in place.
        if (abortNofPixels < 1) {
            return;
        }
        _abortNofPixels = abortNofPixels;
    }

    protected void initSelf() {
        // With editing off, the stored applet state is not read and no derivative update is
        // flagged from it.
        if (!allowEdit()) {
            return;
        }

        try {
            String oldStateXml = getComponent(APPLET_STATE_COMPONENT);

            // A missing or empty component means no state was saved yet, so the template state
            // stands alone.
            if (oldStateXml != null && oldStateXml.length() > 0) {
                oldStateXml = oldStateXml.trim();
                AppletState oldState;
                oldState = new AppletState();
                oldState.decode(oldStateXml);
                // Only the transient part of the stored state is merged into the template-derived
                // state, matching what preCommitSelf writes with encodeTransientOnly.
                _currentState.updateTransient(oldState);
            }

            _currentState.suggestIfClean();

            // The state's own modified marker is moved into _derivNeedsUpdate and then reset on
            // the state.
            if (_currentState.isModified()) {
                _derivNeedsUpdate = true;
                _currentState.setModified(false);
            }
        } catch (Exception e) {
            // Any failure here, decode errors included, is printed, and initialisation continues
            // with the state as it stands.
            e.printStackTrace(System.out);
        }
    }

    /**
     * Synchronized so the lazy lookup and the field write happen under one lock. The first call
     * asks ImageGenerationConfigurationPolicy through the CM server and stores the answer; later
     * calls return the stored value unless it is -1.
     */
    public synchronized long getMaxRenderThreadWaitTime() {
        if (_maxRenderThreadWaitTime != -1) {
            return _maxRenderThreadWaitTime;
        }

        _maxRenderThreadWaitTime = ImageGenerationConfigurationPolicy
                .getMaxRenderWaitTime(getCMServer());
        return _maxRenderThreadWaitTime;
    }

    // ////////////////// Applet Integration Methods //////////////////

    public String getAppletStateXmlEncoded() throws CMException {
        // With editing off this returns null instead of an encoded state.
        if (!allowEdit()) {
            return null;
        }

        try {
            return _currentState.urlEncode();
        } catch (Exception e) {
            throw new CMException(e);
        }
    }

    public void setAppletStateXmlEncoded(String appletStateXml) throws CMException {
        // With editing off, an incoming state is dropped without notice.
        if (!allowEdit()) {
            return;
        }

        try {
            AppletState newState = new AppletState();
            newState.urlDecode(appletStateXml);

            // Only a state marked modified forces regeneration; the merge below happens either
            // way.
            if (newState.isModified()) {
                _derivNeedsUpdate = true;
            }

            _currentState.updateTransient(newState);
        } catch (Exception e) {
            throw new CMException(e);
        }
    }

    // ////////////////// Persistent storage/Copy/Delete Methods
    // //////////////////

    public void preCommitSelf() throws CMException {
        // The superclass pre-commit runs first, even when editing is off.
        super.preCommitSelf();

        if (!allowEdit()) {
            return;
        }

        try {
            // Stores only the transient part under "appletState", which initSelf reads back the
            // next time the content is loaded.
            String stateXml = _currentState.encodeTransientOnly();
            setComponent(APPLET_STATE_COMPONENT, stateXml);
        } catch (Exception e) {
            throw new CMException(e);
        }
    }

    public void generateImagesIfNeeded() throws CMException, IOException {
        // Eager mode: derivatives are written as stored files rather than generated per request.
        generateImagesIfNeeded(false);
    }

    /**
     * @param dynamicDerivatives generate all derivatives on demand
     */
    void generateImagesIfNeeded(boolean dynamicDerivatives) throws CMException, IOException {
        // When dynamicDerivatives is false, derivatives are written if the flag is set or the
        // generated directory is missing. When it is true, stored generated data is removed if the
        // flag is set or the directory exists. Example: dynamic true, flag false, directory
        // present gives true == true, so the data is removed.
        if (_derivNeedsUpdate || directoryExists(getGeneratedFilesDir()) == dynamicDerivatives) {
            if (dynamicDerivatives) {
                removeGeneratedData();
            } else {
                createDerivatives(getFileInfo(getPolicyName()));
            }
        }

        // The flag is cleared whether or not any work was done, so later calls act only on the
        // directory test.
        _derivNeedsUpdate = false;
    }

    public ContentImage getImage() throws CMException, IOException {
        ContentFileInfo originalImageInfo = getOriginalImageFileInfo();
        // The original carries no computed dimension and no transform codes; the two nulls set it
        // apart from derivatives and thumbnails.
        return new ContentImage(originalImageInfo, this, originalImageInfo.getPath(), null, null);
    }

    private String getOriginalImagePath() throws CMException, IOException {
        ContentFileInfo originalImageInfo = getOriginalImageFileInfo();
        String originalImagePath = originalImageInfo.getPath();
        return originalImagePath;
    }

    protected ContentFileInfo getOriginalImageFileInfo() throws CMException, IOException {
        ContentFileInfo originalImageInfo = getFileInfo(getPolicyName());
        return originalImageInfo;
    }
    
    /**
     * Returns a list of the names of all existing derivatives.
     * 
     * @return a list of all derivative names
     */

    public String[] getDerivativeNames() {
        // Names come only from the applet state's named derivatives, never from files present on
        // disk.
        if (_currentState.namedDerivatives != null) {
            return _currentState.namedDerivatives.keySet().toArray(EMPTY_STRING_ARRAY);
        }

        return EMPTY_STRING_ARRAY;
    }

    /**
     * Returns an Image object based on the name of a derivative. The name of a
     * derivative is discovered through a call to the getDerivativeNames
     * function.
     * 
     * @return the derivative image
     */

    public ContentImage getImage(String name) throws CMException, IOException {
        // A cache hit skips both the directory listing and the state lookup. Only images built for
        // derivatives without a stored file are ever put here.
        ContentImage fromCache = contentImageCache.get(name);
        if (fromCache != null) {
            return fromCache;
        }

        // Path form <policy>_gen/derivatives/<name>; the first file listed in that directory is
        // taken as the derivative.
        String path = getDerivativesDir() + "/" + name;
        ContentFileInfo fileInfo = null;

        try {
            ContentFileInfo[] infos = listFiles(path, false);
            // An empty listing and a missing directory both fall back to describing the derivative
            // as one still to be generated.
            if (infos.length <= 0) {
                return getUncachedNonExisitingDerivative(name, path);
            }

            fileInfo = infos[0];
        } catch (FileNotFoundException fnfe) {
            return getUncachedNonExisitingDerivative(name, path);
        }

        return createContentImage(name, fileInfo);
    }

    private ContentImage getUncachedNonExisitingDerivative(String name, String path)
            throws CMException, IOException, FileNotFoundException {
        // An unknown name ends in FileNotFoundException, so this path never hands null back to
        // getImage.
        Derivative derivative = getDerivativeByName(name);

        // throws FileNotFoundException if name can not be found.
        if (derivative != null) {
            ContentFileInfo originalFile = getOriginalImageFileInfo();
            // The file info borrows the original's name, mime type and last-modified time, with
            // size -1 because no stored file exists yet.
            ContentFileInfo fileInfo = new ContentFileInfo(path, originalFile.getName(), originalFile.getMimeType(),
                    false, originalFile.getLastModified(), -1);
            ContentImage contentImage = createContentImage(name, fileInfo);
            // Only committed versions are cached; an uncommitted version rebuilds the image on
            // every call.
            if (getContent().getVersionInfo().isCommitted()) {
                contentImageCache.put(name, contentImage);
            }
            return contentImage;
        } else {
            throw createFileNotFoundException(path);
        }
    }

    private ContentImage createContentImage(String derivativeName, ContentFileInfo fileInfo)
            throws CMException, IOException {

        // Returns null when the state has no derivative of that name.
        Derivative derivative = getDerivativeByName(derivativeName);

        if (derivative != null) {
            Image originalImage = getImage();
            List<Transform> allTransforms = derivative.getAllTransforms();
            String[] transformCodes = getTransformCodes(allTransforms);
            // The reported size comes from running the derivative's transforms over the original's
            // dimensions, without touching any pixels.
            return new ContentImage(fileInfo, this, getOriginalImagePath(), getDimension(allTransforms, new Dimension(
                    originalImage.getWidth(), originalImage.getHeight())), transformCodes);
        } else {
            return null;
        }
    }

    /**
     * Collects each transform's code in order, so ContentImage receives the same chain the Server
     * applies.
     */
    private String[] getTransformCodes(List<Transform> transforms) {
        List<String> transformCodes = new ArrayList<String>(transforms.size());
        for (Transform transform : transforms) {
            transformCodes.add(transform.code);
        }

        return transformCodes.toArray(STRING_ARRAY);
    }

    /**
     * If the transform cannot be built or applied, a warning is logged and the size is reported as
     * -1 x -1, so image lookup never fails over dimensions.
     */
    private Dimension getDimension(List<?> transformDescriptionList, Dimension originalDimension) {
        try {
            ImageTransformFactory factory = ImageTransformFactory.getImageTransformFactory(_currentState);
            ImageTransform imageTransform = factory.getImageTransform(transformDescriptionList);
            return imageTransform.transform(originalDimension);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not get image dimension.", e);
            return new Dimension(-1, -1);
        }
    }

    private ContentImage getNonExisitingThumbnail(int size, String path)
            throws CMException, IOException, FileNotFoundException {
        ContentFileInfo fileInfo = null;

        boolean valid = false;

        // Stops at the first match; only 75 and 100 pass.
        for (int i = 0; !valid && i < THUMBNAIL_SIZES.length; i++) {
            if (size == THUMBNAIL_SIZES[i]) {
                valid = true;
            }
        }

        if (!valid) {
            throw createFileNotFoundException(path);
        }

        ContentFileInfo originalFile = getOriginalImageFileInfo();
        // Same form as for derivatives: the original's name, mime type and last-modified time,
        // with size -1.
        fileInfo = new ContentFileInfo(path, originalFile.getName(), originalFile.getMimeType(), false, originalFile
                .getLastModified(), -1);

        ContentImage originalImage = getImage();
        Dimension thumbnailDimension = getProportionallyScaledDimension(new Dimension(originalImage.getWidth(),
                originalImage.getHeight()), size);
        return new ContentImage(fileInfo, this, getOriginalImagePath(), thumbnailDimension, null);
    }

    /**
     * Fits the longer side to size and scales the other side with integer division, keeping the
     * aspect ratio. Example: 1200x800 at 75 gives 75x50; 600x900 at 100 gives height 100 and width
     * 60000/900 = 66.
     */
    private Dimension getProportionallyScaledDimension(Dimension dimension, int size) {
        int width = -1;
        int height = -1;

        // Zero or negative input dimensions give -1 x -1.
        if (dimension.width > 0 && dimension.height > 0) {
            if (dimension.width > dimension.height) {
                width = size;
                height = dimension.height * width / dimension.width;
            } else {
                // Square images take this branch, so 500x500 at 75 gives 75x75.
                height = size;
                width = (dimension.width * height) / dimension.height;
            }
        }

        return new Dimension(width, height);
    }

    /**
     * Imports new image data. This method checks that it is an image it is and
     * throws an exception if it is not, then imports it, creates metadata, and
     * generates thumbnails.
     * 
     * @param data
     *            stream to read the image data from
     */

    public void importImage(InputStream data) throws CMException, IOException, ImageFormatException,
            ImageTooBigException {
        importImage(data, false, false, null);
    }

    public void importImage(InputStream data, boolean extractExifMetadata, boolean extractIptcMetadata,
            String[] validExtractSuffixes) throws CMException, IOException, ImageFormatException,
            ImageTooBigException {
        importImage(data, extractExifMetadata, extractIptcMetadata, validExtractSuffixes, true);
    }

    void importImage(InputStream data, boolean extractExifMetadata, boolean extractIptcMetadata,
                     String[] validExtractSuffixes, boolean generateThumbnails) throws CMException, IOException,
            ImageFormatException, ImageTooBigException {
        // Buffering lets the stream be rewound after ImageIO has probed the header.
        InputStream inputStream = new BufferedInputStream(data);
        // The reset below only works if at most 999999 bytes were consumed while probing.
        inputStream.mark(999999);

        ImageInputStream iis = ImageIO.createImageInputStream(inputStream);
        Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);

        if (!iter.hasNext()) {
            throw new ImageFormatException("Could not read image file");
        }

        // The first reader ImageIO offers is used, and only image 0 is measured.
        ImageReader reader = iter.next();
        reader.reset();
        reader.setInput(iis);

        int width = reader.getWidth(0);
        int height = reader.getHeight(0);
        iis.close();

        // Long multiplication avoids int overflow: 50000x50000 is 2500000000, above
        // Integer.MAX_VALUE, and is still compared correctly against the limit.
        if ((long) width * height > _abortNofPixels) {
            throw new ImageTooBigException("Import aborted, image too big (too many pixels)");
        }

        // A failed reset means header probing read past the mark limit. This is reported as
        // metadata that is too big, not as a format error.
        try {
            inputStream.reset();
        } catch (IOException e) {
            throw new ImageTooBigException("Import aborted, image meta data too big (pixel count ok)");
        }

        // A negative read limit lets the mark lapse, so reading the whole file during import does
        // not keep growing the buffer for a rewind.
        inputStream.mark(-1);

        // The BufferedInputStream wrapper hides the caller's mime type, so it is reattached here
        // when the caller supplied one.
        if (data instanceof InputStreamWithMimeType) {
            InputStreamWithMimeType mimeTypeProvider = ((InputStreamWithMimeType) data);

            if (mimeTypeProvider.getMimeType() != null) {
                inputStream = new InputStreamWithMimeType(inputStream, mimeTypeProvider.getMimeType());
            }
        }

        // The original is stored under the policy name itself; every later step fetches it back by
        // that name.
        importFile(getPolicyName(), inputStream);
        // Metadata must be written before resizing, because resizeImportedImageIfNeeded reads the
        // width and height components set here.
        createMetadata(getFileInfo(getPolicyName()), extractExifMetadata, extractIptcMetadata,
                validExtractSuffixes);

        // this operation may throw an exception if the mime type is wrong
        try {
            // Any processing failure becomes ImageFormatException. By this point the file and its
            // metadata have already been stored.
            tryIdentityTransform(getFileInfo(getPolicyName()));
        } catch (Exception e) {
            String message = "The image was not in a format that can be processed by the system";

            logger.log(Level.FINE, message, e);

            throw new ImageFormatException(message, e);
        }

        // After a resize, size and dimensions are rewritten from the new file; EXIF and IPTC
        // extraction is not repeated.
        if (resizeImportedImageIfNeeded(getFileInfo(getPolicyName()))) {
            createMetadata(getFileInfo(getPolicyName()), false, false, validExtractSuffixes);
        }

        // Thumbnails are built from the original as stored, which may already be resized.
        if(generateThumbnails) {
            createThumbnails(getFileInfo(getPolicyName()));
        }

        // A new original makes every derivative out of date.
        _derivNeedsUpdate = true;

        reader.dispose();
        inputStream.close();
    }

    /**
     * The mirror transform's output goes to a discarding stream; the call only surfaces an
     * exception when the Server cannot decode the stored file.
     */
    private void tryIdentityTransform(ContentFileInfo fileInfo) throws CMException, IOException {
        InputStream is = getInputStream(getFileData(this, fileInfo.getPath()));

        try {
            // this operation may throw an exception if the mime type is wrong

            Server server = Server.getServer(_currentState);
            server.apply(is, new NullOutputStream(), "mirror", 0.97f);
        } catch (Exception e) {
            throw new CMException(e);
        }
    }

    /**
     * Checks the image size and resizes the image if it is too big according to
     * the setMaxNofPixels setting (resizes to just smaller than that number of
     * pixels). Resizes the image so that the aspect ratio is kept and the
     * number of pixels after resizing is no more than max. For instance if the
     * image is 3000x4000 pix and the max is 1 mpix, then the image is resized
     * to 866.03x1154.70, which is rounded down to 866x1154.
     * 
     * @return whether resizing was done
     */
    protected boolean resizeImportedImageIfNeeded(ContentFileInfo fileInfo) throws CMException,
            IOException {
        // Reads the width and height components that createMetadata stored for this path; missing
        // or non-numeric values skip resizing.
        String filePath = fileInfo.getPath();

        String widthString = getComponent(filePath, "width");
        String heightString = getComponent(filePath, "height");

        int width = -1;
        int height = -1;

        try {
            width = Integer.parseInt(widthString);
            height = Integer.parseInt(heightString);
        } catch (NumberFormatException e) {
            return false;
        }

        // The long product again prevents overflow; images at or below the limit are left
        // untouched.
        if ((long) width * height <= _maxNofPixels) {
            return false;
        }

        // Scales both sides by sqrt(max/(w*h)) and rounds down, so the product stays at or under
        // the limit and each side is at least 1. Example with 8000000 and 3000x4000: sqrt(6000000)
        // = 2449.5 gives 2449, sqrt(10666666.7) = 3265.99 gives 3265, and 2449x3265 = 7995985.
        int resizeWidth = (int) Math.max(1, Math.floor(Math.sqrt((double) _maxNofPixels * width
                / height)));
        int resizeHeight = (int) Math.max(1, Math.floor(Math.sqrt((double) _maxNofPixels * height
                / width)));

        InputStream is = getInputStream(getFileData(this, filePath));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            Server server = Server.getServer(_currentState);
            server.apply(is, baos, "resize2maxw" + resizeWidth + "h" + resizeHeight, 0.97f);
        } catch (Exception e) {
            throw new CMException(e);
        }

        // Overwrites the original at the same path, keeping its mime type.
        setOutputStream(filePath, baos, fileInfo.getMimeType());

        is.close();
        baos.close();

        return true;
    }

    public void createDerivativesIfNeeded() throws CMException, IOException {
        generateImagesIfNeeded();
    }

    /**
     * Clears the metadata components of every generated file, then deletes the generated directory
     * tree.
     */
    protected void removeGeneratedData() throws CMException {
        String generatedFilesDir = getGeneratedFilesDir();

        // Component groups are named by file path, for example
        // "image_gen/thumbnails/75x75/photo.jpg". The trailing slash keeps groups of another name
        // that only starts with "image_gen" from matching.
        String componentGroupPrefix = generatedFilesDir + "/";

        String[] componentGroupNames = getComponentGroupNames();

        for (int i = 0; i < componentGroupNames.length; i++) {
            if (componentGroupNames[i].startsWith(componentGroupPrefix)) {

                String[] componentNames = getComponentNames(componentGroupNames[i]);

                for (int j = 0; j < componentNames.length; j++) {
                    setComponent(componentGroupNames[i], componentNames[j], null);
                }
            }
        }

        try {
            // Recursive delete. A missing directory is expected for images never saved; other I/O
            // errors are only logged.
            deleteDirectory(generatedFilesDir, true);
        } catch (FileNotFoundException e) {
            // if the image hasn't been saved at all the directory won't exist,
            // no need to worry
        } catch (IOException e) {
            logger.log(Level.WARNING, "Error removing files", e);
        }
    }

    protected void removeData() throws CMException {
        // Generated data goes first, then the original's metadata and its file.
        removeGeneratedData();

        try {
            ContentFileInfo fileInfo = getOriginalImageFileInfo();
            clearComponents(fileInfo);

            try {
                deleteFile(fileInfo.getPath());
            } catch (FileNotFoundException e) {
                // Fine.
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Error removing components/files", e);
        }
    }

    /**
     * Clears metadata components for the file data file on path
     */
    protected void clearComponents(ContentFileInfo fileInfo) throws CMException {
        // The group name is the file path, the same key createMetadata writes under.
        String componentGroupName = fileInfo.getPath();

        String[] componentNames = getComponentNames(componentGroupName);

        for (int j = 0; j < componentNames.length; j++) {
            setComponent(componentGroupName, componentNames[j], null);
        }
    }

    protected String getThumbnailsDir() {
        return getGeneratedFilesDir() + "/" + "thumbnails"
                ;
    }

    protected String getDerivativesDir() {
        return getGeneratedFilesDir() + "/" + "derivatives"
                ;
    }

    /**
     * Policy name "image" gives "image_gen", so thumbnails go to "image_gen/thumbnails" and
     * derivatives to "image_gen/derivatives".
     */
    protected String getGeneratedFilesDir() {
        return getPolicyName() + GENERATED_IMAGE_SUFFIX;
    }

    protected void createMetadata(ContentFileInfo fileInfo) throws CMException, IOException,
            ImageFormatException {
        createMetadata(fileInfo, false, false, null);
    }

    protected void createMetadata(ContentFileInfo fileInfo, boolean extractExifMetadata,
            boolean extractIptcMetadata, String[] validExtractSuffixes) throws CMException, IOException,
            ImageFormatException {
        // The whole file is copied into memory, so one byte array serves ImageIO and, after a
        // rewind, the JPEG segment reader.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        exportFile(fileInfo.getPath(), os);
        byte[] bytes = os.toByteArray();
        InputStream is = new ByteArrayInputStream(bytes);
        ImageInputStream iis = ImageIO.createImageInputStream(is);
        Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);

        if (!iter.hasNext()) {
            throw new ImageFormatException("Could not read image file " + fileInfo.getPath());
        }

        ImageReader reader = iter.next();
        reader.reset();
        reader.setInput(iis);

        // Only the first image's dimensions are recorded.
        int width = reader.getWidth(0);
        int height = reader.getHeight(0);

        String filePath = fileInfo.getPath();

        // "size" is the byte length of the stored file, not its pixel count.
        setComponent(filePath, "size", String.valueOf(bytes.length));
        setComponent(filePath, "width", String.valueOf(width));
        setComponent(filePath, "height", String.valueOf(height));

        reader.dispose();

        if (extractExifMetadata || extractIptcMetadata) {
            // Without explicit suffixes, only .jpg and .jpeg files are parsed. Given suffixes are
            // compared exactly against a lower-cased suffix that includes its dot, so they must be
            // lower case and start with ".".
            String[] validSuffixes = (validExtractSuffixes != null) ? validExtractSuffixes
                    : new String[] { ".jpg", ".jpeg" };

            String fileSuffix = getLowerCaseFileSuffix(filePath);

            boolean hasValidSuffix = false;
            for (int i = 0; i < validSuffixes.length; i++) {
                if (fileSuffix.equals(validSuffixes[i])) {
                    hasValidSuffix = true;
                    break;
                }
            }

            if (hasValidSuffix) {
                try {
                    // ImageIO consumed part of the byte stream; resetting a ByteArrayInputStream
                    // with no explicit mark returns it to the first byte.
                    is.reset();
                    JpegSegmentReader segmentReader = new JpegSegmentReader(is);

                    if (extractExifMetadata) {
                        ImageMetadata exif = extractExifMetadata(segmentReader);
                        imageExifMetadata = exif;
                        setComponent(filePath, "exifMetadata", exif.convertToString());
                    }

                    if (extractIptcMetadata) {
                        ImageMetadata iptc = extractIptcMetadata(segmentReader);
                        imageIptcMetadata = iptc;
                        setComponent(filePath, "iptcMetadata", iptc.convertToString());
                    }
                } catch (JpegProcessingException e) {
                    // A JPEG parse failure only loses EXIF and IPTC data; size and dimensions are
                    // already stored.
                    logger.log(Level.WARNING, "Couldn't read image EXIF/IPTC metadata.", e);
                }
            }
        }

        iis.close();
        is.close();
        os.close();
    }

    /**
     * "photo.Final.JPG" gives ".jpg"; a name with no dot gives "".
     */
    private String getLowerCaseFileSuffix(String fileName) {
        String suffix = "";
        if (fileName != null && fileName.indexOf(".") != -1) {
            suffix = fileName.substring(fileName.lastIndexOf("."));
        }
        return suffix.toLowerCase();
    }

    /**
     * Extracts the EXIF metadata segment from a JpegSegmentReader input.
     * 
     * @param segmentReader -
     *            the JpegSegmentReader input
     * @return an ImageMetadata object populated with metadata from the EXIF
     *         segment.
     * @throws JpegProcessingException
     */
    private ImageMetadata extractExifMetadata(JpegSegmentReader segmentReader)
            throws JpegProcessingException {
        // EXIF data is read from the APP1 segment; ExifReader parses it and the factory converts
        // the result to ImageMetadata.
        byte[] exifSegment = segmentReader.readSegment(JpegSegmentReader.SEGMENT_APP1);
        Metadata metadata = new ExifReader(exifSegment).extract();
        return _imageMetadataFactory.assembleImageMetadata(metadata);
    }

    /**
     * Extracts the IPTC metadata segment from a JpegSegmentReader input.
     * 
     * @param segmentReader -
     *            the JpegSegmentReader input
     * @return an ImageMetadata object populated with metadata from the IPTC
     *         segment.
     * @throws JpegProcessingException
     */
    private ImageMetadata extractIptcMetadata(JpegSegmentReader segmentReader)
            throws JpegProcessingException {
        // IPTC data is read from the APPD segment and converted the same way as EXIF.
        byte[] iptcSegment = segmentReader.readSegment(JpegSegmentReader.SEGMENT_APPD);
        Metadata metadata = new IptcReader(iptcSegment).extract();
        return _imageMetadataFactory.assembleImageMetadata(metadata);
    }

    /**
     * Returns a thumbnail image. Only the sizes in THUMBNAIL_SIZES are
     * available; any other size causes a FileNotFoundException.
     * 
     * @param size
     *            the size to request.
     * @return the thumbnail image
     */

    public ContentImage getThumbnail(int size) throws CMException, IOException {
        // Path form <policy>_gen/thumbnails/<n>x<n>, for example "image_gen/thumbnails/75x75".
        String path = getThumbnailsDir() + "/" + createThumbnailDirname(size);
        ContentFileInfo fileInfo = null;
        try {
            ContentFileInfo[] infos = listFiles(path, false);

            // A missing thumbnail falls back to a description for on-demand generation, which
            // still rejects sizes other than 75 and 100.
            if (infos.length <= 0) {
                return getNonExisitingThumbnail(size, path);
            }

            fileInfo = infos[0];
        } catch (FileNotFoundException fnfe) {
            return getNonExisitingThumbnail(size, path);
        }

        // The dimension is computed from the original, not read from the stored thumbnail.
        ContentImage originalImage = getImage();
        Dimension thumbnailDimension = getProportionallyScaledDimension(new Dimension(originalImage.getWidth(),
                originalImage.getHeight()), size);
        return new ContentImage(fileInfo, this, getOriginalImagePath(), thumbnailDimension, null);
    }

    /**
     * Size 75 gives "75x75"; generateImage compares path segments against this form.
     */
    protected static String createThumbnailDirname(int size) {
        return size + "x" + size;
    }

    /**
     * Any failure of the lookup, not only a missing path, counts as absent.
     */
    protected boolean directoryExists(String path) {
        try {
            getContent().getFileInfo(path);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    protected void createThumbnails(ContentFileInfo fileInfo) throws CMException,
            IOException {
        // The source is read once; each size gets its own stream over the same bytes.
        byte[] srcImageFileData = getFileData(this, fileInfo.getPath());

        for (int i = 0; i < THUMBNAIL_SIZES.length; i++) {
            InputStream is = getInputStream(srcImageFileData);
            String thumbnailDir = getThumbnailsDir() + "/" + createThumbnailDirname(THUMBNAIL_SIZES[i]);

            if (!directoryExists(thumbnailDir)) {
                createDirectory(thumbnailDir, true);
            }

            // The thumbnail keeps the original's file name, for example
            // "image_gen/thumbnails/100x100/photo.jpg", which generateImage later checks against
            // the original name.
            String thumbnailPath = thumbnailDir + "/" + fileInfo.getName();

            ByteArrayOutputStream osCopy = new ByteArrayOutputStream();

            try {
                Server server = Server.getServer(_currentState);
                server.apply(is, osCopy, "resize2maxw" + THUMBNAIL_SIZES[i] + "h" + THUMBNAIL_SIZES[i],
                        0.97f);

                InputStream inputStream = new ByteArrayInputStream(osCopy.toByteArray());

                if (fileInfo.getMimeType() != null) {
                    inputStream = new InputStreamWithMimeType(inputStream, fileInfo.getMimeType());
                }

                importFile(thumbnailPath, inputStream);

                ContentFileInfo thumbnailFileInfo = getFileInfo(thumbnailPath);

                createMetadata(thumbnailFileInfo);
            } catch (Exception e) {
                // A failure for one size is logged and the loop moves on, so the other size is
                // still attempted.
                logger.log(Level.WARNING, "Error creating thumbnails", e);
            }

            osCopy.close();
            is.close();
        }
    }

    /**
     * Returns a partial filename extracted from a name by stripping off
     * everything after and including the last '.' character
     * 
     * @param value
     *            the filename string to strip
     * @return the partial filename
     */

    protected String trimSuffix(String value) {
        // "photo.tar.gz" gives "photo.tar"; a name with no dot is returned as is.
        if (value == null) {
            return null;
        }
        if (value.lastIndexOf(".") != -1) {
            return value.substring(0, value.lastIndexOf("."));
        }
        return value;
    }

    /**
     * Create all (new) thumbnails and derivatives
     */

    protected void createDerivatives(ContentFileInfo fileInfo) throws CMException, IOException {
        // With no applet state nothing is generated, not even thumbnails.
        if (_currentState == null) {
            return;
        }

        // Thumbnails are only created when their directory is missing; existing ones are kept.
        if (!directoryExists(getThumbnailsDir())) {
            createThumbnails(fileInfo);
        }

        if (_currentState.editModes == null) {
            return;
        }

        String selectedFileName = fileInfo.getName();

        // A file with no name cannot be placed inside a derivative directory.
        if (selectedFileName == null || selectedFileName.length() < 1) {
            return;
        }

        String selectedFilePath = fileInfo.getPath();

        byte[] srcImageFileData = getFileData(this, selectedFilePath);

        // An empty original produces no derivatives.
        if (srcImageFileData.length == 0) {
            return;
        }

        Server server = null;
        try {
            // One Server instance serves every derivative in this call.
            server = Server.getServer(_currentState);
        } catch (Exception e) {
            throw new CMException("Exception", e);
        }

        // Each top-level edit mode is walked in turn; nested modes are handled by recursion.
        for (EditMode editMode : _currentState.editModes) {
            createDerivatives(editMode, selectedFileName, server, srcImageFileData,
                    fileInfo.getMimeType());
        }
    }

    /**
     * Create derivatives
     */

    protected void createDerivatives(EditMode editMode, String selectedFileName, Server server,
            byte[] srcImageFileData) throws CMException, IOException {
        createDerivatives(editMode, selectedFileName, server, srcImageFileData, null);
    }

    /**
     * create the derivative and set the same mimetype, which when not given results in the default
     */
    protected void createDerivatives(EditMode editMode, String selectedFileName, Server server,
            byte[] srcImageFileData, String mimeType) throws CMException, IOException {
        // Children mix Derivative and EditMode objects; anything else is skipped.
        for (Iterator<?> iter = editMode.children.iterator(); iter.hasNext();) {
            Object child = iter.next();

            if (child instanceof Derivative) {
                Derivative deriv = (Derivative) child;

                String derivDir = getDerivativesDir() + "/" + deriv.name;

                if (!directoryExists(derivDir)) {
                    createDirectory(derivDir, true);
                }

                // Derivative "wide" with file "photo.jpg" is written to
                // "image_gen/derivatives/wide/photo.jpg".
                String derivPath = derivDir + "/" + selectedFileName;

                InputStream is = getInputStream(srcImageFileData);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                try {
                    // A failed transform stops all remaining derivatives with CMException; files
                    // already written stay in place.
                    server.apply(is, baos, deriv.getAllTransforms(), deriv.getJpgQuality());
                    is.close();
                } catch (Exception e) {
                    throw new CMException(e);
                }

                setOutputStream(derivPath, baos, mimeType);
                baos.close();

                // A metadata failure on a written derivative is logged and does not stop the walk.
                try {
                    createMetadata(getFileInfo(derivPath));
                } catch (ImageFormatException e) {
                    logger.log(Level.WARNING, "Error creating derivatives", e);
                }
            } else if (child instanceof EditMode) {
                // Nested edit modes receive the same server, source bytes and mime type.
                createDerivatives((EditMode) child, selectedFileName, server, srcImageFileData, mimeType);
            }
        }
    }

    protected void setOutputStream(String fullFileName, ByteArrayOutputStream baos)
            throws IOException, CMException {
        setFileData(fullFileName, baos.toByteArray(), null);
    }

    protected void setOutputStream(String fullFileName, ByteArrayOutputStream baos, String mimeType)
            throws IOException, CMException {
        setFileData(fullFileName, baos.toByteArray(), mimeType);
    }

    protected void setFileData(String fullFileName, byte[] fileData) throws IOException,
            CMException {
        setFileData(fullFileName, fileData, null);
    }

    protected void setFileData(String fullFileName, byte[] fileData, String mimeType)
            throws IOException, CMException {
        InputStream inputStream = new ByteArrayInputStream(fileData);

        // A null mime type stores the bytes unwrapped, which the doc comment above ties to the
        // default type.
        if (mimeType != null) {
            inputStream = new InputStreamWithMimeType(inputStream, mimeType);
        }

        importFile(fullFileName, inputStream);
    }

    // ////////////////// Data extraction methods //////////////////

    protected InputStream getInputStream(ContentPolicy imageProvider, String fullFileName)
            throws IOException, CMException {
        return getInputStream(getFileData(imageProvider, fullFileName));
    }

    protected InputStream getInputStream(byte[] fileData) throws IOException, CMException {
        return new ByteArrayInputStream(fileData);
    }

    protected byte[] getFileData(ContentPolicy imageProvider, String fullFileName)
            throws IOException, CMException {
        // Buffers the whole exported file; the provider may be a policy other than this one.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        imageProvider.exportFile(fullFileName, baos);
        return baos.toByteArray();
    }

    public GeneratedImage generateImage(String path, long modifiedSince) throws IOException,
    	ImageGenerationFailedException {
        long start = System.currentTimeMillis();

        long originalLastModified = -1;

        ContentFileInfo fileInfo = null;

        try {
            fileInfo = getOriginalImageFileInfo();
            originalLastModified = fileInfo.getLastModified();
		} catch (CMException e) {
			throw createImageGenerationFailedException(path, e);
		}

        // Takes the later of the original file's modification time and the committed version
        // value. Example: original 1000 and committed 1500 give 1500.
        long lastModified = Math.max(originalLastModified, getVersionInfo().getCommitted());

        // With lastModified 1500, modifiedSince 1600 returns null for unchanged and 1400 proceeds;
        // a negative lastModified always proceeds.
        if (modifiedSince >= lastModified && lastModified >= 0) {
            return null;
        }

        // A missing applet state fails generation before the cache is consulted.
        if (_currentState == null) {
			throw createImageGenerationFailedException(path,
					new RuntimeException("AppletState missing"));
        }

        // The image comes from the file cache only when the constructor's CmClient provided one
        // through a DerivedFileCacheProvider; otherwise it is generated.
        GeneratedImage cachedImage =
                _derivedImageCache.getOrGenerateImage(this, path, start, lastModified, fileInfo,
                        getCacheKeyForPath(path));

        // A null result from the cache is reported as a missing file.
        if (cachedImage == null) {
            throw createFileNotFoundException(path);
        }

        return cachedImage;
    }

    @SuppressWarnings("resource")
	public DerivedImageData generateImage(String path, ContentFileInfo originalImage)
            throws FileNotFoundException, ImageGenerationFailedException {
    	InputStream is = null;

        try {
            boolean thumbnail = false;

            // Derivative paths are tried first; a path is treated as a thumbnail only when it has
            // no "/derivatives/".
            int index = path.indexOf(SLASHED_DERIVATIVES_DIRNAME
            	);

            if (index == -1) {
                index = path.indexOf(SLASHED_THUMBNAILS_DIRNAME
                	);

                if (index == -1) {
                	throw createFileNotFoundException(path);
                }

                index += SLASHED_THUMBNAILS_DIRNAME.length();

                thumbnail = true;
            } else {
                index += SLASHED_DERIVATIVES_DIRNAME.length();
            }

            // The segment after the directory name runs to the next slash.
            // "image_gen/derivatives/wide/photo.jpg" gives "wide", and the remainder must equal
            // the original's name.
            int end = path.indexOf("/", index);

            if (end == -1) {
            	throw createFileNotFoundException(path);
            }

            String derivativeName = path.substring(index, end);

            // Deeper paths such as "wide/sub/photo.jpg" fail here, because "sub/photo.jpg" never
            // equals a file name.
            if (!originalImage.getName().equals(path.substring(end + 1))) {
            	throw createFileNotFoundException(path);
            }

            byte[] srcImageFileData = getFileData(this, originalImage.getPath());

            if (srcImageFileData.length == 0) {
            	throw createFileNotFoundException(path);
            }

            Server server = null;

            try {
                server = Server.getServer(_currentState);
            } catch (Exception e) {
    			throw createImageGenerationFailedException(path, e);
            }

            is = getInputStream(srcImageFileData);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // For thumbnails the segment must be "75x75" or "100x100".
            if (thumbnail) {
                int size = -1;

                for (int i = 0; i < THUMBNAIL_SIZES.length; i++) {
                    if (createThumbnailDirname(THUMBNAIL_SIZES[i]).equals(derivativeName)) {
                        size = THUMBNAIL_SIZES[i];
                        break;
                    }
                }

                if (size == -1) {
                	throw createFileNotFoundException(path);
                }

                // Uses the same transform code as createThumbnails, so stored and on-demand
                // thumbnails match.
                server.apply(is, baos, "resize2maxw" + size + "h" + size, 0.97f);
            } else {
                Derivative derivative = getDerivativeByName(derivativeName);

                if (derivative == null) {
                	throw createFileNotFoundException(path);
                }

                server.apply(is, baos, derivative.getAllTransforms(), derivative.getJpgQuality());
            }

            // The committed flag travels with the bytes.
            return new DerivedImageData(baos.toByteArray(), getContent().getVersionInfo()
                   .isCommitted());
        } catch (FileNotFoundException e) {
            // Not-found and generation errors pass through unchanged; anything else is wrapped
            // with the path and the content id.
            throw e;
        } catch (ImageGenerationFailedException e) {
			throw e;
        } catch (Exception e) {
			throw createImageGenerationFailedException(path, e);
        } finally {
        	// Closed on every exit, including throws before the stream was opened, when it is
        	// still null.
        	StreamUtil.close(is);
        }
    }

    /**
     * The key combines content id and path; if the URI cannot be built, the failure is logged and
     * null is returned as the key.
     */
    protected URI getCacheKeyForPath(String path) {
        try {
            return ServiceLegacyUtil.createURI(getContentId(), path);
        } catch (URISyntaxException e) {
            LOG.log(Level.SEVERE, "Impossible to get cache key for " + path + " in " +
                    getContentIdString());
            return null;
        }
    }
    
    /**
     * Relies on _currentState having been set, as setTemplateAppletStateXml does.
     */
    private Derivative getDerivativeByName(String derivativeName) {
        return _currentState.getDerivativeByName(derivativeName);
    }
    
    private FileNotFoundException createFileNotFoundException(String path) {
        return new FileNotFoundException("No such file: " + path + " in " + getContentIdString());
    }
    
    private ImageGenerationFailedException createImageGenerationFailedException(String path,
            Exception original) {
	    return new ImageGenerationFailedException("Generation of " + path + " failed in " + getContentIdString(), original);
    }
    
    private String getContentIdString() {
        return getContentId().getContentIdString();
    }

    protected DerivedImageCache getDerivedImageCache() {
        return(_derivedImageCache);
    }

    /**
     * Any failure is logged and treated as a cache miss by returning null.
     */
    public GeneratedImage getCachedGeneratedImage(String path, long modifiedSince)
            throws FileNotFoundException {
        try {
            return (_derivedImageCache.getGeneratedImageFromCache(path, getVersionInfo()
                    .getCommitted(), getCacheKeyForPath(path)));
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to look up cache hit for " + path + " in " + getContentIdString(), e);
            return null;
        }
    }
}
