package com.dorvavia.unified.content;

import com.dorvavia.cm.ContentId;
import com.dorvavia.model.DescribesModelType;
import com.dorvavia.model.ExcludeFromModel;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.unified.content.impl.Name;
import com.dorvavia.unified.content.impl.Version;

/**
 * A unified representation of a media asset to be used as a member of a media gallery.
 */
@Name("mediaReference")
@Version(1)
@DescribesModelType
@PublicApi
public interface MediaReference_v1 extends UnifiedContent {
    /**
     * Id of the referenced media content. The caption below belongs to this gallery entry.
     */
    public ContentId getId();

    public void setId(ContentId id);

    public String getCaption();

    public void setCaption(String caption);

    /**
     * Excluded from the model, so a reference carries only its id and caption.
     */
    @ExcludeFromModel
    public Media_v1 getMedia();
}
