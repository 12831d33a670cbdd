/*
 * Turns text descriptors such as "rotate90" or "resizew200h100" into ImageTransform objects. A
 * list of descriptors becomes a ChainImageTransform with one child per item, added in list order.
 * Each single descriptor is first matched against the built-in name prefixes. If no prefix
 * matches, it goes to getCustomImageTransform, which subclasses can override and which here
 * returns an identity transform. Parameters follow the name as letter-prefixed integers that the
 * read*Params helpers parse, and missing or out-of-range values give an identity transform rather
 * than an error.
 */
package com.dorvavia.cm.app.imagemanager.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;
import java.util.StringTokenizer;

@PublicApi
public class ImageTransformFactory
{
    public final static String MIRROR = "mirror";
    public final static String ROTATE = "rotate";
    public final static String RESIZE = "resize";
    public final static String RESIZE2MAX = "resize2max";
    public final static String NPRESIZE = "npresize";
    public final static String NPRESIZE2MAX = "npresize2max";
    public final static String CROP = "crop";
    public final static String FIT = "fit";
    public final static String FIT2MAX = "fit2max";
    public final static String BRIGHTNESS = "brightness";
    public final static String SATURATION = "saturation";
    public final static String CONTRAST = "contrast";
    public final static String SCRAMBLE = "scramble";
    
    public ImageTransform getImageTransform(List transformDescList)
        throws Exception
    {
        ChainImageTransform transform = new ChainImageTransform();
        // List items may be AppletState.Transform objects, whose code field is the descriptor, or
        // plain strings; an empty list yields a chain with no children.
        for (Object item: transformDescList)
        {
            String transformDesc = null;
            if (item instanceof AppletState.Transform)
                transformDesc = ((AppletState.Transform)item).code;
            else if (item instanceof String)
                transformDesc = (String)item;
            ImageTransform childTransform = getImageTransform(transformDesc);
            transform.addTransform(childTransform);
        }
        return transform;
    }
    
    public ImageTransform getImageTransform(String transformDesc)
        throws Exception
    {
        // Built-in names take precedence, and a null result means no built-in prefix matched, so
        // only then is the custom hook consulted.
        ImageTransform transform = getBuiltInImageTransform(transformDesc);
        if (transform != null)
            return transform;
        return getCustomImageTransform(transformDesc);
    }

    /**
     * Extension hook for descriptors no built-in prefix matches; the base version turns such
     * descriptors into no-ops instead of failing.
     */
    protected ImageTransform getCustomImageTransform(String transformDesc)
        throws Exception
    {
        //for extension
        return new IdentityImageTransform();
    }
    
    public ImageTransform getBuiltInImageTransform(String transformDesc)
        throws Exception
    {
        // Any 'v' or 'h' anywhere after the name switches on that axis and other characters are
        // ignored, so "mirrorhv" flips both ways and a bare "mirror" is an identity.
        if (transformDesc.startsWith(MIRROR))
        {
            String params = transformDesc.substring(MIRROR.length());
            boolean vMirror = params.indexOf('v') > -1;
            boolean hMirror = params.indexOf('h') > -1;
            if (!vMirror && !hMirror)
                return new IdentityImageTransform();
            return new MirrorImageTransform(hMirror, vMirror);
        }
        else if (transformDesc.startsWith(ROTATE))
        {
            String angleString = transformDesc.substring(ROTATE.length());
            // The fallback -1 is not a multiple of 90, so an unreadable angle gives an identity; 0
            // and negative multiples such as -90 pass and are normalised by RotateImageTransform.
            int angle = Util.strToInt(angleString, -1);
            if (angle % 90 != 0)
                return new IdentityImageTransform();
            return new RotateImageTransform(angle);
        }
        else if (transformDesc.startsWith(NPRESIZE2MAX))
        {
            String params = transformDesc.substring(NPRESIZE2MAX.length());
            int[] wh = readResizeParams(params);
            // One positive dimension is enough; only when both are missing or below 1 is the
            // resize dropped.
            if (wh[0] < 1 && wh[1] < 1)
                return new IdentityImageTransform();
            return new ResizeImageTransform(wh[0], wh[1], true, true);
        }
        else if (transformDesc.startsWith(NPRESIZE))
        {
            String params = transformDesc.substring(NPRESIZE.length());
            int[] wh = readResizeParams(params);
            if (wh[0] < 1 && wh[1] < 1)
                return new IdentityImageTransform();
            return new ResizeImageTransform(wh[0], wh[1], true, false);
        }
        else if (transformDesc.startsWith(RESIZE2MAX))
        {
            String params = transformDesc.substring(RESIZE2MAX.length());
            int[] wh = readResizeParams(params);
            if (wh[0] < 1 && wh[1] < 1)
                return new IdentityImageTransform();
            return new ResizeImageTransform(wh[0], wh[1], false, true);
        }
        else if (transformDesc.startsWith(RESIZE))
        {
            String params = transformDesc.substring(RESIZE.length());
            int[] wh = readResizeParams(params);
            if (wh[0] < 1 && wh[1] < 1)
                return new IdentityImageTransform();
            return new ResizeImageTransform(wh[0], wh[1], false, false);
        }
        else if (transformDesc.startsWith(FIT2MAX))
        {
            String params = transformDesc.substring(FIT2MAX.length());
            int[] wh = readResizeParams(params);
            if (wh[0] < 1 && wh[1] < 1)
                return new IdentityImageTransform();
            return new FitImageTransform(this, wh[0], wh[1], true);
        }
        else if (transformDesc.startsWith(FIT))
        {
            String params = transformDesc.substring(FIT.length());
            int[] wh = readResizeParams(params);
            if (wh[0] < 1 && wh[1] < 1)
                return new IdentityImageTransform();
            return new FitImageTransform(this, wh[0], wh[1], false);
        }
        else if (transformDesc.startsWith(CROP))
        {
            String params = transformDesc.substring(CROP.length());
            // A width or height makes this a width/height crop and any t/b/l/r values are ignored;
            // for example "cropw100h50" gives (100, 50), while "cropt10l5" falls through to the
            // margin form with (10, -1, 5, -1).
            int[] whtblr = readAreaParams(params);
            if (whtblr[0] > 0 || whtblr[1] > 0)
                return new CropImageTransform(whtblr[0], whtblr[1]);
            if (whtblr[2] < 1 && whtblr[3] < 1 && whtblr[4] < 1 && whtblr[5] < 1)
                return new IdentityImageTransform();
            return new CropImageTransform(whtblr[2], whtblr[3], whtblr[4], whtblr[5]);
        }
        else if (transformDesc.startsWith(BRIGHTNESS))
        {
            String param = transformDesc.substring(BRIGHTNESS.length());
            // The fallback -100 lies outside the accepted range [-1, 1], so unreadable input gives
            // an identity, as does exactly 0. The same rule applies to saturation and contrast
            // below.
            float brightness = Util.strToFlt(param, -100);
            if (brightness < -1 || brightness > 1 || brightness == 0)
                return new IdentityImageTransform();
            return new BrightnessImageTransform(brightness);
        }
        else if (transformDesc.startsWith(SATURATION))
        {
            String param = transformDesc.substring(SATURATION.length());
            float saturation = Util.strToFlt(param, -100);
            if (saturation < -1 || saturation > 1 || saturation == 0)
                return new IdentityImageTransform();
            return new SaturationImageTransform(saturation);
        }
        else if (transformDesc.startsWith(CONTRAST))
        {
            String param = transformDesc.substring(CONTRAST.length());
            float contrast = Util.strToFlt(param, -100);
            if (contrast < -1 || contrast > 1 || contrast == 0)
                return new IdentityImageTransform();
            return new ContrastImageTransform(contrast);
        }
        else if (transformDesc.startsWith(SCRAMBLE))
        {
            String params = transformDesc.substring(SCRAMBLE.length());
            int[] tblrp = readScrambleParams(params);
            // A margin of 0 counts as given, since only negative values mean missing. A pixel size
            // below 2 also gives an identity, which keeps p nonzero for the division in
            // ScrambleImageTransform. For example "scramblet0p8" yields (0, -1, -1, -1, 8).
            if (tblrp[0] < 0 && tblrp[1] < 0 && tblrp[2] < 0 && tblrp[3] < 0)
                return new IdentityImageTransform();
            if (tblrp[4] < 2)
                return new IdentityImageTransform();
            return new ScrambleImageTransform(tblrp[0], tblrp[1], tblrp[2], tblrp[3], tblrp[4]);
        }
        else
            return null;
    }
    
    // Parses "w<width>h<height>"; missing values stay -1
    protected int[] readResizeParams(String params)
        throws Exception
    {
        // Delimiters are returned as tokens, so the letters arrive as tokens and each number is
        // read from the token that follows its letter. For example "w200h100" tokenises to w, 200,
        // h, 100 and gives {200, 100}. A repeated letter overwrites the earlier value, and a
        // trailing letter with nothing after it leaves -1.
        StringTokenizer tokenizer = new StringTokenizer(params, "wh", true);
        int wh[] = {-1, -1};
        String lastToken = null; 
        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            if ("w".equals(lastToken))
            {
                wh[0] = Util.strToInt(token, -1); 
            }
            else if ("h".equals(lastToken))
            {
                wh[1] = Util.strToInt(token, -1); 
            }
            lastToken = token;
        }
        return wh;
    }
    
    // Parses width, height, top, bottom, left and right values, each prefixed by its letter
    protected int[] readAreaParams(String params)
        throws Exception
    {
        // Same letter-then-number scheme as readResizeParams, with result indices 0 to 5 in the
        // order w, h, t, b, l, r.
        StringTokenizer tokenizer = new StringTokenizer(params, "whtblr", true);
        int whtblr[] = {-1, -1, -1, -1, -1, -1};
        String lastToken = null; 
        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            if ("w".equals(lastToken))
            {
                whtblr[0] = Util.strToInt(token, -1); 
            }
            else if ("h".equals(lastToken))
            {
                whtblr[1] = Util.strToInt(token, -1); 
            }
            else if ("t".equals(lastToken))
            {
                whtblr[2] = Util.strToInt(token, -1); 
            }
            else if ("b".equals(lastToken))
            {
                whtblr[3] = Util.strToInt(token, -1); 
            }
            else if ("l".equals(lastToken))
            {
                whtblr[4] = Util.strToInt(token, -1); 
            }
            else if ("r".equals(lastToken))
            {
                whtblr[5] = Util.strToInt(token, -1); 
            }
            lastToken = token;
        }
        return whtblr;
    }
    
    // Parses top, bottom, left, right margins and the pixel size, each prefixed by its letter
    protected int[] readScrambleParams(String params)
        throws Exception
    {
        // Same scheme with result indices 0 to 4 in the order t, b, l, r, p.
        StringTokenizer tokenizer = new StringTokenizer(params, "tblrp", true);
        int tblrp[] = {-1, -1, -1, -1, -1};
        String lastToken = null; 
        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            if ("t".equals(lastToken))
            {
                tblrp[0] = Util.strToInt(token, -1); 
            }
            else if ("b".equals(lastToken))
            {
                tblrp[1] = Util.strToInt(token, -1); 
            }
            else if ("l".equals(lastToken))
            {
                tblrp[2] = Util.strToInt(token, -1); 
            }
            else if ("r".equals(lastToken))
            {
                tblrp[3] = Util.strToInt(token, -1); 
            }
            else if ("p".equals(lastToken))
            {
                tblrp[4] = Util.strToInt(token, -1); 
            }
            lastToken = token;
        }
        return tblrp;
    }

    /**
     * A null state or class name selects the default factory. Otherwise the named class is loaded
     * reflectively and built through its no-argument constructor. It must be an
     * ImageTransformFactory subclass or the cast fails, and loading or instantiation errors
     * propagate to the caller.
     */
    public static ImageTransformFactory getImageTransformFactory(AppletState appletState)
        throws Exception
    {
        if (appletState == null || appletState.imageTransformFactoryClass == null)
            return ImageTransformFactory.getSystemImageTransformFactory();
        Class<?> type = Class.forName(appletState.imageTransformFactoryClass);
        return (ImageTransformFactory)type.newInstance();
    }
    
    public static ImageTransformFactory getSystemImageTransformFactory()
    {
        return new ImageTransformFactory();
    }

    /**
     * Because the constructor is protected, code outside the package and its subclasses obtains
     * instances through the static methods.
     */
    protected ImageTransformFactory()
    {
    }
}
