/*
 * Describes one version by an id fixed at construction and a modification time that stays 0 until
 * set; both are exposed as JAXB elements.
 */
package com.dorvavia.cm.adapter;

import com.dorvavia.service.cm.api.RealContentId;

import javax.xml.bind.annotation.XmlElement;

/**
 * A single version of the History of a content item.
 */
public final class VersionMetadata {
    private final RealContentId _thisVersion;
    private long _modificationTime;

    public VersionMetadata(RealContentId thisVersion) {
        this._thisVersion = thisVersion;
    }

    @XmlElement
    public long getModificationTime() {
        return _modificationTime;
    }

    public void setModificationTime(long modificationTime) {
        this._modificationTime = modificationTime;
    }

    @XmlElement
    public RealContentId getThisVersion() {
        return _thisVersion;
    }
}
