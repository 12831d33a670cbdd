package com.dorvavia.unified.content;

import com.dorvavia.model.DescribesModelType;
import com.dorvavia.model.ExcludeFromModel;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.unified.content.impl.Name;
import com.dorvavia.unified.content.impl.Version;

/**
 * A unified representation of an image.
 */
@Name("image")
@Version(1)
@DescribesModelType
@PublicApi
public interface Image_v1 extends Media_v1 {
    /**
     * The model carries the image as this URI. The stream accessors below are excluded from the
     * model.
     */
    public String getImageUri();

    public void setImageUri(String imageUri);

    /**
     * Get imageAsStream.
     */
    @ExcludeFromModel
    public InputStreamWithMimeType getImageAsStream();

    /**
     * Set image from stream.
     * 
     * @param imageStream
     *            a stream to get the image from.
     */
    @ExcludeFromModel
    public void setImageFromStream(InputStreamWithMimeType imageStream);

    /**
     * Width and height are pixel counts. Only the getters are part of the model, because both
     * setters are excluded from it.
     */
    public int getWidth();

    /**
     * Set the width of the image in pixels.
     * 
     * @external only used to set image width
     */
    @ExcludeFromModel
    public void setWidth(int width);

    public int getHeight();

    /**
     * Set the height of the image in pixels.
     * 
     * @external only used to set image height
     */
    @ExcludeFromModel
    public void setHeight(int height);

}
