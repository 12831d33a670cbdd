/*
 * Guards content writes with the If-Match header. verifyAndLockIfNeeded reads the header and hands
 * it to internalVerifyAndLockIfNeeded. That method returns null for a create or an unsafe update
 * sent without the header. For existing content, it returns an IfMatchLock only after locking the
 * content and checking that the header equals the latest committed version's id string. Callers
 * pass that lock to release when their write is done. Every rejection is an ErrorResponseException
 * carrying the request's response media type, an API status code and an HTTP status.
 */
package com.dorvavia.data.service;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMServer;
import com.dorvavia.cm.client.impl.exceptions.LockException;
import com.dorvavia.cm.client.impl.exceptions.PermissionDeniedException;
import com.dorvavia.common.logging.LogUtil;

import java.util.List;
import java.util.logging.Level;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * <p>
 * This class encapsulates the logic needed to lock and unlock content when
 * writing and updating content.
 * </p><p>
 * Existing content stays locked if the If-Match header value matches the
 * latest committed version of the content.
 * </p>
 */
class IfMatchVerifier {
    private static final String IF_MATCH = "If-Match";

    /**
     * Determines whether the resource may be updated and locks it if needed.
     */
    public IfMatchLock verifyAndLockIfNeeded(
            ContextParams contextParams, ContentId contentId) throws ErrorResponseException {
        String ifMatch = null;
        // Only the first If-Match value is used; a missing header leaves ifMatch null, which the
        // internal check treats as absent.
        List<String> value = contextParams.httpHeaders.getRequestHeader(IF_MATCH);
        if (value != null) {
            ifMatch = value.get(0);
        }
        CMServer cmServer = contextParams.getCmClient().getCMServer();
        return internalVerifyAndLockIfNeeded(cmServer, contentId, ifMatch, contextParams.responseType(),
            contextParams.useUnsafeUpdate());
    }

    /**
     * Call to release an if-match lock.
     */
    public void release(IfMatchLock ifMatchLock) {
        try {
            // Creates and unsafe updates get a null lock, so releasing it does nothing.
            if (ifMatchLock != null) {
                ifMatchLock.release();
            }
        } catch (CMException e) {
            // An unlock failure is only logged, not rethrown, so the caller's own cleanup still
            // runs.
            LogUtil.getLog().warning("Could not unlock content with id '" + (ifMatchLock != null ? ifMatchLock.getContentId() : null)  + "'.");
        }
    }

    /**
     * Rejects a create request that carries an if-match header.
     */
    public void assertNullIfMatchHeader(ContextParams contextParams) throws ErrorResponseException {
        // Any value, even an empty one, makes this header non-null and rejects the create with
        // HTTP 412 and API code 412_00.
        if (null != contextParams.httpHeaders.getRequestHeaders().getFirst(IF_MATCH)) {
            throw new ErrorResponseException(contextParams.responseType(),
                "Create with If-Match header is not allowed.", 412_00, Response.Status.PRECONDITION_FAILED.getStatusCode());
        }
    }

    IfMatchLock internalVerifyAndLockIfNeeded(CMServer cmServer, ContentId contentId, String ifMatch, MediaType type, boolean useUnsafeUpdate) throws ErrorResponseException {
        boolean exists;
        try {
            // A CM failure while checking existence becomes HTTP 500 with API code 50_000.
            exists = cmServer.contentExists(contentId);
        } catch (CMException e) {
            throw new ErrorResponseException(type, "Unable to verify if content " + contentId + " exists", 50_000, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        }

        // A null id, missing content or an unsafe update take the no-lock path. For example, an
        // unsafe update sent with a header fails with 412, and missing content sent without a
        // header returns null.
        if (contentId == null || !exists || useUnsafeUpdate) {
            // Creating new content, or an unsafe update.

            if (ifMatch != null) {
                String message = useUnsafeUpdate ?
                    "Can not use unsafe write with If-Match header set." :
                    "Tried to create content with If-Match header set.";

                throw new ErrorResponseException(type,
                    message, 412_00, Response.Status.PRECONDITION_FAILED.getStatusCode());
            } else {
                return null;
            }
        } else {
            // Modifying existing content.

            if (ifMatch == null) {
                // Updating existing content requires the header, and leaving it out gives HTTP 400
                // with API code 40_000.
                throw new ErrorResponseException(type,
                    "Tried to update content with no If-Match header set.", 40_000, Response.Status.BAD_REQUEST.getStatusCode());
            }

            try {
                // The lock is taken before the version comparison, so the check and the caller's
                // later write both happen while the content is locked.
                cmServer.lock(contentId, -1, 30_000L);
            } catch (LockException e) {
                // An existing lock maps to 409, a permission failure to 403 and any other CM error
                // to 500.
                throw new ErrorResponseException(type,
                    "Content is already locked by another user.", 409_00, Response.Status.CONFLICT.getStatusCode());
            } catch (PermissionDeniedException e) {
                throw new ErrorResponseException(type,
                    "Content is already locked by another user.", 401_00, Response.Status.FORBIDDEN.getStatusCode());
            } catch (CMException e) {
                throw new ErrorResponseException(type,
                    "Unable to lock content " + contentId, 50_000, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            }

            VersionedContentId locked;
            try {
                // Resolves the symbolic latest committed version into a concrete versioned id
                // whose string can be compared with the header.
                locked = cmServer.translateSymbolicContentId(contentId.getLatestCommittedVersionId());
            } catch (CMException e) {
                try {
                    cmServer.unlock(contentId);
                } catch (CMException e1) {
                    LogUtil.getLog().log(Level.WARNING, "Failed to unlock content " + contentId.getContentIdString() + " after translation failure", e1);
                }

                throw new ErrorResponseException(type,
                        "Unable to translate content id " + contentId.getContentIdString(), 50_000, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            }

            // The comparison is an exact string match. A header holding the id string of an older
            // version fails, unlocks the content and returns 409.
            if (!locked.getContentIdString().equals(ifMatch)) {
                try {
                    cmServer.unlock(contentId);
                } catch (CMException e) {
                    LogUtil.getLog().log(Level.WARNING, "Failed to unlock content " + contentId.getContentIdString() + " after if-match failure", e);
                }

                throw new ErrorResponseException(type,
                    "Tried to update content with non matching If-Match header.",
                    409_00, Response.Status.CONFLICT.getStatusCode());
            }
            // Ownership of the lock passes to the caller, which must hand it to release.
            return new IfMatchLock(contentId, cmServer);
        }
    }
}
