package com.dorvavia.search.solr.schema;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * These is the fields defined in our schema.xml. They form the base for our
 * indexing facility.
 * <p>
 * 
 * Some fields are dynamic fields (see the schema.xml file) and usually uses the
 * <code>p.text_</code> like prefix.
 * 
 * 
 */
@PublicApi
public enum IndexFields {

	/**
	 * Each string must match a field in the schema. Renaming a value changes every query string
	 * built from the constant.
	 */
	CONTENT_ID("contentId"), COMMIT_ID("commitId"), EVENT_ID("eventId"), INPUT_TEMPLATE(
			"inputTemplate"), MODIFIED_DATE("modifiedDate"), PUBLISHING_DATE(
			"publishingDate"), ON_TIME_DEFINED("onTimeDefined"), ON_TIME(
			"onTime"), OFF_TIME_DEFINED("offTimeDefined"), OFF_TIME("offTime"), PAGE(
			"page"), TEXT("text"), VISIBLE_ONLINE("visibleOnline"), WEB_ONLY(
			"webOnly"), CATEGORY_LABELS("categoryLabels"), NEEDS_INDEXING(
			"p.needsIndexing_b");

	private final String field;

    private IndexFields(String field) {
		this.field = field;
	}

	/**
	 * Returns the schema field name, so a constant can be concatenated straight into a query, as
	 * in visibleOnline:true. fieldName() returns the same value.
	 */
	@Override
	public String toString() {
		return field;
	}

	public String fieldName() {
		return toString();
	}
}
