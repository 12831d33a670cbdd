/*
 * A tree category node whose child content list points at input templates. Searching on it matches
 * content whose input template is any one of those. getInputTemplates resolves the list entries,
 * and getSearchQuery turns each template's external id into one alternative term.
 */
package com.dorvavia.cm.app.search.categorization.dimension.templatetree;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.app.search.categorization.dimension.tree.TreeCategoryPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class InputTemplateTreeCategoryPolicy extends TreeCategoryPolicy {
    public static String STANDARD_CATEGORIZATION = "p.StandardResourceCategorization";

    /**
     * Each entry's referred content is loaded as a policy. Entries that are not input templates
     * are skipped, so the result can be shorter than the list; an empty list gives an empty
     * result.
     */
    public List getInputTemplates() throws CMException {
        ContentList contentList = getChildContentList();
        List inputTemplates = new ArrayList();
        for (int i = 0; i < contentList.size(); i++) {
            ContentReference categoryReference = contentList.getEntry(i);
            ContentId categoryId = categoryReference.getReferredContentId();
            Policy policy = getCMServer().getPolicy(categoryId);
            if (policy instanceof InputTemplate) {
                InputTemplate inputTemplate = (InputTemplate)policy;
                inputTemplates.add(inputTemplate);
            }
        }
        return inputTemplates;
    }

    @Override
    public Query getSearchQuery(ContentPolicy hierarchicalDimensionPolicy)
            throws CMException {
        // Builds one SHOULD term per template on the itexternalid field. For example, templates
        // with external ids x and y give itexternalid:x OR itexternalid:y. With no templates the
        // query has no clauses.
        String fieldName = "itexternalid";
        List inputTemplates = getInputTemplates();

        BooleanQuery booleanQuery = new BooleanQuery();
        Iterator iter = inputTemplates.iterator();
        while (iter.hasNext()) {
            InputTemplate inputTemplate = (InputTemplate)iter.next();
            String inputTemplateExternalId = inputTemplate
                    .getExternalId().getExternalId();
            Query searchQuery = new TermQuery(new Term(fieldName,
                    inputTemplateExternalId));
            booleanQuery.add(searchQuery, BooleanClause.Occur.SHOULD);
        }
        return booleanQuery;
    }
}
