/*
 * Accessor contract for a media gallery named "mediaGallery", version 1: name, description and
 * custom string attributes, plus an ordered list of MediaReference_v1 entries that tie each
 * member's ContentId to a caption.
 */
package com.dorvavia.unified.content;

import com.dorvavia.model.DescribesModelType;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.unified.content.impl.Name;
import com.dorvavia.unified.content.impl.Version;

import java.util.List;
import java.util.Map;

/**
 * A unified representation of a media gallery.
 */
@Name("mediaGallery")
@Version(1)
@DescribesModelType
@PublicApi
public interface MediaGallery_v1 extends UnifiedContent {
    public String getName();

    public void setName(String name);

    public String getDescription();

    public void setDescription(String description);

    public List<MediaReference_v1> getMediaReferences();

    public void setMediaReferences(List<MediaReference_v1> mediaReferences);

    public Map<String, String> getCustomAttributes();

    public void setCustomAttributes(Map<String, String> attributes);
}
