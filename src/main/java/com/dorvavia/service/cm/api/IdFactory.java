package com.dorvavia.service.cm.api;

/**
 * Creates, converts, parses and formats ids and subjects.
 */
public interface IdFactory
{
    ContentId createContentId(int major, int minor);

    /** Returns a plain content id for id (dropping any commit id). */
    ContentId getContentId(ContentId id);

    RealContentId createRealContentId(int major, int minor, long commitId);

    RealContentId createRealContentId(ContentId id, long commitId);

    RealContentId getRealContentId(RealContentId id);

    /**
     * Parses "major.minor" into a ContentId and "major.minor.commitId" into a RealContentId.
     */
    ContentId createContentId(String stringRepresentation) throws CMSServerException;

    CMSubject createCMSubject(String principalId, String credentials, String clientId);

    /** The inverse of createContentId(String). */
    String createStringRepresentation(ContentId contentId);
}
