/*
 * A gallery content bean holding a name, a description, an ordered list of media references and
 * custom attributes. It extends UnifiedContentBean's equality and hash with these four fields.
 */
package com.dorvavia.unified.content.impl;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.unified.content.MediaGallery_v1;
import com.dorvavia.unified.content.MediaReference_v1;

import java.util.List;
import java.util.Map;
import java.util.Objects;

@PublicApi
public class MediaGalleryBean extends UnifiedContentBean implements MediaGallery_v1 {
	private String name;
	private String description;
	/**
	 * The list is kept by reference. List equality compares elements position by position, so two
	 * galleries with the same references in a different order are unequal.
	 */
	private List<MediaReference_v1> mediaReferences;
	/**
	 * Map equality ignores insertion order, so two galleries with the same attribute pairs compare
	 * equal.
	 */
	private Map<String, String> customAttributes;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<MediaReference_v1> getMediaReferences() {
		return mediaReferences;
	}

	public void setMediaReferences(List<MediaReference_v1> mediaReferences) {
		this.mediaReferences = mediaReferences;
	}

	public Map<String, String> getCustomAttributes() {
		return customAttributes;
	}

	public void setCustomAttributes(Map<String, String> attributes) {
		this.customAttributes = attributes;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hash(name, description, mediaReferences, customAttributes);
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		MediaGalleryBean other = (MediaGalleryBean) obj;
		return Objects.equals(name, other.name) && Objects.equals(description, other.description)
				&& Objects.equals(mediaReferences, other.mediaReferences)
				&& Objects.equals(customAttributes, other.customAttributes);
	}
}
