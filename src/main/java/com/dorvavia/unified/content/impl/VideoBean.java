/*
 * A video bean adding a preview image, a URI and an attached stream with the video data to the
 * shared media fields. The mime type is read from the stream rather than stored. Equality and hash
 * extend the media bean's with these three fields.
 */
package com.dorvavia.unified.content.impl;

import com.dorvavia.model.ExcludeFromModel;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.unified.content.Image_v1;
import com.dorvavia.unified.content.InputStreamWithMimeType;
import com.dorvavia.unified.content.Video_v1;

import java.util.Objects;

@PublicApi
public class VideoBean extends AbstractMediaBean implements Video_v1 {
	/**
	 * The preview is a full Image_v1 and not a reference by id. It is compared with its own
	 * equals, so two videos match only if their preview images do too.
	 */
	private Image_v1 previewImage;
	private String videoUri;
	private InputStreamWithMimeType video;

	/**
	 * The mime type comes from the attached stream and is null when no stream is set.
	 */
	public String getMimeType() {
		return video != null ? video.getMimeType() : null;
	}

	public Image_v1 getPreviewImage() {
		return previewImage;
	}

	public void setPreviewImage(Image_v1 previewImage) {
		this.previewImage = previewImage;
	}

	public String getVideoUri() {
		return videoUri;
	}

	public void setVideoUri(String videoUri) {
		this.videoUri = videoUri;
	}

	@ExcludeFromModel
	public InputStreamWithMimeType getVideoAsStream() {
		return video;
	}

	@ExcludeFromModel
	public void setVideoFromStream(InputStreamWithMimeType videoStream) {
		this.video = videoStream;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hash(previewImage, videoUri, video);
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		VideoBean other = (VideoBean) obj;
		return Objects.equals(previewImage, other.previewImage)
				&& Objects.equals(videoUri, other.videoUri) && Objects.equals(video, other.video);
	}
}
