package com.dorvavia.cm.path.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * One link of a recursive path translation. Policies that implement it take part in translating
 * the segments after their own, and hand the rest on to the given pathTranslator.
 */
public interface PathTranslator
{
    /**
     * Translates the remaining segments and returns the whole content path.
     */
    List<PathEntry> translatePath(List<String> translatedSegments, List<String> remainingSegments,
            List<PathEntry> contentPath, HttpServletRequest request, PathTranslator pathTranslator)
        throws CMException;

    /**
     * Appends the segments of the remaining ids to path and returns the whole path.
     */
    String createPath(List<PathEntry> handled, List<ContentId> remaining, String path,
            HttpServletRequest request, PathTranslator pathTranslator)
        throws CMException;
}
