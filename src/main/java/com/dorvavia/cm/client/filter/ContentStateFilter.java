/*
 * Accepts content that is not deleted, is publicly visible and is online, and hands each test to
 * its own state object held in a final field. The single-content check runs the three tests in
 * that order and stops at the first failure. The check on meta data and content runs the same
 * tests on the reference meta data first, and only then on the content.
 */
package com.dorvavia.cm.client.filter;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.client.ReferenceMetaData;
import com.dorvavia.cm.client.filter.state.DeleteState;
import com.dorvavia.cm.client.filter.state.ModerationState;
import com.dorvavia.cm.client.filter.state.OnlineState;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public final class ContentStateFilter implements ContentFilter, ContentAndReferenceMetaDataFilter {
    private final DeleteState deleteState;
    private final ModerationState moderationState;
    private final OnlineState onlineState;

    /**
     * This package-private constructor lets code in this package supply its own state objects,
     * while the public constructor builds default instances.
     */
    ContentStateFilter(DeleteState deleteState, ModerationState moderationState, OnlineState onlineState) {
        this.deleteState = deleteState;
        this.moderationState = moderationState;
        this.onlineState = onlineState;
    }

    public ContentStateFilter() {
        this.deleteState = new DeleteState();
        this.moderationState = new ModerationState();
        this.onlineState = new OnlineState();
    }

    /**
     * Indicates whether the argument content is not deleted, is publicly visible and has been
     * put online.
     */
    public boolean accept(ReadOnlyCMServer cmServer, ContentRead content) throws CMException {
        return (!deleteState.isDeleted(content) && moderationState.isPublicVisible(content) && onlineState
                .isOnline(content));
    }

    /**
     * Indicates whether this pair of {@link com.dorvavia.cm.client.ReferenceMetaData} and
     * {@link ContentRead} is accepted by the filter.
     * 
     * @see #onlineState
     * @see #deleteState
     */
    public boolean accept(ReadOnlyCMServer cmServer, ReferenceMetaData referenceMetaData, ContentRead content)
            throws CMException {
        // The meta data goes to the single-content overload, the only two-argument accept, so both
        // objects must pass all three state tests.
        return (accept(cmServer, referenceMetaData) && accept(cmServer, content));
    }
}
