package com.dorvavia.service.cm.api;

/**
 * A ContentId pinned to one committed version: "major.minor.commitId".
 */
public interface RealContentId extends ContentId
{
    long getCommitId();

    /** Returns the plain content id (major and minor) of this version. */
    ContentId getContentId();
}
