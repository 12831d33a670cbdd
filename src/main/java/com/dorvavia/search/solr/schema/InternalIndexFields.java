package com.dorvavia.search.solr.schema;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Internal index fields. Do not use them from outside client code since no
 * guarantees are made regarding stability.
 * 
 * 
 */
@PublicApi
public enum InternalIndexFields {

	WORK_FLOW_STATE("workflowState"), HAS_DEFAULT_STAGE_VERSION("hasDefaultStageVersion"), SHOW_IN_INBOX(
			"showInInbox"), MODIFIED_BY("modifiedBy"), MODERATION_STATE(
			"moderationState"), LOW_RELEVANCE_TEXT("lowRelevanceText");

	private final String field;

    private InternalIndexFields(String field) {
		this.field = field;
	}

	/**
	 * Returns the schema field name, so a constant concatenates straight into a filter, as in
	 * workflowState:(a OR b).
	 */
	@Override
	public String toString() {
		return field;
	}

	public String fieldName() {
		return toString();
	}
}
