/*
 * Immutable, serializable record pairing a tag id and name with a version number, plus a factory
 * for the default stage tag.
 */
package com.dorvavia.cm;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;

@PublicApi
public class TagInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * VersionedContentId.DEFAULT_STAGE_VERSION is derived from this through TagContentId.code:
     * -1000 - 1 = -1001, so changing it moves that constant too.
     */
    public static final int DEFAULT_STAGE_ID = 1;

    public static final String DEFAULT_STAGE_NAME = "DEFAULT_STAGE";

    public static final Integer DEFAULT_STAGE_ID_INT = new Integer(1);

    public static TagInfo createDefaultStageTag(int version) {
    	return new TagInfo(DEFAULT_STAGE_ID, DEFAULT_STAGE_NAME, version);
    }

    private final int tagId;

    private final String tagName;

    private final int version;

    public TagInfo(int tagId, String tagName, int version) {
        this.tagId = tagId;
        this.tagName = tagName;
        this.version = version;
    }

    public int getTagId() {
        return tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public int getVersion() {
        return version;
    }
}
