/*
 * Image reference named "imageReference", version 1: it stores a ContentId and reaches the
 * referenced Image_v1 through getImage, which is tagged @ExcludeFromModel and has no setter.
 */
package com.dorvavia.unified.content;

import com.dorvavia.cm.ContentId;
import com.dorvavia.model.DescribesModelType;
import com.dorvavia.model.ExcludeFromModel;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.unified.content.impl.Name;
import com.dorvavia.unified.content.impl.Version;

@Name("imageReference")
@Version(1)
@DescribesModelType
@PublicApi
public interface ImageReference_v1 extends UnifiedContent {
    public ContentId getId();

    public void setId(ContentId id);

    @ExcludeFromModel
    public Image_v1 getImage();
}
