/*
 * Turns the location given by another ContentLocationResolver into an absolute URI built from the
 * current request. The query string, from the last '?' on, is cut off. The path is URL-decoded as
 * UTF-8 and passed to the RequestUrlFactory as the new path. The original, still-encoded query is
 * appended to the result unchanged.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ContentId;
import com.dorvavia.common.servlet.RequestUrlFactory;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

public class AbsoluteContentLocation implements ContentLocationResolver {

    private final ContentLocationResolver contentLocationResolver;
    private final RequestUrlFactory requestUrlFactory;

    public AbsoluteContentLocation(ContentLocationResolver contentLocationResolver,
            RequestUrlFactory requestUrlFactory) {
        this.contentLocationResolver = contentLocationResolver;
        this.requestUrlFactory = requestUrlFactory;
    }

    @Override
    public String getLocationForContent(ContentId contentIdVersioned,
                                        String pathAfterContent,
                                        HttpServletRequest request) {

        String relativeLocation = contentLocationResolver.getLocationForContent(
                contentIdVersioned, pathAfterContent, request);

        String queryParameters = "";
        // Example: "/content/1.2?a=%20" splits into "/content/1.2" and "?a=%20", and only the path
        // part is decoded.
        int queryIndex = relativeLocation.lastIndexOf('?');
        if (queryIndex != -1) {
            queryParameters = relativeLocation.substring(queryIndex);
            relativeLocation = relativeLocation.substring(0, queryIndex);
        }

        String decodedLocation;
        try {
            decodedLocation = URLDecoder.decode(relativeLocation, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("JVM doesn't support UTF-8");
        }
        // The query argument is null; the saved query text is appended to the string afterwards.
        URI absoluteLocationUrl = requestUrlFactory.createURIFromRequestWithNewPathAndQuery(request, decodedLocation, null);

        return absoluteLocationUrl.toString() + queryParameters;
    }
}
