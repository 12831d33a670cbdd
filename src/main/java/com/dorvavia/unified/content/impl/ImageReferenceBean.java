package com.dorvavia.unified.content.impl;

import com.google.inject.Inject;
import com.dorvavia.cm.ContentId;
import com.dorvavia.model.ExcludeFromModel;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.unified.content.ImageReference_v1;
import com.dorvavia.unified.content.Image_v1;

import java.util.Objects;

/** A reference to an image by id; the image is read through the repository Guice injects. */
@PublicApi
public class ImageReferenceBean extends UnifiedContentBean implements ImageReference_v1 {
	private ContentId id;

	@Inject(optional = true)
	private RepresentationRepository repository;

	public ContentId getId() {
		return id;
	}

	public void setId(ContentId id) {
		this.id = id;
	}

	/**
	 * Null when there is no id or the bean was not made by Guice.
	 */
	@ExcludeFromModel
	public Image_v1 getImage() {
		if (id == null || repository == null)
			return null;
		return repository.getRepresentation(Image_v1.class, id);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && Objects.equals(id, ((ImageReferenceBean) obj).id);
	}
}
