/*
 * Pairs an input stream with a MIME type, taking an explicit type or deriving one from a file
 * name, and maps that type to a file suffix. Equality and hashing look only at the MIME type, so
 * two wrappers around different streams with the same type are equal. The stream itself is only
 * stored and returned here, never read or closed.
 */
package com.dorvavia.unified.content;

import com.dorvavia.common.activation.MimeUtil;
import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.InputStream;

@PublicApi
public class InputStreamWithMimeType {
    private final String mimeType;
    private final InputStream inputStream;
 
	/**
	 * Create an InputStreamWithMimeType.
	 * 
	 * @param inputStream
	 *            a stream of bytes.
	 * @param mimeType
	 *            the mime-type of the stream.
	 */
	public InputStreamWithMimeType(InputStream inputStream, String mimeType, String filename) {
		this.inputStream = inputStream;

        // An explicit type wins; only when it is null is the filename passed to MimeUtil, so the
        // filename may go unused.
        this.mimeType = mimeType != null ? mimeType : MimeUtil.getMimeType(filename);
	}

	public InputStreamWithMimeType(InputStream inputStream, String filename) {
	    // Always derives the type from the filename.
	    this(inputStream, null, filename);
	}

	/**
	 * Get the mime-type attribute.
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * Get the inputStream attribute.
	 */
	public InputStream getInputStream() {
		return inputStream;
	}

	public String getFileSuffix() {
	    return getFileSuffixFromMimeType(mimeType);
	}

	/**
	 * Three types have fixed suffixes; any other type containing a slash yields its subtype, e.g.
	 * "image/png" gives ".png" and "text/plain" gives ".plain", while null or slash-free types
	 * give an empty string.
	 */
	private String getFileSuffixFromMimeType(String mimeType) {
	    if ("video/x-flv".equals(mimeType)) {
	        return ".flv";
	    } else if("image/jpeg".equals(mimeType)) {
	       return ".jpg";
	    } else if("audio/mpeg".equals(mimeType)) {
	        return ".mp3";
	    } else if (mimeType != null && mimeType.contains("/")) {
	        return "." + mimeType.substring(mimeType.indexOf("/") + 1);
	    } else {
	        return "";
	    }
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ObjectUtil.hash(mimeType);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof InputStreamWithMimeType))
			return false;
		InputStreamWithMimeType other = (InputStreamWithMimeType) obj;
		if (mimeType == null) {
			if (other.mimeType != null)
				return false;
		} else if (!mimeType.equals(other.mimeType))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
	    return "ImputStreamWithMimeType [mimeType=" + mimeType + 
	            ", inputStream=" + inputStream + ", fileSuffix=" + getFileSuffix() + "]";
	}
}
