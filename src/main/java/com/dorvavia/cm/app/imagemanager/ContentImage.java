/*
 * Describes an image held in content and answers its width, height and EXIF/IPTC metadata either
 * from values given at construction or by reading named components from the owning policy. Width
 * and height use the supplied Dimension when there is one, otherwise the policy's int components
 * at this file's path with -1 as default. The metadata maps are parsed lazily from string
 * components at the original image path, once per instance, under a shared lock. They fall back to
 * an empty map when the component is absent or cannot be read, and without an original path they
 * start empty so no lookup happens.
 */
package com.dorvavia.cm.app.imagemanager;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.imagemanager.impl.ImageMetadata;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.Dimension;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class ContentImage extends ContentFile implements
        ImageExifMetadataProvider, ImageIptcMetadataProvider, Image {

    private static final Logger logger = LogUtil.getLog();

    /**
     * The component holding the width for this file stored as an int.
     */
    public final static String COMPONENT_WIDTH = "width"; //$NON-NLS-1$

    /**
     * The component holding the height for this file stored as an int.
     */
    public final static String COMPONENT_HEIGHT = "height"; //$NON-NLS-1$

    /**
     * The component holding the size of this file.
     */
    public final static String COMPONENT_SIZE = "size"; //$NON-NLS-1$

    /**
     * The component holding the EXIF meta data for this image stored as a
     * string.
     */
    public final static String COMPONENT_EXIF_METADATA = "exifMetadata"; //$NON-NLS-1$

    /**
     * The component holding the IPTC meta data for this image stored as a
     * string.
     */
    public final static String COMPONENT_IPTC_METADATA = "iptcMetadata";

    private final String[] transformCodes;

    private final String originalImagePath;

    /**
     * Null means not yet loaded; volatile so the unlocked first check in getExifMetadata sees a
     * map that another thread published.
     */
    private volatile Map imageExifMetadata;

    private volatile Map imageIptcMetadata;

    private final Dimension dimension;

    /**
     * Static, so every ContentImage shares this one lock for its first metadata load, not just the
     * two getters of one instance.
     */
    private static final Object mutex = new Object[0];

    public ContentImage(ContentFileInfo fileInfo, ContentPolicy policy) {
        this(fileInfo, policy, null, null, null);
    }

    public ContentImage(
            ContentFileInfo fileInfo,
            ContentPolicy policy,
            String originalImagePath) {
        this(fileInfo, policy, originalImagePath, null, null);
    }

    /**
     * A null dimension makes getWidth and getHeight read policy components; a null
     * originalImagePath presets both metadata maps to empty, so the getters never query the
     * policy.
     */
    ContentImage(ContentFileInfo fileInfo, ContentPolicy policy,
            String originalImagePath, Dimension dimension,
            String[] transformCodes) {
        super(fileInfo, policy);

        this.originalImagePath = originalImagePath;
        this.dimension = dimension;
        this.transformCodes = transformCodes;

        if (this.originalImagePath == null) {
            imageExifMetadata = Collections.EMPTY_MAP;
            imageIptcMetadata = Collections.EMPTY_MAP;
        }
    }

    public ContentId getImageContentId() {
        return getPolicy().getContentId();
    }

    public int getWidth() throws CMException {
        if (null != dimension) {
            return dimension.width;
        } else {
            // Passes -1 as the default, so callers get -1 rather than an exception when no width
            // component is stored.
            return getPolicy().getComponentAsInt(getPath(), COMPONENT_WIDTH, -1);
        }
    }

    public int getHeight() throws CMException {
        if (null != dimension) {
            return dimension.height;
        } else {
            return getPolicy().getComponentAsInt(getPath(), COMPONENT_HEIGHT,
                    -1);
        }
    }

    public Map getExifMetadata() {
        // Double-checked: the outer test skips the lock once loaded, and the inner test stops a
        // second thread that waited on the lock from reading the component again.
        if (imageExifMetadata == null) {
            synchronized (mutex) {
                if (imageExifMetadata == null) {
                    try {
                        // Metadata is read at originalImagePath rather than at this file's own
                        // getPath().
                        String exifStr = getPolicy().getComponent(originalImagePath,
                                ContentImage.COMPONENT_EXIF_METADATA);

                        if (exifStr != null) {
                            imageExifMetadata = ImageMetadata
                                    .createFromString(exifStr);
                        }
                    } catch (CMException e) {
                        logger.log(Level.WARNING,
                                "Could not read component, setting the EXIF meta-data to empty map",
                                e);
                    }

                    // Both a missing component and a CMException end here, so the map becomes
                    // empty and later calls return it without retrying the read.
                    if (imageExifMetadata == null) {
                        imageExifMetadata = Collections.EMPTY_MAP;
                    }
                }
            }
        }

        return imageExifMetadata;
    }

    public Map getIptcMetadata() {
        // Same lazy, locked load as getExifMetadata, using the IPTC component instead.
        if (imageIptcMetadata == null) {
            synchronized (mutex) {
                if (imageIptcMetadata == null) {
                    try {
                        String iptcStr = getPolicy().getComponent(originalImagePath,
                                ContentImage.COMPONENT_IPTC_METADATA);

                        if (iptcStr != null) {
                            imageIptcMetadata = ImageMetadata
                                    .createFromString(iptcStr);
                        }
                    } catch (CMException e) {
                        logger.log(Level.WARNING,
                                "Could not read component, setting the Iptc meta-data to empty map",
                                e);
                    }

                    if (imageIptcMetadata == null) {
                        imageIptcMetadata = Collections.EMPTY_MAP;
                    }
                }
            }
        }

        return imageIptcMetadata;
    }

	/**
	 * return false as ContentImage instances always point at image content
	 */
	public boolean isAbsolute() {
		return false;
	}

    /**
     * Null when the object was built through either public constructor.
     */
    public String[] getTransformCodes() {
        return transformCodes;
    }
}
