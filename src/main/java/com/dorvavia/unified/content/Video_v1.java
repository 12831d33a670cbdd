package com.dorvavia.unified.content;

import com.dorvavia.model.DescribesModelType;
import com.dorvavia.model.ExcludeFromModel;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.unified.content.impl.Name;
import com.dorvavia.unified.content.impl.Version;

/**
 * A unified representation of a video.
 */
@Name("video")
@Version(1)
@DescribesModelType
@PublicApi
public interface Video_v1 extends Media_v1 {

    /**
     * The preview image is a full Image_v1 rather than a reference by id.
     */
    public Image_v1 getPreviewImage();

    public void setPreviewImage(Image_v1 previewImage);

    /**
     * The model carries the video as this URI. The stream accessors below are excluded from the
     * model.
     */
    public String getVideoUri();

    public void setVideoUri(String videoUri);

    /**
     * Get videoAsStream
     * 
     * @return a stream.
     * 
     * @external not generated in model
     */
    @ExcludeFromModel
    public InputStreamWithMimeType getVideoAsStream();

    /**
     * Set video to be read from the supplied stream.
     * 
     * @external not generated in model instead use setVideoUri
     */
    @ExcludeFromModel
    public void setVideoFromStream(InputStreamWithMimeType videoStream);
}
