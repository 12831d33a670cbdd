/*
 * Holds one content item's metadata and its list of versions, mapped by JAXB to a version-history
 * root element. The list starts as Collections.emptyList, which is immutable, so getVersions
 * returns an empty list until setVersions replaces it.
 */
package com.dorvavia.cm.adapter;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The version history of a single content entry.
 */
@XmlRootElement(name = "version-history")
public class VersionHistory {
    private ContentMetadata _contentMetadata;
    private List<VersionMetadata> _versions = Collections.emptyList();

    @XmlElement
    public ContentMetadata getContentMetadata() {
        return _contentMetadata;
    }

    public void setContentMetadata(ContentMetadata contentMetadata) {
        this._contentMetadata = contentMetadata;
    }

    @XmlElement
    public List<VersionMetadata> getVersions() {
        return _versions;
    }

    public void setVersions(List<VersionMetadata> versions) {
        this._versions = versions;
    }

}
