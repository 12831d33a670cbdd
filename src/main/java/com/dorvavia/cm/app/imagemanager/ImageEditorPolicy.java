/*
 * Serves cropped derivatives of a referenced original image and stores one crop rectangle per
 * derivative type as components named like "thumb_x", "thumb_y", "thumb_width" and "thumb_height".
 * Initialisation reads the supported derivative types from parameters, then works out each type's
 * original crop from the original image set's transform codes into _originalCrops; changing the
 * image reference recomputes that map. generateImage passes a path to the original image's
 * generator unless its derivative has a stored crop that differs from the original crop. Otherwise
 * it asks the derived image cache, which calls the inner generator to export the original file,
 * crop it, resize it and encode it by the path suffix. getImageSet wraps the original set so that
 * callers see CroppedImage objects carrying the matching crop rectangles.
 */
package com.dorvavia.cm.app.imagemanager;

import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.imagemanager.impl.CroppedImage;
import com.dorvavia.cm.app.imagemanager.impl.DerivedImageCache;
import com.dorvavia.cm.app.imagemanager.impl.DerivedImageCacheImpl;
import com.dorvavia.cm.app.imagemanager.impl.ImageGenerationConfigurationPolicy;
import com.dorvavia.cm.app.imagemanager.impl.ImageSetWrapper;
import com.dorvavia.cm.app.imagemanager.util.AppletState;
import com.dorvavia.cm.app.imagemanager.util.CropImageTransform;
import com.dorvavia.cm.app.imagemanager.util.ImageTransformFactory;
import com.dorvavia.cm.app.imagemanager.util.ImageViewport;
import com.dorvavia.cm.app.imagemanager.util.ResizeImageTransform;
import com.dorvavia.cm.app.imagemanager.util.Util;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.OperationFailureException;
import com.dorvavia.cm.client.impl.DerivedFileCacheProvider;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.ejb.cm.ServiceLegacyUtil;
import com.dorvavia.model.ModelTypeDescription;
import com.dorvavia.service.cm.api.file.DerivedFileCache;
import com.dorvavia.siteengine.standard.image.ImageResource;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.StringUtil;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@PublicApi
public final class ImageEditorPolicy extends PolicyImplBase implements ModelTypeDescription, ImageGenerator, ImageResource {
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Suffixes for the crop components, each stored under the derivative type, an underscore and
     * the suffix, e.g. "thumb-s_width".
     */
    private static final String EDITOR_X = "x";
    private static final String EDITOR_Y = "y";
    private static final String EDITOR_WIDTH = "width";
    private static final String EDITOR_HEIGHT = "height";
    /**
     * Component that holds the type the editor has selected; when it is absent, the first
     * supported type is reported instead.
     */
    private static final String SELECTED_DERIVATIVE_TYPE = "selected";

    /**
     * Parameter identifier for the supported derivative types.
     * The types are read from the parameters
     *   supportedDerivativeType_value_n    - the derivative type values, indexes 0-n
     */ 
    public static final String PARAMETER_SUPPORTED_DERIVATIVE_TYPES = "supportedDerivativeType";

    /**
     * Shared factory that turns stored transform codes into crop rectangles for both the original
     * crops and the unedited derivatives.
     */
    private static final ImageTransformFactory TRANSFORM_FACTORY = ImageTransformFactory.
            getSystemImageTransformFactory();
    
    /**
     * Produces derivative bytes when the cache has no usable entry; as an inner instance it reads
     * this policy's crops and image reference.
     */
    private final DerivedImageGenerator _derivedImageGenerator = new DerivedImageGeneratorImpl();
    /**
     * Set once in the constructor, wrapping the service's DerivedFileCache when there is one, or
     * no file cache otherwise.
     */
    private final DerivedImageCache _derivedImageCache;
    
    /**
     * Unmodifiable list built in initSelf; it is null until then, so type checks and selection
     * need the policy to be initialised.
     */
    private List<String> _supportedDerivativeTypeNames;
    /**
     * Maps derivative type to the crop rectangle implied by the original image's own transforms,
     * in original pixel coordinates; replaced whole by initOriginalCrops.
     */
    private Map<String, Rectangle> _originalCrops;

    /**
     * The cache wraps no file cache, and so generates each derivative, unless the service control
     * provides a non-null DerivedFileCache.
     */
    public ImageEditorPolicy(CmClient cmClient) {
        DerivedImageCacheImpl cache = new DerivedImageCacheImpl(null);
        if (cmClient != null) {
            ApplicationComponentControl serviceControl = cmClient.getServiceControl();
            // Only a service control that is a DerivedFileCacheProvider can supply a file cache;
            // any other control keeps the default.
            if (serviceControl instanceof DerivedFileCacheProvider) {
                DerivedFileCacheProvider derivedFileCacheProvider = (DerivedFileCacheProvider) serviceControl;
                DerivedFileCache fileCache = derivedFileCacheProvider.getDerivedFileCache();
                if (fileCache != null) {
                    cache = new DerivedImageCacheImpl(fileCache);
                }
            }
        }
        _derivedImageCache = cache;
    }
      
    /**
     * Reads supportedDerivativeType_value_0, _value_1 and so on until the first empty value. For
     * example "thumb" at 0, "wide" at 1 and nothing at 2 give ["thumb", "wide"]; if index 1 is
     * empty, a value at index 2 is never read. The original crops are computed only after the list
     * is in place.
     */
    @Override
    protected void initSelf() {
        super.initSelf();
        List<String> supportedDerivativeTypeNames = new ArrayList<String>(2);
        int i = 0;            
        while (true) {
            String derivativeTypeValue = PolicyUtil.getParameter(
                    PARAMETER_SUPPORTED_DERIVATIVE_TYPES + "_value_" + i,
                    this);
            if (StringUtil.isEmpty(derivativeTypeValue)) {
                _supportedDerivativeTypeNames = Collections.unmodifiableList(
                  supportedDerivativeTypeNames);  
                initOriginalCrops();
                return;
            }

            supportedDerivativeTypeNames.add(derivativeTypeValue);
            ++i;
        }
    }

    /**
     * Rebuilds the type-to-crop map from the referenced image set's named derivatives. When
     * several names share a type, such as "thumb" and "thumb_2", only the first one the HashMap
     * iteration yields is used. Any exception is logged and the rectangles gathered so far are
     * kept.
     */
    @SuppressWarnings("unchecked")
    private void initOriginalCrops() {
        HashMap<String, Rectangle> tmpCropRects = new HashMap<String, Rectangle>();
        try {
            ImageResource originalImageResource = (ImageResource) getOriginalImagePolicy();
            // With no referenced image the map is empty, so every type's getEditorArea falls back
            // to null.
            if (originalImageResource == null) {
                _originalCrops = Collections.unmodifiableMap(tmpCropRects);
                return;
            }
            ImageSet imageSet = originalImageResource.getImageSet();
            // Only an ImageSetPolicy exposes the stored applet state; other image sets leave the
            // map empty.
            if (imageSet instanceof ImageSetPolicy) {
                ImageSetPolicy imageSetPolicy = (ImageSetPolicy) imageSet;
                /**
                 * Derivative appletState.Derivative.width/height values reflects the scaled down
                 * image size used in the applet which we do not want to use.
                 * 
                 * The only way of getting to the original derivative is parsing
                 * the objectstate structure and rebuilding crop rectangles using
                 * all available derivative transform codes.
                 */
                Image originalImage = imageSet.getImage();
                // Keys are raw objects, so each name is checked to be a String before it is used.
                HashMap<Object,Object> namedDerivatives = imageSetPolicy._currentState.namedDerivatives;
                Set<Object> keySet = namedDerivatives.keySet();
                for (Object name : keySet) {
                    if (name instanceof String) {
                        String derivativeName = (String) name;
                        String derivativeType = getDerivativeType(derivativeName);
                        Rectangle tmpRect = tmpCropRects.get(derivativeType);
                        // Types already given a rectangle by an earlier name are skipped.
                        if (tmpRect == null) {
                            Object obj = namedDerivatives.get(derivativeName); 
                            if (obj instanceof AppletState.Derivative) {
                                AppletState.Derivative derivative = 
                                    (AppletState.Derivative) obj;
                                List<String> transformCodes = new ArrayList<String>();
                                @SuppressWarnings("deprecation")
                                List<AppletState.Transform> allTransforms = derivative.getAllTransforms();
                                for (AppletState.Transform transform : allTransforms) {
                                    transformCodes.add(transform.code);
                                }
                                // The viewport uses the full original size, so the rectangle is in
                                // the same coordinates as the stored editor areas.
                                ImageViewport originalViewport = new ImageViewport(
                                        new Dimension(originalImage.getWidth(), originalImage.getHeight()));
                                Rectangle cropRectangle = 
                                  Util.calculateCropRectangle(TRANSFORM_FACTORY, transformCodes, originalViewport);
                                tmpCropRects.put(derivativeType, cropRectangle);
                            }
                        }
                    }
                }            
            }
        } catch (CMException e) {
            LOG.log(Level.WARNING, 
              "Problem accessing the original image resource when trying to determine original crop rectangles", e);
        } catch (IOException e) {
            LOG.log(Level.WARNING, 
             "Problem reading the original image resource when trying to determine original crop rectangles", e);
        } catch (Exception e) {
            LOG.log(Level.WARNING, 
              "Problem calculating original crop rectangle", e);
        }
        // Reached after success and after any caught failure, so the field is never left null once
        // this method has run.
        _originalCrops = Collections.unmodifiableMap(tmpCropRects);
    }

    public ContentId getReferredImageId() throws CMException {
        return getContentReference("image");
    }
    
    /**
     * A non-null id is validated first: getOriginalImagePolicy throws IllegalStateException before
     * the reference changes if the content is not both an image resource and an image generator. A
     * null id clears the reference. The original crops are then recomputed against the new image.
     */
    public void setReferredImageId(ContentId imageId) throws CMException {
        if (imageId != null) {
          getOriginalImagePolicy(imageId);
        }
        setContentReference("image", imageId);
        initOriginalCrops();
    }
    
    /**
     * A stored rectangle is used only if all four components are present, since each missing
     * component reads as -1. For example x=10, y=20, width=300 and no height falls back to the
     * original crop for the type, which may be null. A read failure returns null.
     */
    public Rectangle getEditorArea(String derivativeType) {
        try {
            int x = getX(derivativeType);
            int y = getY(derivativeType);
            int width = getWidth(derivativeType);
            int height = getHeight(derivativeType);
            if (x > -1 && y > -1 && width > -1 && height > -1) {
                return new Rectangle(x, y, width, height);
            }
            return _originalCrops.get(derivativeType);
        } catch (CMException cme) {
            LOG.log(Level.WARNING, "Unable to read crop rectangle from :" + getContentId(), cme);
            return null;
        }
    }
    
    // if the area is null or same as the original we have to
    // clear all the values, the rationale is that the derivative image
    // can then be used instead of generating one from a crop-rectangle which
    // is identical to the original
    public void setEditorArea(String derivativeType, Rectangle cropRectangle) throws CMException {
        // Any field set to -1 is written as a removed component by the setters, so such a
        // rectangle also reads back as the original crop.
        if (cropRectangle == null || cropRectangle.equals(_originalCrops.get(derivativeType))) {
            clearEditorArea(derivativeType);
            return;
        }
        setX(derivativeType, cropRectangle.x);
        setY(derivativeType, cropRectangle.y);
        setWidth(derivativeType, cropRectangle.width);
        setHeight(derivativeType, cropRectangle.height);
    }

    /**
     * @param areaDesc in form: '{derivativeName}, x, y, width, height'
     */
    public void setEditorAreaString(String areaDesc) throws CMException {
        String[] descValues = areaDesc.split(",");
        if (descValues.length != 5) {
            throw new IllegalArgumentException("Wrong area format: " + areaDesc);
        }
        String derivativeType = getDerivativeType(descValues[0].trim());
        int x = Integer.parseInt(descValues[1].trim());
        int y = Integer.parseInt(descValues[2].trim());
        int width = Integer.parseInt(descValues[3].trim());
        int height = Integer.parseInt(descValues[4].trim());
        if (x < 0 || y < 0 || width <= 0 || height <= 0) {
            clearEditorArea(derivativeType);
        } else {
          setEditorArea(derivativeType, new Rectangle(x, y, width, height));
        }
    }

    /**
     * Null is accepted and removes the selection, so getSelectedDerivativeType falls back to the
     * first supported type.
     */
    public void setSelectedDerivativeType(String selectedDerivativeType) throws CMException {
        if (selectedDerivativeType != null) {
            if (!_supportedDerivativeTypeNames.contains(selectedDerivativeType)) {
                throw new OperationFailureException("Unsupported derivative type: " + selectedDerivativeType);
            }
        }
        setComponent(SELECTED_DERIVATIVE_TYPE, selectedDerivativeType);
    }
    
    /**
     * Returns null only when nothing is selected and no types are configured.
     */
    public String getSelectedDerivativeType() throws CMException {
        String selectedType = getComponent(SELECTED_DERIVATIVE_TYPE);    
        if (selectedType == null) {
            Iterator<String> typeNames = _supportedDerivativeTypeNames.iterator();
            selectedType = typeNames.hasNext() ? typeNames.next() : null;
        }
        return selectedType;
    }
    
    public List<String> getSupportedDerivativeTypes() {
      return _supportedDerivativeTypeNames;  
    }
    
    /**
     * Checks whether ImageIO has a writer for the text after the last dot, e.g. "a.photo.jpg"
     * gives "jpg". A path without a dot is unsupported.
     */
    public boolean isSupportedImageType(String path) {
        String suffix = getFileFuffix(path);
        return suffix == null ? false : ImageIO.getImageWritersBySuffix(suffix).hasNext();
    }

    /**
     * The start time and the later of the two commit times go to the cache along with the original
     * file info and a URI key, so the cache can decide whether to reuse or regenerate.
     */
    public GeneratedImage generateImage(String path, long modifiedSince) throws IOException, ImageGenerationFailedException {
        long start = System.currentTimeMillis();
        try {
            String derivativeName = getDerivativeName(path);
            
            // parent content resource handled if not an editable derivative resource
            if (!isEditedDerivate(derivativeName)) {
                return getOriginalImageGenerator().generateImage(path, modifiedSince);
            }
            
            ImageSet imageSet = getImageSet();
            Image derivative = (imageSet != null ? imageSet.getImage(derivativeName) : null);
            // A missing derivative surfaces as FileNotFoundException, not as
            // ImageGenerationFailedException.
            if (derivative == null) {
                throw new FileNotFoundException(
                        String.format("Image '%s' missing on '%s'", path, getContentId()));
            }
            
            String originalImagePath = imageSet.getImage().getPath();
            ContentRead originalImage = (ContentRead) getOriginalImageResource();
            ContentFileInfo originalFileInfo = originalImage.getFileInfo(originalImagePath);
            // Taking the later of the two commits means a new crop or a new original both count as
            // a change; a missing original contributes -1.
            long lastModified = Math.max(
                    getLastModified(this),
                    getLastModified(getOriginalImagePolicy()));
            return _derivedImageCache.getOrGenerateImage(_derivedImageGenerator, path, start,
                    lastModified, originalFileInfo, getCacheKeyForPath(path));
        } catch (CMException cme) {
            throw new ImageGenerationFailedException(String.format(
                    "Unable to create image from '%s':'%s'", getContentId(), path), cme);
        }
    }
    
    /**
     * Uses the committed time of the policy's current version; -1 stands for no policy.
     */
    private long getLastModified(Policy policy) {
        if (policy == null) {
            return -1;
        }
        return policy.getContent().getVersionInfo().getCommitted();
    }
    
    /**
     * Returns null when no image is referenced or the lookup fails; otherwise each derivative
     * request goes through the override below.
     */
    public ImageSet getImageSet() {
        try {
            final Policy originalImagePolicy = getOriginalImagePolicy();
            final ImageResource imageResource = (ImageResource) originalImagePolicy;
            if (imageResource == null) {
                return null;
            }
            return new ImageSetWrapper(imageResource.getImageSet()) {
                public Image getImage(String derivativeName) throws CMException, IOException {
                    Image derivativeImage = super.getImage(derivativeName);
                    // An edited derivative becomes a CroppedImage owned by this content, with a
                    // path of this policy's name, the derivative name, the original id string and
                    // the derivative's suffix, e.g. "editor/thumb_2/<id>.jpg", cropped to the
                    // stored area.
                    if (derivativeImage != null && ImageEditorPolicy.this.isEditedDerivate(derivativeName)) {
                        return new CroppedImage(ImageEditorPolicy.this.getContentId(),
                                ImageEditorPolicy.this.getPolicyName() + "/" + derivativeName + "/" + 
                                originalImagePolicy.getContentId().getContentIdString() + "." + 
                                ImageEditorPolicy.this.getFileFuffix(derivativeImage.getPath()), 
                                derivativeImage,
                                ImageEditorPolicy.this.getEditorArea(
                                        ImageEditorPolicy.this.getDerivativeType(derivativeName)));
                    }
                    // A supported but unedited derivative, whose original path has a writable
                    // suffix and which is a ContentImage, gets a crop rebuilt from its own
                    // transform codes. It keeps the original image's content id and path.
                    if (derivativeImage != null && ImageEditorPolicy.this.isSupportedDerivative(derivativeName) &&
                       ImageEditorPolicy.this.isSupportedImageType(imageResource.getImageSet().getImage().getPath()) && 
                       derivativeImage instanceof ContentImage) {
                        ContentImage contentImage = (ContentImage) derivativeImage;
                        try {
                            String[] transformCodes = contentImage.getTransformCodes();
                            if (transformCodes == null) {
                                return derivativeImage;
                            }
                            // original viewport in this case is the original image size
                            ImageViewport originalViewport = new ImageViewport(
                                new Dimension(getImage().getWidth(), getImage().getHeight()));
                            Rectangle cropRectangle = Util.calculateCropRectangle(
                                    TRANSFORM_FACTORY, Arrays.asList(transformCodes), originalViewport);
                            return new CroppedImage(contentImage.getImageContentId(),
                                    contentImage.getPath(), contentImage, cropRectangle);
                        } catch (Exception somethingWentTerriblyWrong) {
                            LOG.log(Level.WARNING, "Unable to get original crop information", somethingWentTerriblyWrong);
                            return derivativeImage;
                        }
                    }
                    return derivativeImage;
                }
            };
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Could not get image resource", e);
            return null;
        }
    }

    /**
     * Delegates to the original image; null when none is referenced or it cannot be loaded.
     */
    public String getImageDescription() {
        try {
            ImageResource image = getOriginalImageResource();
            if (image == null) {
                return null;
            }
            return image.getImageDescription();
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Could not get image resource", e);
            return null;
        }
    }

    /**
     * Same delegation and null cases as getImageDescription, for the name.
     */
    public String getImageName() {
        try {
            ImageResource image = getOriginalImageResource();
            if (image == null) {
                return null;
            }
            return image.getImageName();
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Could not get image resource", e);
            return null;
        }
    }
    
    /**
     * Extract the requested derivative name from the path segment following
     * the policy name, e.g. /deriv/mytest1.jpg => deriv
     */
    private String getDerivativeName(String path) {
        // Example: "editor/thumb_2/a.jpg" with policy name "editor" finds the slash after the name
        // and returns "thumb_2". A path with no slash after that segment gives null.
        int startIndex = path.indexOf(getPolicyName());
        if (startIndex != 1) {
            startIndex = path.indexOf("/", startIndex) + 1;
            if (startIndex != 0) {
                int endIndex = path.indexOf("/", startIndex);
                if (endIndex > startIndex) {
                    return path.substring(startIndex, endIndex);
                }
            }
        }
        return null;
    }
    
    /**
     * Writing -1 removes all four components, so later reads fall back to the original crop and
     * the derivative is no longer treated as edited.
     */
    private void clearEditorArea(String derivativeType) throws CMException {
        setX(derivativeType, -1);
        setY(derivativeType, -1);
        setWidth(derivativeType, -1);
        setHeight(derivativeType, -1);
    }
    
    /**
     * Text after the last dot, or null when there is no dot; an empty string when the path ends
     * with a dot.
     */
    private String getFileFuffix(String path) {
        int lastIndexOfDot = path.lastIndexOf(".");
        return lastIndexOfDot == -1 ? null : path.substring(lastIndexOfDot + 1);
    }
    
    private ImageResource getOriginalImageResource() throws CMException {
        return (ImageResource) getOriginalImagePolicy();
    }

    private ImageGenerator getOriginalImageGenerator() throws CMException {
        return (ImageGenerator) getOriginalImagePolicy();
    }

    /**
     * Null when no image is referenced; otherwise the lookup below guarantees the casts in
     * getOriginalImageResource and getOriginalImageGenerator succeed.
     */
    private Policy getOriginalImagePolicy() throws CMException {
        ContentId contentId = getReferredImageId();
        return (contentId != null) ? getOriginalImagePolicy(contentId) : null;
    }
    
    /**
     * Rejects content that is not both an ImageResource and an ImageGenerator, since callers cast
     * to either.
     */
    private Policy getOriginalImagePolicy(ContentId contentId) throws CMException {
      Policy imagePolicy = getCMServer().getPolicy(contentId);
      if (!(imagePolicy instanceof ImageResource)) {
          throw new IllegalStateException("Referred content " + contentId + " is not an image resource");
      }
      if (!(imagePolicy instanceof ImageGenerator)) {
          throw new IllegalStateException("Referred content " + contentId + " is not an image generator");
      }
      return imagePolicy;
    }

    /**
     * The key combines this content id with the requested path; on a URI syntax error null is
     * passed to the cache.
     */
    private URI getCacheKeyForPath(String path) {
        try {
            return ServiceLegacyUtil.createURI(getContentId(), path);
        } catch (URISyntaxException e) {
            LOG.log(Level.SEVERE, "Impossible to get cache key for " + path + " in " + getContentId());
            return null;
        }
    }
    
    /**
     * Because getEditorArea falls back to the original crop, this is true only when a stored
     * rectangle exists and differs from it. For example a stored (10, 20, 300, 200) against an
     * original (0, 0, 400, 300) is edited, and a stored area with no original crop also counts.
     */
    private boolean isEditedDerivate(String name) {
        String derivativeType = getDerivativeType(name);
        Rectangle editorArea = getEditorArea(derivativeType); 
        return isSupportedDerivative(name) && 
               editorArea != null &&
               !editorArea.equals(_originalCrops.get(derivativeType));
    }

    /**
     * Splits derivative name at underscore.
     * @param name thumb-s or thumb-s_3
     * @return the longest substring of the name starting 
     *         at the beginning without beeing one of the chars "_"
     */
    private String getDerivativeType(String name) {
        return name.split("_")[0];
    }
    
    /**
     * Matches only the part before the first underscore, so "thumb_3" is supported whenever
     * "thumb" is configured.
     */
    private boolean isSupportedDerivative(String name) {
        return _supportedDerivativeTypeNames.contains(getDerivativeType(name));
    }
    
    /**
     * Each getter reads its component as an int, with -1 when the component is absent.
     */
    private int getX(String derivativeType) throws CMException {
        return getComponentAsInt(derivativeType + "_"  + EDITOR_X, -1);
    }

    private int getY(String derivativeType) throws CMException {
        return getComponentAsInt(derivativeType + "_"  + EDITOR_Y, -1);
    }

    private int getWidth(String derivativeType) throws CMException {
        return getComponentAsInt(derivativeType + "_"  + EDITOR_WIDTH, -1);
    }

    private int getHeight(String derivativeType) throws CMException {
        return getComponentAsInt(derivativeType + "_"  + EDITOR_HEIGHT, -1);
    }

    /**
     * Each setter turns -1 into a removed component and writes any other value as a decimal
     * string.
     */
    private void  setX(String derivativeType, int x) throws CMException {
        setComponent(derivativeType + "_"  + EDITOR_X, x != -1 ? String.valueOf(x) : null);
    }

    private void  setY(String derivativeType, int y) throws CMException {
        setComponent(derivativeType + "_"  + EDITOR_Y, y != -1 ? String.valueOf(y) : null);
    }

    private void setWidth(String derivativeType, int width) throws CMException {
        setComponent(derivativeType + "_"  + EDITOR_WIDTH, width != -1 ? String.valueOf(width) : null);
    }

    private void  setHeight(String derivativeType, int height) throws CMException {
        setComponent(derivativeType + "_"  + EDITOR_HEIGHT, height != -1 ? String.valueOf(height) : null);
    }

    /**
     * Called by the derived image cache when a derivative has to be rendered; it takes its crop
     * and size from this policy's current state.
     */
    private class DerivedImageGeneratorImpl implements DerivedImageGenerator {
        // -1 until loaded from the configuration
        private long _maxRenderThreadWaitTime = -1;

        /**
         * Exports the original file named by the cache's file info, decodes it, crops it to the
         * editor area and resizes it. It then encodes the result in the format of the requested
         * path's suffix.
         */
        public DerivedImageData generateImage(String path, ContentFileInfo originalImageFileInfo)
                throws ImageGenerationFailedException {
            try {
                String derivativeName = getDerivativeName(path);
                Rectangle cropRectangle = getEditorArea(
                        getDerivativeType(derivativeName));
                // The derivative's width in the image set is handed to the resize step below.
                int derivativeWidth = getImageSet().getImage(derivativeName).getWidth();
                
                Policy originalImagePolicy = getOriginalImagePolicy();
                // A ContentPolicy can export files itself; any other policy's content is used
                // instead.
                ContentRead originalImageContent = originalImagePolicy instanceof ContentPolicy ?
                        (ContentPolicy) originalImagePolicy : originalImagePolicy.getContent();
                ByteArrayOutputStream originalImageDataStream = new ByteArrayOutputStream();
                originalImageContent.exportFile(originalImageFileInfo.getPath(), originalImageDataStream);
                // ImageIO.read returns null for data it cannot decode, which fails below and is
                // wrapped like any other error.
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(originalImageDataStream.toByteArray()));
                
                // fix crop rectangle the other way around x/y/width/heigth defines the 
                // desired crop
                int left = cropRectangle.x;
                int top = cropRectangle.y;
                // CropImageTransform takes margins, not a rectangle. For an image of 1000x800 and
                // a crop (100, 50, 600, 400): top 50, bottom 800-50-400=350, left 100, right
                // 1000-100-600=300.
                int right = image.getWidth() - cropRectangle.x - cropRectangle.width;
                int bottom = image.getHeight() - cropRectangle.y - cropRectangle.height;
                CropImageTransform cropImageTransform = new CropImageTransform(top, bottom, left, right);
                image = cropImageTransform.transform(image);
                ResizeImageTransform resizeImageTransform = 
                  new ResizeImageTransform(derivativeWidth, -1, false, false);
                BufferedImage resizedCroppedImage = resizeImageTransform.transform(image);
                
                ByteArrayOutputStream croppedImageData = new ByteArrayOutputStream();
                String suffix = getFileFuffix(path);
                // The writer is chosen from the requested path's suffix, not the original's, so a
                // derivative can be encoded in another format; the first writer found is used.
                Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(suffix);
                if (!writers.hasNext()) {
                    throw new IllegalArgumentException("Cannot write image format: " + suffix);
                }
                ImageWriter writer = writers.next();
                ImageOutputStream ios = ImageIO.createImageOutputStream(croppedImageData);
                writer.setOutput(ios);
                writer.write(resizedCroppedImage);
                // Closing the ImageOutputStream flushes its buffered bytes into croppedImageData,
                // so this must happen before toByteArray.
                writer.dispose();
                ios.close();
                return new DerivedImageData(croppedImageData.toByteArray(), true);
            } catch (Exception e) {
                throw new ImageGenerationFailedException(String.format(
                        "Unable to create image from '%s':'%s'", getContentId(), path), e);
            }
        }
        
        /**
         * Loads the wait time from the configuration on first use and keeps it afterwards;
         * synchronized so concurrent renders share one load. If the configuration itself yields
         * -1, the lookup repeats on every call.
         */
        public synchronized long getMaxRenderThreadWaitTime() {
          if (_maxRenderThreadWaitTime != -1) {
              return _maxRenderThreadWaitTime;
          }
          _maxRenderThreadWaitTime = 
              ImageGenerationConfigurationPolicy.getMaxRenderWaitTime(
                      ImageEditorPolicy.this.getCMServer());
          return _maxRenderThreadWaitTime;
        }
    };
}
