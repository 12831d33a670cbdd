/*
 * An image bean that adds a URI, an attached stream carrying the image data and its mime type, and
 * pixel dimensions to the shared media fields. The mime type is read from the stream rather than
 * stored. Equality and hash extend the media bean's with these four fields.
 */
package com.dorvavia.unified.content.impl;

import com.dorvavia.model.ExcludeFromModel;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.unified.content.Image_v1;
import com.dorvavia.unified.content.InputStreamWithMimeType;

import java.util.Objects;

@PublicApi
public class ImageBean extends AbstractMediaBean implements Image_v1 {
	private String imageUri;
	private InputStreamWithMimeType image;
	/**
	 * Width and height stay 0 until they are set, and a 0 counts in equality like any other value.
	 */
	private int width;
	private int height;

	/**
	 * The mime type comes from the attached stream and is null when no stream is set.
	 */
	public String getMimeType() {
		return image != null ? image.getMimeType() : null;
	}

	public String getImageUri() {
		return imageUri;
	}

	public void setImageUri(String imageUri) {
		this.imageUri = imageUri;
	}

	@ExcludeFromModel
	public InputStreamWithMimeType getImageAsStream() {
		return image;
	}

	@ExcludeFromModel
	public void setImageFromStream(InputStreamWithMimeType imageStream) {
		this.image = imageStream;
	}

	public int getWidth() {
		return width;
	}

	@ExcludeFromModel
	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	@ExcludeFromModel
	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public int hashCode() {
		// Width and height are boxed by Objects.hash, so two beans that are equal by equals get
		// the same hash.
		return 31 * super.hashCode() + Objects.hash(imageUri, image, width, height);
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		ImageBean other = (ImageBean) obj;
		return Objects.equals(imageUri, other.imageUri) && Objects.equals(image, other.image)
				&& width == other.width && height == other.height;
	}
}
