package com.dorvavia.cm.servlet.impl;

/**
 * Applies header meta data to responses.
 */
public interface ResponseHeaderApplicator {
    /**
     * Apply response header meta data.
     * 
     * @param responseHeader the information about headers to apply to the response.
     */
    void applyHeaders(ResponseHeader responseHeader);

}
