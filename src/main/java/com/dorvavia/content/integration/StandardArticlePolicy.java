/*
 * Maps an article content to and from an Article_v1. applyRepresentation writes each non-null
 * article value into the child policy of the same name, using the fixed FIELDS order.
 * getRepresentation fills the article it is given from the child values and the content creation
 * time, then returns that same object.
 */
package com.dorvavia.content.integration;

import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.siteengine.standard.content.ContentBasePolicy;
import com.dorvavia.unified.content.ArticleAware_v1;
import com.dorvavia.unified.content.Article_v1;
import com.dorvavia.unified.content.RepresentationApplicationFailedException;
import com.dorvavia.unified.content.RepresentationFactory;

import java.util.Date;

/**
 * An article whose single-valued fields title, lead, body, byline and editorialNotes are read into
 * and written from an Article_v1 representation (the data API's UnifiedCustomModelController).
 */
public class StandardArticlePolicy extends ContentBasePolicy implements ArticleAware_v1
{
    /**
     * Each index must match values[i] in applyRepresentation, so reordering one array without the
     * other writes fields into the wrong children.
     */
    private static final String[] FIELDS = { "title", "lead", "body", "byline", "editorialNotes" };

    public void applyRepresentation(Article_v1 article)
        throws RepresentationApplicationFailedException
    {
        String[] values = { article.getTitle(), article.getLead(), article.getBody(), article.getByline(),
                            article.getEditorialNotes() };
        try {
            for (int i = 0; i < FIELDS.length; i++) {
                Policy child = getChildPolicy(FIELDS[i]);

                // A null value leaves the stored field as it is, so a partly filled Article_v1
                // changes only the fields it sets. A child that is absent or not SingleValued is
                // skipped, because instanceof is false for null.
                if (child instanceof SingleValued && values[i] != null) {
                    ((SingleValued) child).setValue(values[i]);
                }
            }
        } catch (CMException e) {
            // A CMException from any child stops the loop, so fields before the failing one may
            // already be written when this is thrown.
            throw new RepresentationApplicationFailedException(e);
        }
    }

    public Article_v1 getRepresentation(Article_v1 article, RepresentationFactory factory)
    {
        article.setTitle(getChildValue("title"));
        article.setLead(getChildValue("lead"));
        article.setBody(getChildValue("body"));
        article.setByline(getChildValue("byline"));
        article.setEditorialNotes(getChildValue("editorialNotes"));
        // The created date is always taken from the content's creation time, whatever the incoming
        // article held.
        article.setCreatedDate(new Date(getContentCreationTime()));
        return article;
    }
}
