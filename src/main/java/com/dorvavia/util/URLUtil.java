package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

@PublicApi
public class URLUtil {
    protected static final String CLASS = URLUtil.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * Append a query parameter/value pair to an URL. The URL can already have
     * query parameters or not. Parameter name and value are URL encoded.
     *
     * @param url URL that parameter will be appended to.
     * @param paramName Name of query parameter.
     * @param paramValue Value of query parameter.
     *
     * @return extended URL.
     */
    public static URL appendQueryParameter(URL url, String paramName,
            String paramValue) throws MalformedURLException {
        URL newUrl;

        // Any '?' in the URL text makes this append with '&'.
        if (url.toString().indexOf('?') != -1) {
            // The one-argument encode uses the platform default charset and turns spaces into '+'.
            newUrl = new URL(url.toString() + '&'
                    + URLEncoder.encode(paramName) + '='
                    + URLEncoder.encode(paramValue));
        } else {
            newUrl = new URL(url.toString() + '?'
                    + URLEncoder.encode(paramName) + '='
                    + URLEncoder.encode(paramValue));
        }

        return newUrl;
    }

    /**
     * Keys and values must be Strings; entries with null values are skipped. Parameters are
     * appended in the map's iteration order.
     */
    public static URL appendMultipleQueryParameters(URL url, Map params)
            throws MalformedURLException {
        Iterator paramNames = params.keySet().iterator();

        while(paramNames.hasNext()) {
            String paramName = (String) paramNames.next();
            String paramValue = (String) params.get(paramName);

            if (paramValue != null) {
                url = appendQueryParameter(url, paramName, paramValue);
            }
        }

        return url;
    }
}
