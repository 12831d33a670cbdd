/*
 * Filters a query by workflow state. Zero states leave the query as it is, one state adds
 * workflowState:s, and several add a single workflowState:(s1 OR s2) group built with
 * StringUtil.join.
 */
package com.dorvavia.search.solr.querydecorators;

import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.search.solr.QueryDecorator;
import com.dorvavia.search.solr.schema.InternalIndexFields;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.solr.client.solrj.SolrQuery;

/**
 * Filters the query by workflow state.
 *
 */
@PublicApi
public class WithWorkflowState implements QueryDecorator {

    private String[] states;

    /**
     * @param state the workflow states to filter by
     */
    public WithWorkflowState(String... state) {
        // The varargs array is stored without copying, so a call with no arguments leaves an empty
        // array rather than null.
        this.states = state;
    }

    @Override
    public SolrQuery decorate(SolrQuery sourceQuery) {

        if (states.length == 1) {
            return sourceQuery.addFilterQuery(
                    InternalIndexFields.WORK_FLOW_STATE + ":" + states[0]);

        } else if (states.length > 1) {
            // fieldName() returns the same string as the toString used in the single-state branch,
            // so both branches filter on the same field.
            StringBuilder filterQuery = new StringBuilder(InternalIndexFields.WORK_FLOW_STATE.fieldName()).append(":(")
                    ;
            filterQuery.append(StringUtil.join(states, " OR "));
            filterQuery.append(")");
            return sourceQuery.addFilterQuery(filterQuery.toString());

        } else {
            return sourceQuery;
        }
    }

}
