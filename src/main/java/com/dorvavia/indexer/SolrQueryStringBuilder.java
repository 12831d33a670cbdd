/*
 * Turns SearchCriteria into a Solr query string of required clauses. createQueryString appends, in
 * this order, an optional group over the pages to search under, the categorization query, an
 * optional publishing-date clause and an optional group over content types. The text of each term
 * comes from the injected builders. Each group appends its terms with a space after each one and
 * then swaps the final space for a closing parenthesis.
 */
package com.dorvavia.indexer;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.CategorizationTransformer;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.indexer.builder.BuilderAssociatedPages;
import com.dorvavia.indexer.builder.BuilderCategorization;
import com.dorvavia.indexer.builder.BuilderPublishingDate;
import com.dorvavia.metadata.util.CategorizationToMetadata;
import com.dorvavia.search.metadata.SearchCriteria;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

public class SolrQueryStringBuilder
{
    private final BuilderAssociatedPages builderAssociatedPages;
    private final BuilderPublishingDate builderPublishingDate;
    private final BuilderCategorization builderCategorization;
    private final CategorizationTransformer categorizationExpander;

    public SolrQueryStringBuilder(BuilderAssociatedPages builderAssociatedPages,
            BuilderPublishingDate builderPublishingDate,
            BuilderCategorization builderCategorization,
            CategorizationTransformer categorizationExpander)
    {
        this.builderAssociatedPages = builderAssociatedPages;
        this.builderPublishingDate = builderPublishingDate;
        this.builderCategorization = builderCategorization;
        this.categorizationExpander = categorizationExpander;
    }

    public String createQueryString(SearchCriteria searchCriteria,
            Date defaultFromDate)
    {
        // Null criteria are rejected up front; missing pages, types or dates are tolerated by
        // leaving the matching clause out.
        if (searchCriteria == null)
            throw new IllegalArgumentException("Must supply search criteria");

        Categorization expandedCategorization;
        try
        {
            expandedCategorization = categorizationExpander.transform(searchCriteria
                    .getCategorization());
        }
        catch (CMException e)
        {
            // Don't break the query, just proceed without expanded categorizations
            expandedCategorization = searchCriteria.getCategorization();
        }

        // Query.
        StringBuilder queryStringBuilder = new StringBuilder();

        // The categorization is converted to metadata dimensions before the
        // categorization query is built.
        
        Collection<Policy> pages = searchCriteria.getPagesToSearchUnder();
        
        addQueryForPage(queryStringBuilder, pages);

        // Appended whatever the categorization holds, followed by a space before the date clause.
        queryStringBuilder.append(
                builderCategorization.createQuery(
                        CategorizationToMetadata.convert(expandedCategorization)
                                                        .getDimensions())
                                                        ).append(" ");

        addQueryForFromDate(queryStringBuilder, searchCriteria, defaultFromDate);

        addQueryForTypes(queryStringBuilder, searchCriteria);

        String queryString = queryStringBuilder.toString();
        
        return queryString;
    }

    private void addQueryForTypes(StringBuilder queryStringBuilder,
            SearchCriteria searchCriteria)
    {
        // A null or empty type set adds nothing. With types A and B the builder gains
        // +(inputTemplate:"A" inputTemplate:"B" and the trailing space then becomes ), giving
        // +(inputTemplate:"A" inputTemplate:"B").
        Set<ExternalContentId> types = searchCriteria.getTypes();

        if (types != null && types.size() > 0)
        {
            queryStringBuilder.append("+(");

            for (ExternalContentId extId : types)
            {
                queryStringBuilder.append("inputTemplate:\"").append(extId.getExternalId()).append("\" ");
            }

            replaceLastSpaceWithParenthesis(queryStringBuilder);
        }
    }

    private void addQueryForFromDate(StringBuilder queryStringBuilder,
            SearchCriteria searchCriteria, Date defaultFromDate)
    {
        // The criteria's own date takes precedence, and the default is used only when that date is
        // null; with both null no date clause is written.
        Date fromDate = searchCriteria.getFromDate();
        
        if (fromDate == null)
        {
            fromDate = defaultFromDate;
        }

        if (fromDate != null)
        {
            queryStringBuilder.append("+(").append(builderPublishingDate.createQuery(fromDate)).append(")");
        }
    }

    private void addQueryForPage(StringBuilder queryStringBuilder,
            Collection<Policy> pages)
    {
        // Same grouping as for types: each page's associated-pages query plus a space, then the
        // last space turned into ), then one more space to separate the categorization query that
        // follows.
        if (pages != null && pages.size() > 0)
        {
            queryStringBuilder.append("+(");

            for (Policy page : pages)
            {
                String siteQuery = builderAssociatedPages
                        .createQuery(page);
                queryStringBuilder.append(siteQuery);
                queryStringBuilder.append(" ");
            }

            replaceLastSpaceWithParenthesis(queryStringBuilder);

            queryStringBuilder.append(" ");
        }
    }

    /**
     * Requires a non-empty builder whose last character is the space to drop; both callers invoke
     * it only after appending at least one term that ends in a space.
     */
    void replaceLastSpaceWithParenthesis(StringBuilder queryStringBuilder)
    {
        queryStringBuilder.replace(queryStringBuilder.length() - 1, queryStringBuilder.length(), ")");
    }

}
