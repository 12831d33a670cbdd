package com.dorvavia.unified.content.impl;

import com.google.inject.Inject;
import com.dorvavia.cm.ContentId;
import com.dorvavia.model.ExcludeFromModel;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.unified.content.Audio_v1;
import com.dorvavia.unified.content.Image_v1;
import com.dorvavia.unified.content.MediaReference_v1;
import com.dorvavia.unified.content.Media_v1;
import com.dorvavia.unified.content.RepresentationNotCompatibleException;
import com.dorvavia.unified.content.Video_v1;

import java.util.Objects;

/** A captioned reference to media by id; the media is read through the repository Guice injects. */
@PublicApi
public class MediaReferenceBean extends UnifiedContentBean implements MediaReference_v1 {
	private ContentId id;
	private String caption;

	@Inject(optional = true)
	private RepresentationRepository repository;

	public ContentId getId() {
		return id;
	}

	public void setId(ContentId id) {
		this.id = id;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * The first of image, video and audio that the referred content supports; null when there is
	 * no id or the bean was not made by Guice.
	 */
	@ExcludeFromModel
	public Media_v1 getMedia() {
		if (id == null || repository == null)
			return null;
		try {
			return repository.getRepresentation(Image_v1.class, id);
		} catch (RepresentationNotCompatibleException e) {
			// not an image, try video
		}
		try {
			return repository.getRepresentation(Video_v1.class, id);
		} catch (RepresentationNotCompatibleException e) {
			// not a video, try audio
		}
		return repository.getRepresentation(Audio_v1.class, id);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hash(id, caption);
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		MediaReferenceBean other = (MediaReferenceBean) obj;
		return Objects.equals(id, other.id) && Objects.equals(caption, other.caption);
	}
}
