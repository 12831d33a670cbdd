/*
 * Declares request-aware variants of path translation: building a path string from an array of
 * content ids, optionally from a start index, and turning a path string back into an array of
 * content ids.
 */
package com.dorvavia.cm.path.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.path.ContentPathTranslator;

import javax.servlet.http.HttpServletRequest;

/**
 * A content path translator that is given the current request.
 */
public interface ServletContentPathTranslator extends ContentPathTranslator
{
    String createPath(ContentId[] contentIds, HttpServletRequest request) throws CMException;

    String createPath(ContentId[] contentIds, int startIndex, HttpServletRequest request) throws CMException;

    ContentId[] getContentIds(String path, HttpServletRequest request) throws CMException;
}
