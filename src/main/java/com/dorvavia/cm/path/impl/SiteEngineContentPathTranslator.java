/*
 * Translates between arrays of content ids and path strings by delegating to a
 * RecursivePathTranslator built on first use. That translator calls back through the exposer below
 * for content id validation, UTF-8 URL decoding and encoding, and single-segment translation.
 * Segment translation is done by a PathSegmentTranslatorFromPathSegmentProviderAndId, also built
 * on first use. Both helpers are made from getPolicyCMServer() and then reused. All createPath
 * overloads end in the one taking a start index and a request, and the request-less ones pass
 * null. Both lookup methods go through the recursive translator's getContentIdList.
 */
package com.dorvavia.cm.path.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.path.AbstractContentPathTranslator;
import com.dorvavia.cm.path.PartialContentPathTranslator;
import com.dorvavia.cm.path.PathTranslationException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * The site engine's path translator: segments "name-1.234" (see
 * PathSegmentTranslatorFromPathSegmentProviderAndId), with the request passed on to the policies
 * that translate part of the path themselves.
 */
public class SiteEngineContentPathTranslator extends AbstractContentPathTranslator
    implements ServletContentPathTranslator, PartialContentPathTranslator
{
    /**
     * Request attribute holding, per content id on the path, a map of extra path parameters.
     */
    public static final String CONTENT_PATH_WITH_PARAMS_ATTRIBUTE =
        SiteEngineContentPathTranslator.class.getName() + ".contentPathWithParams";

    private PathSegmentTranslator segmentTranslator;
    private RecursivePathTranslator pathTranslator;

    /**
     * The recursive translator calls back through this object, so validation stays with this class
     * and segment work goes to the shared segment translator.
     */
    private final RecursivePathTranslator.ContentPathTranslatorExposer exposer =
        new RecursivePathTranslator.ContentPathTranslatorExposer() {
            public ContentId validateContentId(ContentId contentId) throws CMException {
                return SiteEngineContentPathTranslator.this.validateContentId(contentId);
            }

            public String decode(String string) throws CMException {
                try {
                    return URLDecoder.decode(string, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every JVM must support, so this branch is not expected to
                    // run; it rethrows unchecked to fit the CMException signature.
                    throw new RuntimeException(e);
                }
            }

            public String encode(String string) throws CMException {
                try {
                    // URLEncoder turns spaces into '+' and escapes '/', so for example "a b/c"
                    // becomes "a+b%2Fc" and stays a single path segment.
                    return URLEncoder.encode(string, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }

            public String translate(ContentId contentId, ContentId parentId) throws CMException {
                // Both translate directions go through getSegmentTranslator, so the segment
                // translator exists before its first use.
                return getSegmentTranslator().translate(contentId, parentId);
            }

            public ContentId translate(String currentSegment, ContentId parentId) throws CMException {
                return getSegmentTranslator().translate(currentSegment, parentId);
            }
        };

    /**
     * The parameters stored in the request for the content path, or null.
     */
    @SuppressWarnings("unchecked")
    public static Map<ContentId, Object> retrieveContentPathWithParams(ServletRequest request)
    {
        // Returns null when no such attribute is set. The cast is unchecked, so a wrongly typed
        // attribute only fails later, when the map is used.
        return (Map<ContentId, Object>) request.getAttribute(CONTENT_PATH_WITH_PARAMS_ATTRIBUTE);
    }

    /**
     * The first call builds the translator; later calls return that same instance.
     */
    private PathSegmentTranslator getSegmentTranslator()
    {
        if (segmentTranslator == null) {
            segmentTranslator = new PathSegmentTranslatorFromPathSegmentProviderAndId(getPolicyCMServer());
        }
        return segmentTranslator;
    }

    private RecursivePathTranslator getPathTranslator()
    {
        if (pathTranslator == null) {
            // Passing the exposer lets the recursive translator use this class's validation,
            // encoding and segment translation.
            pathTranslator = new RecursivePathTranslator(getPolicyCMServer(), exposer);
        }
        return pathTranslator;
    }

    public String createPath(ContentId[] contentIds) throws CMException
    {
        // Starts at index 0 and passes no request.
        return createPath(contentIds, 0, null);
    }

    public String createPath(ContentId[] contentIds, int startIndex) throws CMException
    {
        return createPath(contentIds, startIndex, null);
    }

    public String createPath(ContentId[] contentIds, HttpServletRequest request) throws CMException
    {
        return createPath(contentIds, 0, request);
    }

    public String createPath(ContentId[] contentIds, int startIndex, HttpServletRequest request) throws CMException
    {
        return getPathTranslator().createPath(contentIds, startIndex, request);
    }

    public List getContentIdList(String path) throws PathTranslationException
    {
        // Passes a null request and returns the list as is, while getContentIds converts it to an
        // array.
        return getPathTranslator().getContentIdList(path, null);
    }

    public ContentId[] getContentIds(String path, HttpServletRequest request) throws CMException
    {
        List ids = getPathTranslator().getContentIdList(path, request);
        // The array is sized to the list, so toArray fills and returns it; an element that is not
        // a ContentId would raise ArrayStoreException.
        return (ContentId[]) ids.toArray(new ContentId[ids.size()]);
    }
}
