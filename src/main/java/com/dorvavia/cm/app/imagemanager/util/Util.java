package com.dorvavia.cm.app.imagemanager.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Image utility class.
 */
@PublicApi
public class Util
{
    /**
     * Close to the top of the 0 to 1 quality scale used by ImageIO writers.
     */
    public static final float DEFAULT_JPG_QUALITY = 0.97F;

    
    /**
     * Returns def for null or unparseable input, e.g. "12" gives 12 but "12.5" or " 12" give def.
     */
    public static int strToInt(String s, int def) throws Exception
    {
        int v = def;
    
        if (s != null) {
            
            try
            {
                v = Integer.parseInt(s);
            }
            catch (NumberFormatException e)
            {        
            }            
        }                
        
        return v;
    }
    
    /**
     * Returns def for null or unparseable input. Unlike strToInt, surrounding whitespace is
     * accepted, e.g. " 1.5 " gives 1.5.
     */
    public static double strToDbl(String s, double def) throws Exception
    {
        double v = def;
    
        if (s != null) {
            
            try
            {
                v = Double.parseDouble(s);
            }
            catch (NumberFormatException e)
            {        
            }            
        }                
        
        return v;
    }

    /**
     * Returns def for null or unparseable input, e.g. "0.5" gives 0.5f and "abc" gives def.
     */
    public static float strToFlt(String s, float def) throws Exception
    {
        float v = def;
    
        if (s != null) {
            
            try
            {
                v = Float.parseFloat(s);
            }
            catch (NumberFormatException e)
            {        
            }            
        }                
        
        return v;
    }
	
    /**
     * ARGB whenever the image has any alpha channel, otherwise RGB.
     */
    public static int getImageType(Image image) throws Exception
    {
        if (hasAlpha(image)) {            
            return BufferedImage.TYPE_INT_ARGB;
        }
        else { 
            return BufferedImage.TYPE_INT_RGB;
        }
    }    
    
    /**
     * Creates a new BufferedImage based on orig image. Make sure that the orig
     * image has been fully loaded prior to this.
     */
    protected static BufferedImage fixColors(Image origImage) throws Exception {
        return fixColors(origImage, getImageType(origImage));
    }

    /**
     * Creates a new BufferedImage based on orig image. Make sure that the orig
     * image has been fully loaded prior to this.
     */
    protected static BufferedImage fixColors(Image origImage, int type) throws Exception {
        BufferedImage fixedImage;

        // getWidth and getHeight return -1 while the image is still loading, and the BufferedImage
        // constructor rejects that size. This is why the image must be fully loaded first.
        fixedImage = new BufferedImage(origImage.getWidth(null),
                origImage.getHeight(null), type);

        Graphics g = fixedImage.createGraphics();
        // With a null observer, drawImage does not wait for pixel data, so an image that is still
        // loading is drawn partly or not at all.
        g.drawImage(origImage, 0, 0, null);
        g.dispose();

        return fixedImage;
    }

    /**
     * Changes the apparent type of an Image into a BufferedImage by drawing it
     * on a new BufferedImage. (If the image is not already a BufferedImage).
     *
     * The image type is determined by checking if the image has an alpha
     * channel or not.
     *
     * If you are building an image from scratch prefer the version below,
     * toBufferedImage(image, type), where you can decide which type to use directly.
     */
    public static BufferedImage toBufferedImage(Image image) throws Exception {
        // The same instance is returned, not a copy, so changes to the result change the input.
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        } else {
            // Loaded first so that the width and height are known when the copy is made.
            return fixColors(getLoadedImage(image));
        }
    }

    /**
     * Changes the apparent type of an Image into a BufferedImage by drawing it
     * on a new BufferedImage. (If the image is not already a BufferedImage).
     */
    public static BufferedImage toBufferedImage(Image image, int type) throws Exception {
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        } else {
            return fixColors(getLoadedImage(image), type);
        }
    }

    /**
     * Transforms an image into an BufferedImage of the preferred format.
     */    
    public static BufferedImage fixLoadedImage(Image image) throws Exception 
    {
        // Unlike toBufferedImage, this always draws into a new image, even for a BufferedImage
        // input.
        return fixAlpha(fixColors(getLoadedImage(image)));
    }

    /**
     * Converts an indexed-color image with alpha into a direct-color image.
     * Other images are returned unchanged.
     */    
    public static BufferedImage fixAlpha(BufferedImage image) throws Exception 
    {
        ColorModel colorModel = image.getColorModel();  
        
        // Only indexed images need converting; direct-color models are kept as they are.
        if (!(colorModel instanceof IndexColorModel)) {
            return image;
        }
        
        // An indexed image without alpha is kept indexed.
        if (!hasAlpha(image)) {
            return image;
        }
        
        Raster raster = image.getRaster();
        
        // Passing false leaves alpha non-premultiplied. Since the model has alpha, the result is a
        // direct-color ARGB image.
        BufferedImage dstImage = ((IndexColorModel)colorModel).convertToIntDiscrete(raster, false);
        
        return dstImage;        
    }
    
    public static BufferedImage applyFilter(BufferedImage image, ImageFilter filter) throws Exception
    {
        ImageProducer producer;
        
        producer = image.getSource();
        
        FilteredImageSource filteredSource = new FilteredImageSource(producer, filter);
        
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        
        // The filter only runs as pixels are pulled from the producer, which getLoadedImage
        // forces.
        Image tmpImage = toolkit.createImage(filteredSource);              
        
        // Make sure the filtered image is fully loaded.
        tmpImage = getLoadedImage(tmpImage);        
        
        // The result keeps the source's alpha type even if the filter changed transparency.
        image = Util.toBufferedImage(tmpImage, getImageType(image));
        
        return image;
    } 
    
    /**
     * toImage needs an alpha channel, because getAlphaRaster returns null without one. Nothing is
     * copied when fromImage has no alpha.
     */
    public static void copyAlpha(BufferedImage fromImage, BufferedImage toImage) throws Exception
    {
        if (!hasAlpha(fromImage)) {
            return;
        }
    
        int fromTransparency = fromImage.getColorModel().getTransparency();            
        int toTransparency = toImage.getColorModel().getTransparency();
        
        WritableRaster fromRaster = fromImage.getAlphaRaster();
        WritableRaster toRaster = toImage.getAlphaRaster();         
        
        if ( (fromTransparency == java.awt.Transparency.BITMASK) 
                && (toTransparency == java.awt.Transparency.TRANSLUCENT)) {
            /**
             * We want to maintain transparent pixels as transparent, not just
             * preserve the alpha
             */        
            
            int h = fromRaster.getWidth();
            int w = fromRaster.getHeight();
            
            int [] value = new int[1];
            
            // Here h holds the raster width and w its height, so x walks the width and y walks the
            // height.
            for (int x = 0; x < h; x++) {

                for (int y = 0; y < w; y++) {
                    
                    fromRaster.getPixel(x, y, value);
                    
                    // Bitmask alpha is widened to the full range: any nonzero value becomes 255
                    // and 0 stays 0.
                    value[0] = (value[0] > 0) ? 255 : 0;
                    
                    toRaster.setPixel(x, y, value); 
                }
            }
            
        }
        else {
        
            // setRect copies the overlapping area at the source raster's position, band for band.
            toRaster.setRect( fromRaster );        
        }                    
    }
    
    /**
     * True when at least one ImageIO writer is registered for the format name.
     */
    public static boolean canWriteFormat(String formatName) throws Exception
    {
        return ImageIO.getImageWritersByFormatName(formatName).hasNext();
    }
    
    public static boolean hasAlpha(Image image) throws Exception 
    {
        if (image instanceof BufferedImage) {
            BufferedImage bimage = (BufferedImage)image;            
            return bimage.getColorModel().hasAlpha();
        }
                            
        // Grabbing a single pixel is enough to make the producer deliver its color model. Passing
        // false keeps the native model instead of forcing RGB.
        PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
        
        try
        {
            pg.grabPixels();
        }
        catch (InterruptedException e)
        {            
        }
        
        ColorModel cm = pg.getColorModel();
        
        // The model is null when no pixel data was delivered, and that case counts as having no
        // alpha.
        if (cm == null) {
            return false;
        }
        else {
            return cm.hasAlpha();
        }
    }

    
    /**
     * Makes sure the image is fully loaded by creating an ImageIcon and then
     * retrieving the Image from that.
     */
    public static Image getLoadedImage(Image image) throws Exception
    {
        // ImageIcon waits until the image has loaded or failed. A failed image is still returned
        // and reports -1 for its size.
        ImageIcon imageIcon = new ImageIcon( image ); //not lazy anymore                 
        return imageIcon.getImage();
    }
    
    /**
     * Builds the transform from its descriptions and runs it. The overloads differ only in whether
     * pixels, a size or a viewport are transformed.
     */
    protected static BufferedImage applyTransform(ImageTransformFactory factory, List<?> transformDescList, BufferedImage srcImage) throws Exception 
    {
        ImageTransform transform = factory.getImageTransform(transformDescList);
        return transform.transform(srcImage);
    }

    protected static Dimension applyTransform(ImageTransformFactory factory, List<String> transformDescList, Dimension srcImage) throws Exception {
       
        ImageTransform transform = factory.getImageTransform(transformDescList);
        
        return transform.transform(srcImage);      	
    }
        
    protected static ImageViewport applyTransform(ImageTransformFactory factory, List<String> transformDescList, ImageViewport srcImage) throws Exception {
    	
        ImageTransform transform = factory.getImageTransform(transformDescList);
                
        return transform.transform(srcImage);        
    }
        
    protected static BufferedImage applyTransform(ImageTransformFactory factory, String transformDesc, BufferedImage srcImage) throws Exception 
    {
        ImageTransform transform = factory.getImageTransform(transformDesc);
        return transform.transform(srcImage);
    }

    protected static Dimension applyTransform(ImageTransformFactory factory, String transformDesc, Dimension srcImage) throws Exception 
    {
        ImageTransform transform = factory.getImageTransform(transformDesc);        
        return transform.transform(srcImage);     	
    }
        
    protected static ImageViewport applyTransform(ImageTransformFactory factory, String transformDesc, ImageViewport srcImage) throws Exception {
    	
        ImageTransform transform = factory.getImageTransform(transformDesc);        
        return transform.transform(srcImage);
    }

    public static Rectangle calculateCropRectangle(ImageTransformFactory factory, List<String> transformDescList, ImageViewport srcImage) throws Exception {

        ImageViewport resultImage;

        // Only the viewport is transformed, so no pixels are touched to get the rectangle.
        resultImage = applyTransform(factory, transformDescList, srcImage);

        return resultImage.getCropRectangle();
    }
    
}
