/*
 * An article content bean holding text fields (title, body, lead, byline and editorial notes),
 * three dates, custom attributes and a list of image references on top of UnifiedContentBean's
 * fields. Equals and hashCode first defer to the superclass and then take in every one of these
 * fields.
 */
package com.dorvavia.unified.content.impl;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.unified.content.Article_v1;
import com.dorvavia.unified.content.ImageReference_v1;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@PublicApi
public class UnifiedArticleBean extends UnifiedContentBean implements Article_v1 {
	private String title;
	private String body;
	private String lead;
	private String byline;
	private String editorialNotes;
	/**
	 * The Date setters store the given object. If a caller later changes that Date, this article
	 * and its hash change too, and an article held in a hash set then sits in the wrong bucket.
	 */
	private Date publishedDate;
	private Date createdDate;
	private Date modifiedDate;
	private Map<String, String> customAttributes;
	/**
	 * This holds image references rather than images, so equality compares the references in list
	 * order.
	 */
	private List<ImageReference_v1> images;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getLead() {
		return lead;
	}

	public void setLead(String lead) {
		this.lead = lead;
	}

	public String getByline() {
		return byline;
	}

	public void setByline(String byline) {
		this.byline = byline;
	}

	public String getEditorialNotes() {
		return editorialNotes;
	}

	public void setEditorialNotes(String notes) {
		this.editorialNotes = notes;
	}

	public Date getPublishedDate() {
		return publishedDate;
	}

	public void setPublishedDate(Date value) {
		this.publishedDate = value;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date value) {
		this.createdDate = value;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date value) {
		this.modifiedDate = value;
	}

	public Map<String, String> getCustomAttributes() {
		return customAttributes;
	}

	public void setCustomAttributes(Map<String, String> attributes) {
		this.customAttributes = attributes;
	}

	public List<ImageReference_v1> getImages() {
		return images;
	}

	public void setImages(List<ImageReference_v1> images) {
		this.images = images;
	}

	@Override
	public int hashCode() {
		// Objects.hash tolerates null in any position, so an article with nothing set still hashes
		// without failing.
		return 31 * super.hashCode() + Objects.hash(title, body, lead, byline, editorialNotes,
				publishedDate, createdDate, modifiedDate, customAttributes, images);
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		UnifiedArticleBean other = (UnifiedArticleBean) obj;
		// Dates compare by their millisecond value, so two dates one millisecond apart make the
		// articles unequal.
		return Objects.equals(title, other.title) && Objects.equals(body, other.body)
				&& Objects.equals(lead, other.lead) && Objects.equals(byline, other.byline)
				&& Objects.equals(editorialNotes, other.editorialNotes)
				&& Objects.equals(publishedDate, other.publishedDate)
				&& Objects.equals(createdDate, other.createdDate)
				&& Objects.equals(modifiedDate, other.modifiedDate)
				&& Objects.equals(customAttributes, other.customAttributes)
				&& Objects.equals(images, other.images);
	}
}
