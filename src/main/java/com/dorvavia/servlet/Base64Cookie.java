/*
 * Cookie subclass whose copy constructor pads the copied value with '=' up to a multiple of four
 * characters. getValue strips everything from the first '=', while getBase64Value returns the
 * stored value unchanged.
 */
package com.dorvavia.servlet;

import javax.servlet.http.Cookie;

/**
 * A variant of Cookie that automatically attaches Base64-style padding to
 * the value, and strips it again when the value is read.
 */
public class Base64Cookie extends Cookie
{
    public Base64Cookie(String cookieName, String base64Value) {
        // The value is stored as given, with no padding added.
        super(cookieName, base64Value);
    }

    public Base64Cookie(Cookie cookie) {
        // Padding is applied while copying; comment, domain and path are copied only when set,
        // while max age, secure flag and version are copied as they are.
        super(cookie.getName(), addPadding(cookie.getValue()));
        
        String comment = cookie.getComment();
        if (comment != null) {
            setComment(comment);
        }
        
        String domain = cookie.getDomain();
        if (domain != null) {
            setDomain(domain);
        }
        
        setMaxAge(cookie.getMaxAge());
        
        String path = cookie.getPath();
        if (path != null) {
            setPath(path);
        }
        
        setSecure(cookie.getSecure());
        
        setVersion(cookie.getVersion());
}

    private static String addPadding(String value) {
        if (value != null && value.length() % 4 != 0) {
            // Rounds up to the next multiple of four, e.g. length 5 gives 5 + 4 - 1 = 8, so abcde
            // becomes abcde===; null values and lengths already divisible by four pass through.
            int paddedLength = value.length() + 4 - value.length() % 4;
            char[] padded = new char[paddedLength];
            char[] original = value.toCharArray();
            
            System.arraycopy(original, 0, padded, 0, original.length);
            
            for (int i = value.length(); i < padded.length; i++) {
                padded[i] = '=';    
            }
            
            value = new String(padded);
        }
        
        return value;
    }
    
    @Override
	public String getValue() {
        return stripPadding(super.getValue());
    }
    
    private String stripPadding(String value) {
        if (value == null) {
            return null;
        }
        // Cuts at the first '=', so any text after an inner '=' is dropped as well.
        int padding = value.indexOf('=');
        if (padding != -1) {
            value = value.substring(0, padding);
        }
        
        return value;
	}

	public String getBase64Value() {
        return super.getValue();
    }
}
