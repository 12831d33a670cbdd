package com.dorvavia.search.metadata;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A builder pattern builder for a <code>SearchCriteria</code> object.
 */
@PublicApi
public final class SearchCriteriaBuilder
{
    /**
     * The default empty set means no restriction on pages.
     */
    private Set<Policy> pagesToSearchUnder = new HashSet<Policy>(0);
    private Date fromDate;
    private int desiredNumberOfHits = 100;
    private Categorization categorization;
    private Set<ExternalContentId> types;
    
    public SearchCriteriaBuilder(SearchCriteria searchCriteria)
    {
        // Copies references only. The page and type sets are shared with the source criteria.
        this.pagesToSearchUnder = searchCriteria.getPagesToSearchUnder();
        this.fromDate = searchCriteria.getFromDate();
        this.desiredNumberOfHits = searchCriteria.getDesiredNumberOfHits();
        this.categorization = searchCriteria.getCategorization();
        this.types = searchCriteria.getTypes();
    }

    public SearchCriteriaBuilder() {
    }
    
    /**
     * Sets the categorization. No changes are done to the supplied
     * categorization.
     */
    public SearchCriteriaBuilder setCategorization(Categorization categorization)
    {
        this.categorization = categorization;
        return this;
    }

    /**
     * Specifies an optional set of policies to be used to limit the search.
     * Only content that has these pages as parents is returned in the
     * search. The default is an empty set of policies, which means that
     * no limiting is made.
     *
     * @param pagesToSearchUnder A set of policies.
     * @return This SearchCriteriaBuilder object.
     */
    public SearchCriteriaBuilder setPagesToSearchUnder(Set<Policy> pagesToSearchUnder)
    {
        this.pagesToSearchUnder = pagesToSearchUnder;
        return this;
    }

    /**
     * Only include content which is newer than the specified date. Optional.
     * The default is no lower limit (content of arbitrary age is included).
     *
     * @param fromDate The lower limit on the publishing date.
     * @return This SearchCriteriaBuilder object.
     */
    public SearchCriteriaBuilder setFromDate(Date fromDate)
    {
        this.fromDate = fromDate;
        return this;
    }

    /**
     * Filter for desired number of hits. A maximum number of hits is returned.
     * This is an optional parameter. The default is 100.
     *
     * @param hits The desired number of hits to return.
     * @return This SearchCriteriaBuilder object.
     */
    public SearchCriteriaBuilder setDesiredNumberOfHits(int hits) throws IllegalArgumentException
    {
        // Only the upper bound is checked: 1000 is accepted, and zero or negative values are not
        // rejected here.
        if (hits > 1000) {
            throw new IllegalArgumentException("No more than 1000 hits allowed");
        }
        desiredNumberOfHits = hits;
        return this;
    }

    /**
     * Creates a <code>SearchCriteria</code> object from this builder.
     */
    public SearchCriteria build()
    {
        // Every call creates new criteria, but the page and type sets are passed by reference, so
        // criteria built from one builder share them.
        SearchCriteria searchCriteria = new SearchCriteria(pagesToSearchUnder, categorization);
        
        searchCriteria.setFromDate(fromDate);
        searchCriteria.setDesiredNumberOfHits(desiredNumberOfHits);
        searchCriteria.setTypes(types);
        return searchCriteria;
    }

    public SearchCriteriaBuilder setTypes(Set<ExternalContentId> types) {
        this.types = types;
        return this;
    }
}
