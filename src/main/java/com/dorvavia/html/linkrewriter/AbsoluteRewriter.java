package com.dorvavia.html.linkrewriter;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Convert a legal URL's into fully qualified absolute URL's.
 */

public class AbsoluteRewriter implements Rewriter {
	protected final static String CLASS = AbsoluteRewriter.class.getName();
	protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Rewrite a URL into a fully qualified absolute URL using the provided base.
     * The URL base must be legal absolute "file:///c:/dir" or web absolute "http://w/dir".
     * If the first argument is a fragment reference or has a protocol other than
     * http or https, it will be returned without changing it.
     */
    public String rewrite(String relativeUrl, String absoluteBase) {
		if (relativeUrl != null) {
			if (relativeUrl.startsWith("#"))
				return relativeUrl;

			String lowerRelative = relativeUrl.toLowerCase();
			int colonIndex = lowerRelative.indexOf(":");

			if (colonIndex > 0) {
				String proto = lowerRelative.substring(0, colonIndex);
				boolean hasProto =
					proto.equals("http") ||
					proto.equals("https");
				if (!hasProto)
					return relativeUrl;
			}
		}

		URL base;
	
		try {
			base = new URL(absoluteBase);
		} catch (Exception e_) {
	  		base = null;
		}

		try {
    		if (base != null) {
				return new URL(base, relativeUrl).toString();
			} else if (relativeUrl.indexOf("://") > 0) {
	    		return relativeUrl;
			} else if (relativeUrl.startsWith("/")) {
	    		return relativeUrl;
			} else {
				int lastSlash = absoluteBase.lastIndexOf('/');

				if (lastSlash < 0) {
		    		return relativeUrl;
				} else {
		    		return absoluteBase.substring(0, lastSlash + 1) + relativeUrl;
				}
			}
		} catch (Exception e) {
			// Ignore massive errors from the whole URL class
			logger.logp(Level.SEVERE, CLASS, "rewrite",
			    "Abs.Rewrite " + relativeUrl + " " + absoluteBase.toString(), e);
            return relativeUrl;
		}
	}
	
	public static void main(String[] argv) {
		try {
			String bases[] = {
				"http://www.com/webdata/basedir/index.html",  // 1
	 			"http://www.com/webdata/basedir/",          // 2
				"http://www.com/webdata/BROKENDIR",         // 3
				"http://www.com:80/webdata/BROKENDIR",      // 4
				"/webdata/basedir/index.html",              // 5
				"/webdata/basedir/",                        // 6
				"/webdata/BROKENDIR"};                      // 7

			String arr[] = {
				"img.gif",               // 0
				"/hardcoded/img.gif",    // 1
				"subdir/img.gif",        // 2
				"http://www.com",        // 3
				"http://www.com/path",   // 4
				"http://www.com/path",   // 5
				"https://www.com/path",  // 6
				"mailto:someuser@mail.example",// 7
				"javascript:someuser/path/x", // 8
				"ftp:324ik@someuser"      // 9
				};
			

			for (int j=0; j<bases.length; j++) {
				String base = bases[j];
		
				AbsoluteRewriter r = new AbsoluteRewriter();

				if (j > 0) System.out.println("---------------------------");
				
				System.out.println("base = " + base);
			
				for (int i=0; i<arr.length; i++) {
			    	System.out.println(arr[i] + " --> " + r.rewrite(arr[i], base));
				}
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}
}
