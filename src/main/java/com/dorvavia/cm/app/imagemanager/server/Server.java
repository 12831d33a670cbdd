package com.dorvavia.cm.app.imagemanager.server;

import com.dorvavia.cm.app.imagemanager.util.AppletState;
import com.dorvavia.cm.app.imagemanager.util.ImageTransform;
import com.dorvavia.cm.app.imagemanager.util.ImageTransformFactory;
import com.dorvavia.cm.app.imagemanager.util.Util;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * A class that handles the application of transforms to a given image, given a
 * transform and its parameters.
 */
@PublicApi
public class Server {
    // State data
    protected ImageTransformFactory factory;

    // Configuration constants
    public static final String DEFAULT_FORMAT_NO_ALPHA = "jpg";

    /**
     * Used when the source format has no writer and the source has alpha, because JPEG cannot
     * store an alpha channel.
     */
    public static final String DEFAULT_FORMAT_ALPHA = "png";

    /**
     * Creates a Server whose ImageTransformFactory is obtained for the given
     * applet state.
     * 
     * @param appletState
     *            parameters for applet initialization
     */
    public static Server getServer(AppletState appletState) throws Exception {
        return new Server(appletState);
    }

    protected Server(AppletState appletState) throws Exception {
        // The factory is resolved once here and reused by every apply call on this Server.
        this.factory = ImageTransformFactory.getImageTransformFactory(appletState);
    }

    /**
     * Applies the transform described by transformDesc to the image given in
     * is and writes the resulting image to os.
     * 
     * @param is
     *            original image, with no transform applied
     * @param os
     *            resulting image, with supplied transforms applied
     * @param transformDesc
     *            description of the transform and its parameters
     * @param jpgQuality
     *            a float between 0 and 1 (where 1 is the best, but also the
     *            largest, quality) used to write JPG images ("MODE_EXPLICIT").
     * @throws Exception
     */
    public void apply(InputStream is, OutputStream os, String transformDesc, float jpgQuality)
            throws Exception {
        ImageTransform transform = factory.getImageTransform(transformDesc);
        apply(is, os, transform, jpgQuality);
    }

    /**
     * Applies all transforms in the list with corresponding parameters to the
     * image given in is and writes the resulting image to os.
     * 
     * @param is
     *            original image, with no transform applied
     * @param os
     *            resulting image, with supplied transforms applied
     * @param transformDescList
     *            list of transform descriptions in the order of application
     * @param jpgQuality
     *            a float between 0 and 1 (where 1 is the best, but also the
     *            largest, quality) used to write JPG images ("MODE_EXPLICIT").
     * @throws Exception
     */
    public void apply(InputStream is, OutputStream os, List transformDescList, float jpgQuality)
            throws Exception {
        ImageTransform transform = factory.getImageTransform(transformDescList);
        apply(is, os, transform, jpgQuality);
    }

    /**
     * Applies an image transform on an image.
     * 
     * @param is
     *            original image, with no transform applied
     * @param os
     *            resulting image, with supplied transforms applied
     * @param transform
     *            image transform to be applied
     * @param jpgQuality
     *            a float between 0 and 1 (where 1 is the best, but also the
     *            largest, quality) used to write JPG images ("MODE_EXPLICIT").
     * @throws Exception
     */
    public void apply(InputStream is, OutputStream os, ImageTransform transform, float jpgQuality)
            throws Exception {
        // The stream is buffered in memory so that format detection can read the header and rewind
        // before the reader reads from the start.
        ImageInputStream iis = new MemoryCacheImageInputStream(is);
        Iterator iter = ImageIO.getImageReaders(iis);
        if (!iter.hasNext()) {
            throw new Exception("Cannot read format of file ");
        }
        // Only the first matching reader is used, and its format name also becomes the output
        // format.
        ImageReader reader = (ImageReader) iter.next();
        String format = reader.getFormatName();
        reader.setInput(iis);

        // Only image index 0 is read, so further frames or pages of the source are dropped.
        BufferedImage srcImage = reader.read(0);
        srcImage = Util.fixLoadedImage(srcImage);
        BufferedImage dstImage = transform.transform(srcImage);

        // The alpha check looks at the source image, not the transformed one.
        if (!Util.canWriteFormat(format)) {
            if (Util.hasAlpha(srcImage)) {
                format = DEFAULT_FORMAT_ALPHA;
            } else {
                format = DEFAULT_FORMAT_NO_ALPHA;
            }
        }

        // Closing this stream flushes it to os but leaves os open, so the caller still owns os.
        ImageOutputStream ios = new MemoryCacheImageOutputStream(os);
        writeImage(dstImage, format, ios, jpgQuality);

        reader.dispose();
        iis.close();
        ios.close();
    }

    /**
     * Writes an image to a ImageOutputStream with a given format.
     */
    protected void writeImage(BufferedImage image, String format, ImageOutputStream ios,
            float jpgQuality) throws Exception {
        // JPG images are written with the given quality; if that fails,
        // fall back to ImageIO.write()
        if (isJpgFormat(format)) {
            // If the JPEG writer rejects the image with IllegalArgumentException, the image is
            // written again through ImageIO.write with that writer's default quality.
            try {
                writeJpgImage(image, ios, jpgQuality);
                return;
            } catch (IllegalArgumentException e) {
            }
        }
        // ImageIO.write returns false rather than throwing when no writer exists for the format.
        if (!ImageIO.write(image, format, ios)) {
            throw new IIOException("Couldn't find a writer for image format " + format);
        }
    }

    /**
     * Writes a jpg image to an ImageOutputStream with specified quality.
     */
    protected void writeJpgImage(BufferedImage image, ImageOutputStream ios, float jpgQuality)
            throws Exception {
        // correct value, if quality isn't set correctly
        float quality = jpgQuality;
        // Out-of-range values are not clamped evenly: 1.5 becomes 1.0, but -0.2 becomes 0.97, not
        // 0.0. A value such as 0.8 is kept.
        if (quality > 1.0F) {
            quality = 1.0F;
        } else if (quality < 0.0F) {
            quality = 0.97F;
        }
        Iterator iter = ImageIO.getImageWritersByFormatName("jpg");
        // If no JPEG writer is registered, this throws NoSuchElementException, which the
        // IllegalArgumentException fallback does not catch.
        ImageWriter jpgWriter = (ImageWriter) iter.next();
        ImageWriteParam writeParam = jpgWriter.getDefaultWriteParam();
        // we want quality in here
        writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        writeParam.setCompressionQuality(quality);
        jpgWriter.setOutput(ios);
        // No metadata is passed, so the writer uses its defaults.
        jpgWriter.write(null, new IIOImage(image, null, null), writeParam);
        jpgWriter.dispose();
    }

    /**
     * Checks if a given image format corresponds to the JPG format.
     * 
     * @return true iff format equals either "jpg" or "jpeg" (case
     *         insensitively).
     */
    protected boolean isJpgFormat(String format) {
        // A null format returns false, since equalsIgnoreCase(null) is false.
        if ("jpg".equalsIgnoreCase(format)) {
            return true;
        }
        if ("jpeg".equalsIgnoreCase(format)) {
            return true;
        }
        return false;
    }
}
