/*
 * Turns a slash-separated path into content ids and ids back into a path, one segment per step,
 * using the exposer for decoding, encoding, segment translation and id validation. Each step takes
 * the last id so far as the parent of the next segment, then passes copied, grown lists on. When a
 * translated content's policy is itself a PathTranslator, that policy receives the remaining work,
 * together with the translator passed down from the start, so it can hand steps back.
 */
package com.dorvavia.cm.path.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.path.PathTranslationException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Translates a path one segment at a time, each segment relative to the content before it. A
 * content whose policy is a PathTranslator takes over the segments after its own.
 */
public class RecursivePathTranslator implements PathTranslator
{
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Used both to split incoming paths and to join written segments.
     */
    public static final String PATH_SEPARATOR = "/";

    /**
     * The segment translation and id handling of the content path translator using this one.
     */
    public interface ContentPathTranslatorExposer
    {
        ContentId validateContentId(ContentId contentId) throws CMException;

        String decode(String string) throws CMException;

        String encode(String string) throws CMException;

        String translate(ContentId contentId, ContentId parentId) throws CMException;

        ContentId translate(String currentSegment, ContentId parentId) throws CMException;
    }

    private final PolicyCMServer cmServer;
    private final ContentPathTranslatorExposer exposer;

    public RecursivePathTranslator(PolicyCMServer cmServer, ContentPathTranslatorExposer exposer)
    {
        this.cmServer = cmServer;
        this.exposer = exposer;
    }

    /**
     * The path of the ids from startIndex on; the ids before it are the parents already in the
     * path. Null when there is nothing to write.
     */
    public String createPath(ContentId[] contentIds, int startIndex, HttpServletRequest request)
        throws CMException
    {
        List<PathEntry> handled = new ArrayList<PathEntry>();
        // Ids before startIndex become parents with no segment. Example: ids {a, b, c} with
        // startIndex 1 give handled [a] and remaining [b, c]; b is translated relative to a, and
        // the result has the form /segB/segC.
        for (int i = 0; i < startIndex && i < contentIds.length; i++) {
            handled.add(new PathEntry(contentIds[i], null));
        }
        List<ContentId> remaining = new ArrayList<ContentId>();
        for (int i = startIndex; i < contentIds.length; i++) {
            remaining.add(contentIds[i]);
        }
        // Null for a startIndex at or past the end, rather than an empty string.
        if (remaining.isEmpty()) {
            return null;
        }
        return createPath(handled, remaining, "", request, this);
    }

    /**
     * The content ids of a path such as "/1.2/1.3". A segment that can't be translated gives a
     * PathTranslationException carrying the ids translated before it.
     */
    public List getContentIdList(String path, HttpServletRequest request) throws PathTranslationException
    {
        List<String> segments = new ArrayList<String>();
        if (path != null) {
            // Empty pieces from leading, doubled or trailing slashes are dropped, so "/1.2//1.3/"
            // yields the segments 1.2 and 1.3; a null path gives no segments and an empty id list.
            for (String segment : path.split(PATH_SEPARATOR)) {
                if (segment.length() > 0) {
                    segments.add(segment);
                }
            }
        }
        List<PathEntry> contentPath = new ArrayList<PathEntry>();
        try {
            contentPath = translatePath(new ArrayList<String>(), segments, contentPath, request, this);
        } catch (PathTranslationException e) {
            // Kept as thrown so the ids translated before the failure reach the caller; the other
            // failures get an empty id list.
            throw e;
        } catch (CMException e) {
            throw new PathTranslationException(e, new ArrayList());
        } catch (IllegalArgumentException e) {
            throw new PathTranslationException(e, new ArrayList());
        }
        return toIds(contentPath);
    }

    static List<ContentId> toIds(List<PathEntry> contentPath)
    {
        List<ContentId> ids = new ArrayList<ContentId>();
        for (PathEntry entry : contentPath) {
            ids.add(entry.getContentId());
        }
        return ids;
    }

    public List<PathEntry> translatePath(List<String> translatedSegments, List<String> remainingSegments,
            List<PathEntry> contentPath, HttpServletRequest request, PathTranslator pathTranslator)
        throws CMException
    {
        // Recursion ends here; contentPath then holds one entry per segment.
        if (remainingSegments.isEmpty()) {
            return contentPath;
        }
        String segment = remainingSegments.get(0);
        // The first segment has a null parent; each later one is looked up under the content the
        // previous segment resolved to.
        ContentId parentId = contentPath.isEmpty() ? null : contentPath.get(contentPath.size() - 1).getContentId();

        ContentId contentId;
        try {
            // Segments are decoded before translation; a null result means the segment was not
            // found and skips validation.
            contentId = exposer.translate(exposer.decode(segment), parentId);
            contentId = contentId == null ? null : exposer.validateContentId(contentId);
        } catch (CMException e) {
            throw new PathTranslationException(e, toIds(contentPath));
        } catch (IllegalArgumentException e) {
            throw new PathTranslationException(e, toIds(contentPath));
        }
        if (contentId == null) {
            // Example: for "/1.2/x" where x resolves to nothing, the exception carries [1.2].
            throw new PathTranslationException(new IllegalArgumentException("Path segment " + segment
                    + " not found in " + parentId), toIds(contentPath));
        }
        List<String> translated = new ArrayList<String>(translatedSegments);
        translated.add(segment);
        List<PathEntry> path = new ArrayList<PathEntry>(contentPath);
        path.add(new PathEntry(contentId, segment));
        // Unmodifiable view, so a policy that takes over can't change the caller's segment list.
        List<String> rest = Collections.unmodifiableList(remainingSegments.subList(1, remainingSegments.size()));

        PathTranslator next = getPathTranslatorPolicy(contentId);
        // A PathTranslator policy takes over only while segments remain; after the last segment
        // the call goes to pathTranslator, which returns the finished path at once.
        if (next != null && !rest.isEmpty()) {
            return next.translatePath(translated, rest, path, request, pathTranslator);
        }
        // Calls the translator passed down from the start, which for getContentIdList is this
        // object, so later steps stay with it.
        return pathTranslator.translatePath(translated, rest, path, request, pathTranslator);
    }

    public String createPath(List<PathEntry> handled, List<ContentId> remaining, String path,
            HttpServletRequest request, PathTranslator pathTranslator)
        throws CMException
    {
        if (remaining.isEmpty()) {
            return path;
        }
        // Validation comes first, so the segment is written for the validated id.
        ContentId contentId = exposer.validateContentId(remaining.get(0));
        ContentId parentId = handled.isEmpty() ? null : handled.get(handled.size() - 1).getContentId();
        // Translated to a raw segment relative to the previous id, then encoded for the path.
        String segment = exposer.encode(exposer.translate(contentId, parentId));

        List<PathEntry> nowHandled = new ArrayList<PathEntry>(handled);
        nowHandled.add(new PathEntry(contentId, segment));
        List<ContentId> rest = remaining.subList(1, remaining.size());
        String newPath = path + PATH_SEPARATOR + segment;

        PathTranslator next = getPathTranslatorPolicy(contentId);
        // Unlike translatePath, a PathTranslator policy is handed the work even when no ids
        // remain.
        if (next != null) {
            return next.createPath(nowHandled, rest, newPath, request, pathTranslator);
        }
        return pathTranslator.createPath(nowHandled, rest, newPath, request, pathTranslator);
    }

    /**
     * The content's policy when it takes part in path translation, else null.
     */
    private PathTranslator getPathTranslatorPolicy(ContentId contentId)
    {
        try {
            Policy policy = cmServer.getPolicy(contentId);
            return policy instanceof PathTranslator ? (PathTranslator) policy : null;
        } catch (CMException e) {
            // A content whose policy can't be loaded is handled as an ordinary segment and only
            // logged at FINE.
            LOG.log(Level.FINE, "No policy for " + contentId + " in path translation", e);
            return null;
        }
    }
}
