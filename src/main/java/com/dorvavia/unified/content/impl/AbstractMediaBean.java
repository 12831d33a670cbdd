/*
 * Holds the name, description, custom attributes, byline and caption that media beans share. The
 * constructor that takes a Media_v1 copies these from any other media. Equality and hash first
 * defer to the superclass and then compare these five fields, and subclasses chain their own
 * fields on in the same way.
 */
package com.dorvavia.unified.content.impl;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.unified.content.Media_v1;

import java.util.Map;
import java.util.Objects;

/** The fields every media bean shares; the mime type comes from the subclass's stream. */
@PublicApi
public abstract class AbstractMediaBean extends UnifiedContentBean implements Media_v1 {
	private String name;
	private String description;
	private Map<String, String> customAttributes;
	private String byline;
	private String caption;

	public AbstractMediaBean() {
	}

	public AbstractMediaBean(Media_v1 other) {
		super(other);
		// The values go through the setters, so a setter that a subclass overrides runs here,
		// before that subclass's own fields are initialized.
		setName(other.getName());
		setDescription(other.getDescription());
		// The setter stores the map it is given, so this bean ends up holding the very map other's
		// getter returned, and changes made through either bean show in both.
		setCustomAttributes(other.getCustomAttributes());
		setByline(other.getByline());
		setCaption(other.getCaption());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public Map<String, String> getCustomAttributes() {
		return customAttributes;
	}

	public void setCustomAttributes(Map<String, String> attributes) {
		this.customAttributes = attributes;
	}

	public String getByline() {
		return byline;
	}

	public void setByline(String byline) {
		this.byline = byline;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hash(name, description, customAttributes, byline, caption);
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		AbstractMediaBean other = (AbstractMediaBean) obj;
		return Objects.equals(name, other.name) && Objects.equals(description, other.description)
				&& Objects.equals(customAttributes, other.customAttributes)
				&& Objects.equals(byline, other.byline) && Objects.equals(caption, other.caption);
	}
}
