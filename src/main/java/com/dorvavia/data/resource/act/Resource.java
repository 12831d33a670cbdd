/*
 * Public-API contract for a named resource carrying a file reference and a thumbnail URL, each
 * with a getter and setter.
 */
package com.dorvavia.data.resource.act;

import com.dorvavia.model.pojo.FileReference;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface Resource {
    String getName();

    void setName(String name);

    FileReference getFileReference();

    void setFileReference(FileReference fileReference);

    String getThumbnailUrl();

    void setThumbnailUrl(String thumbnailUrl);
}
