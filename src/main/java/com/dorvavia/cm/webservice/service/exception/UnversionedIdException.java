/*
 * Unchecked exception that holds a versioned content id and a revision number. Both are set once
 * at construction and read back through getters, with no checks on either value.
 */
package com.dorvavia.cm.webservice.service.exception;

import com.dorvavia.cm.VersionedContentId;

public class UnversionedIdException extends RuntimeException {
    private VersionedContentId versionedContentId;
    private final int revision;

    public UnversionedIdException(VersionedContentId versionedContentId, int revision) {
        this.versionedContentId = versionedContentId;
        this.revision = revision;
    }

    public VersionedContentId getVersionedContentId() {
        return versionedContentId;
    }

    public int getRevision() {
        return revision;
    }

}
