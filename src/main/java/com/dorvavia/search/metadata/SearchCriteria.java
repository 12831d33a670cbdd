/*
 * Holds the parameters of a metadata search and turns them into a SolrQuery. The pages and
 * categorization are fixed at construction. fromDate, desiredNumberOfHits and types have
 * package-private setters, so only code in this package, such as SearchCriteriaBuilder.build, can
 * change them. getQuery builds a fresh query-string builder bound to the given PolicyCMServer,
 * renders these criteria into a query string, sorts the results by publishing date and caps the
 * rows at desiredNumberOfHits. equals and hashCode compare all five fields.
 */
package com.dorvavia.search.metadata;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.indexer.CategorizationExpanderFactory;
import com.dorvavia.indexer.SolrQueryStringBuilder;
import com.dorvavia.indexer.builder.BuilderAssociatedPages;
import com.dorvavia.indexer.builder.BuilderCategorization;
import com.dorvavia.indexer.builder.BuilderDimension;
import com.dorvavia.indexer.builder.BuilderPublishingDate;
import com.dorvavia.siteengine.tree.PolicyFetcherFactory;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Date;
import java.util.Set;

import org.apache.solr.client.solrj.SolrQuery;

@PublicApi
public final class SearchCriteria
{
    private final Set<Policy> pagesToSearchUnder;
    private Date fromDate;
    private int desiredNumberOfHits;
    private final Categorization categorization;
    /**
     * Null unless setTypes is called; equals and hashCode treat null as a value of its own.
     */
    private Set<ExternalContentId> types;

    /**
     * Creates search criteria with the following default values:
     * <pre>
     *   desiredNumberOfHits =  100
     * </pre>
     *
     * @see SearchCriteriaBuilder
     */
    public SearchCriteria(Set<Policy> pagesToSearchUnder,
                   Categorization categorization)
        throws IllegalArgumentException
    {
        this.pagesToSearchUnder = pagesToSearchUnder;
        this.categorization = categorization;
        // Null here means no lower limit on the publishing date.
        this.fromDate = null;
        this.desiredNumberOfHits = 100;
    }

    /**
     * Returns a set of policies (<i>page</i>) that has to be in the ancestry
     * path of the content to search in.
     */
    public Set<Policy> getPagesToSearchUnder()
    {
        return pagesToSearchUnder;
    }

    /** 
     * Only include results newer than this date.
     * Return null if the fromDate is not set.
     * 
     */
    public Date getFromDate()
    {
        return fromDate;
    }
    
    public Set<ExternalContentId> getTypes(){
    	return types;
    }

    public SolrQuery getQuery(PolicyCMServer cmServer)
    {
        SolrQueryStringBuilder queryStringBuilder = createQueryStringBuilder(cmServer);

        // The whole criteria object goes to the builder together with the from date, which may be
        // null.
        String queryString =
            queryStringBuilder.createQueryString(this, getFromDate());

        SolrQuery query = new SolrQuery(queryString);

        // Results are ordered by publishing date, as BuilderPublishingDate applies it to the
        // query.
        new BuilderPublishingDate().sortBy(query);

        // The rows limit caps the hits Solr returns; with the default of 100, at most 100
        // documents come back. SearchCriteriaBuilder rejects values above 1000.
        query.setRows(getDesiredNumberOfHits());

        return query;
    }

    /**
     * Package-private, so callers outside the package set the date through SearchCriteriaBuilder.
     */
    void setFromDate(Date date)
    {
        this.fromDate = date;
    }

    /**
     * Returns the desired number of hits to the query
     * (maximum number of hits to return)
     */
    public int getDesiredNumberOfHits()
    {
        return desiredNumberOfHits;
    }

    /**
     * Sets the desired number of hits to the query, defaults to 100
     */
    void setDesiredNumberOfHits(int desiredNumberOfHits)
    {
        this.desiredNumberOfHits = desiredNumberOfHits;
    }

    public Categorization getCategorization()
    {
        return this.categorization;
    }

    void setTypes(Set<ExternalContentId> types) {
    	this.types = types;
    }
    
    /**
     * Built anew on each getQuery call. It is bound to the cmServer passed in, through a fetcher
     * for all parents and a categorization expander created for that server.
     */
    private SolrQueryStringBuilder createQueryStringBuilder(PolicyCMServer cmServer)
    {
        return new SolrQueryStringBuilder(
            new BuilderAssociatedPages(new PolicyFetcherFactory().
                                       createFetcherForAllParents(cmServer)),
            new BuilderPublishingDate(),
            new BuilderCategorization(new BuilderDimension()),
            new CategorizationExpanderFactory().create(cmServer));
    }

    @Override
	public int hashCode() {
    	// The usual 31-multiplier hash over the same five fields that equals compares, with 0 for
    	// each null field, so equal criteria give equal hashes.
    	int prime = 31;
    	int result = 1;
        result = prime * result + ((categorization == null) ? 0 : categorization.hashCode());
        result = prime * result + desiredNumberOfHits;
        result = prime * result + ((fromDate == null) ? 0 : fromDate.hashCode());
        result = prime * result + ((pagesToSearchUnder == null) ? 0 : pagesToSearchUnder.hashCode());
        result = prime * result + ((types == null) ? 0 : types.hashCode());
        return result;
    }

    @Override
	public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison. SearchCriteria is final, so for non-null objects this matches an
        // instanceof check.
        if (getClass() != obj.getClass())
            return false;
        SearchCriteria other = (SearchCriteria) obj;
        if (categorization == null) {
            if (other.categorization != null)
                return false;
        } else if (!categorization.equals(other.categorization))
            return false;
        if (desiredNumberOfHits != other.desiredNumberOfHits)
            return false;
        if (fromDate == null) {
            if (other.fromDate != null)
                return false;
        } else if (!fromDate.equals(other.fromDate))
            return false;
        if (pagesToSearchUnder == null) {
            if (other.pagesToSearchUnder != null)
                return false;
        } else if (!pagesToSearchUnder.equals(other.pagesToSearchUnder))
            return false;
        if (types == null) {
            if (other.types != null)
                return false;
        } else if (!types.equals(other.types))
            return false;
        return true;
    }
}
